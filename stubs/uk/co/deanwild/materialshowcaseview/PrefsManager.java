/*
 * Stand-in for PrefsManager of MaterialShowcaseView (uk.co.deanwild.materialshowcaseview, not
 * served by any registry).
 */
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Records in SharedPreferences that the showcase or sequence with the given id has fired.
 */
public class PrefsManager {

    private final SharedPreferences prefs;
    private final String key;

    public PrefsManager(Context context, String showcaseId) {
        prefs = context.getSharedPreferences("material_showcaseview_prefs", Context.MODE_PRIVATE);
        key = "fired_" + showcaseId;
    }

    public boolean hasFired() {
        return prefs.getBoolean(key, false);
    }

    void setFired() {
        prefs.edit().putBoolean(key, true).apply();
    }
}
