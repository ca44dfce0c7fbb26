package ru.alvelia.android.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.droidparts.model.Entity;
import org.droidparts.persist.sql.stmt.Select;

/**
 * A Entity cursor loader. To perform the query, you can pass a query as
 * a {@link org.droidparts.persist.sql.stmt.Select} instance.
 */
public class EntityCursorLoader<EntityType extends Entity> extends SimpleCursorLoader {
    /**
     * When the cursor's content changes, this observer forces the loader to reload.
     */
    final ForceLoadContentObserver mObserver;
    private final Uri notification_uri;
    private final Select<EntityType> mSelect;

    public EntityCursorLoader(Context context, Select<EntityType> select, Class<EntityType> entity) {
        super(context);
        mSelect = select;
        notification_uri = Uri.parse("sqlite://ru.alvelia.android.database/" + entity.getSimpleName());
        mObserver = new ForceLoadContentObserver();
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = mSelect.execute();
        if (cursor != null) {
            cursor.getCount(); // materialize the result in memory
            cursor.setNotificationUri(getContext().getContentResolver(), notification_uri);
            // Registering here ties reloads to the cursor that was returned.
            cursor.registerContentObserver(mObserver);
        }
        return cursor;
    }
}
