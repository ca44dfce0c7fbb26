package ru.alvelia.android.v;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;

import ru.alvelia.android.R;

/**
 * The notification sound: the URI string of a sound picked in the system ringtone picker, empty
 * for silent. The host starts getRingtonePickerIntent() with the request code given to
 * setRequestCode and passes the result to onActivityResult. Its summary shows the sound's title.
 */
public class RingtonePreference extends Preference {
    private int requestCode;

    public RingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public Intent getRingtonePickerIntent() {
        String current = getPersistedString("");
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, TextUtils.isEmpty(current) ? null : Uri.parse(current));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getTitle());
        return intent;
    }

    /**
     * Stores the picked sound; a null pick is silent.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode)
            return;
        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        setRingtone(uri == null ? "" : uri.toString());
    }

    private void setRingtone(String uri) {
        persistString(uri);
        if (TextUtils.isEmpty(uri)) {
            setSummary(R.string.pref_ringtone_silent);
        } else {
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(uri));
            setSummary(ringtone == null ? null : ringtone.getTitle(getContext()));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(Object defaultValue) {
        // defaultValue is null when a value is already stored.
        setRingtone(getPersistedString((String) defaultValue));
    }
}
