package ru.alvelia.android.a;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import org.droidparts.activity.support.v7.AppCompatActivity;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

import ru.alvelia.android.R;
import ru.alvelia.android.Utils;
import ru.alvelia.android.db.PrescriptionDrugManager;
import ru.alvelia.android.db.PrescriptionImageManager;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.f.PrescriptionDetailFragment;
import ru.alvelia.android.f.PrescriptionEditGeneralFragment;
import ru.alvelia.android.f.PrescriptionEditImageFragment;
import ru.alvelia.android.f.PrescriptionEditMedicationFragment;
import ru.alvelia.android.model.Prescription;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Creates or edits a prescription in three tabs: general data, medications and images. Opened
 * with the "item_id" extra it edits that prescription, otherwise it first creates a new one. A
 * prescription left empty is removed when the editor closes.
 */
public class PrescriptionEditActivity extends AppCompatActivity implements
        PrescriptionEditGeneralFragment.Callbacks,
        PrescriptionEditMedicationFragment.Callbacks,
        PrescriptionEditImageFragment.Callbacks {

    private static final int REQUEST_STORAGE_PERMISSION = 1;
    private static final int TAB_GENERAL = 0;
    private static final int TAB_IMAGES = 2;
    private static final int[] TAB_TITLES = {
            R.string.prescriptions_tab_general,
            R.string.prescriptions_tab_medication,
            R.string.prescriptions_tab_images};

    @InjectDependency
    private PrescriptionManager prescriptionManager;
    @InjectDependency
    private PrescriptionDrugManager prescriptionDrugManager;
    @InjectDependency
    private PrescriptionImageManager prescriptionImageManager;

    @InjectView
    private Toolbar toolbar;
    @InjectView
    private TabLayout tabs;
    @InjectView
    private ViewPager edit_pager;

    private long mPrescriptionId;
    /**
     * The tab fragments by position, filled as the pager attaches them.
     */
    private final Fragment[] mFragments = new Fragment[TAB_TITLES.length];

    @Override
    public void onPreInject() {
        // Set before injection so the @InjectView fields can be found.
        setContentView(R.layout.activity_prescription_edit);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Utils.applySystemBarsTint(this);

        // The saved id keeps a recreated editor on the prescription it already created.
        mPrescriptionId = savedInstanceState != null
                ? savedInstanceState.getLong(PrescriptionDetailFragment.ARG_ITEM_ID)
                : getIntent().getLongExtra(PrescriptionDetailFragment.ARG_ITEM_ID, 0);
        if (mPrescriptionId <= 0) {
            // The tabs need a stored row to work on.
            Prescription prescription = new Prescription();
            prescriptionManager.create(prescription);
            mPrescriptionId = prescription.id;
        }

        // All three tabs stay alive, so the general and image fragments can be reached at any time.
        edit_pager.setOffscreenPageLimit(TAB_TITLES.length - 1);
        edit_pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        tabs.setupWithViewPager(edit_pager);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(PrescriptionDetailFragment.ARG_ITEM_ID, mPrescriptionId);
    }

    @Override
    protected void onPause() {
        // The fragments save their edits during super.onPause, so the check below sees them.
        super.onPause();
        if (isFinishing()) {
            deletePrescriptionIfEmpty();
        }
    }

    private void deletePrescriptionIfEmpty() {
        PrescriptionEditGeneralFragment general = (PrescriptionEditGeneralFragment) mFragments[TAB_GENERAL];
        if (general != null && general.isPrescriptionGeneralEmpty()
                && prescriptionDrugManager.isPrescriptionEmpty(mPrescriptionId)
                && !prescriptionImageManager.isPrescriptionHasImages(mPrescriptionId)) {
            general.deletePrescription();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PrescriptionEditImageFragment images = (PrescriptionEditImageFragment) mFragments[TAB_IMAGES];
        // The image fragment needs its view; a cancelled request has no results and counts as denied.
        if (requestCode == REQUEST_STORAGE_PERMISSION && images != null && images.getView() != null) {
            images.onPermissionsGranted(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSavePrescription(Prescription prescription) {
        // Nothing to do: the lists observe the database and refresh themselves.
    }

    @Override
    public void onFragmentInteraction(String id) {
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Makes the three tab fragments and remembers them, including those the fragment manager
     * restores after a configuration change (getItem is not called for those).
     */
    private class TabsAdapter extends FragmentPagerAdapter {

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_GENERAL:
                    return PrescriptionEditGeneralFragment.newInstance(mPrescriptionId);
                case TAB_IMAGES:
                    return PrescriptionEditImageFragment.newInstance(mPrescriptionId);
                default:
                    return PrescriptionEditMedicationFragment.newInstance(mPrescriptionId);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            mFragments[position] = (Fragment) super.instantiateItem(container, position);
            return mFragments[position];
        }

        @Override
        public int getCount() {
            return TAB_TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TAB_TITLES[position]);
        }
    }
}
