package ru.alvelia.android.a;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.eowise.recyclerview.stickyheaders.DrawOrder;
import com.eowise.recyclerview.stickyheaders.StickyHeadersBuilder;
import com.eowise.recyclerview.stickyheaders.StickyHeadersItemDecoration;

import org.droidparts.activity.support.v7.AppCompatActivity;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

import ru.alvelia.android.R;
import ru.alvelia.android.adapter.ScheduleHeadersAdapter;
import ru.alvelia.android.adapter.ScheduleRecycleViewCursorAdapter;
import ru.alvelia.android.db.ScheduleManager;
import ru.alvelia.android.loader.EntityCursorLoader;
import ru.alvelia.android.model.Schedule;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Lists the due schedule items that are not taken yet, under date-and-time headers. The
 * pending-medication notification opens it; up goes to MainActivity, the manifest parent.
 */
public class ShowNotTakenActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    @InjectDependency
    private ScheduleManager scheduleManager;

    @InjectView(id = android.R.id.list)
    private RecyclerView mRecyclerView;

    private ScheduleRecycleViewCursorAdapter mAdapter;
    private ScheduleHeadersAdapter headerAdapter;

    @Override
    public void onPreInject() {
        setContentView(R.layout.activity_show_not_taken);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mAdapter = new ScheduleRecycleViewCursorAdapter(this, scheduleManager, null);
        headerAdapter = new ScheduleHeadersAdapter(this, null, true);

        StickyHeadersItemDecoration decoration = new StickyHeadersBuilder()
                .setAdapter(mAdapter)
                .setRecyclerView(mRecyclerView)
                .setStickyHeadersAdapter(headerAdapter)
                .setSticky(false)
                .setDrawOrder(DrawOrder.UnderItems)
                .build();

        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(decoration);
        mRecyclerView.setItemAnimator(null);

        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader reloads whenever ScheduleManager notifies a change.
        return new EntityCursorLoader<>(this, scheduleManager.selectNotTaken(), Schedule.class);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
        headerAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
        headerAdapter.swapCursor(null);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
