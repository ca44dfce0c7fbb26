package ru.alvelia.android.f;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.util.L;

import ru.alvelia.android.R;
import ru.alvelia.android.StorageUtils;
import ru.alvelia.android.adapter.PrescriptionImageListAdapter;
import ru.alvelia.android.db.PrescriptionImageManager;
import ru.alvelia.android.db.PrescriptionManager;
import ru.alvelia.android.loader.EntityCursorLoader;
import ru.alvelia.android.model.Prescription;
import ru.alvelia.android.model.PrescriptionImage;

/**
 * A fragment showing the images attached to a prescription. Activities containing this fragment MUST implement
 * the {@link Callbacks} interface.
 */
public class PrescriptionEditImageFragment extends SupportFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Request codes sent with startActivityForResult and matched in onActivityResult. They must
     * stay distinct.
     */
    private static final int REQUEST_GET_CONTENT_KITKAT = 2;
    private static final int REQUEST_GET_CONTENT = 1;
    private static final int REQUEST_TAKE_PHOTO = 3;

    // the fragment initialization parameters
    private static final String ARG_ITEM_ID = "item";
    private static final String STATE_PHOTO_URI = "photo_uri";


    private long mPrescriptionID;
    private Prescription mPrescription;
    /**
     * The file URI of the photo being taken. createImageFile sets it, the instance state keeps it
     * while the camera is open, and it is read back when the camera returns.
     */
    private Uri mCurrentPhotoFileUri;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    /**
     * Empty view
     */
    @InjectView(id = android.R.id.empty)
    private LinearLayout empty_layout;

    @InjectView(click = true)
    private Button take_photo_button;
    @InjectView(click = true)
    private Button select_photo_button;

    @InjectDependency
    private PrescriptionManager prescriptionManager;
    @InjectDependency
    private PrescriptionImageManager imageManager;

    private PrescriptionImageListAdapter prescriptionImageListAdapter;
    /**
     * Kept so permission changes can enable or disable items later. It is null until
     * onCreateOptionsMenu runs.
     */
    private Menu menu;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param prescriptionId the prescription ID.
     * @return A new instance of this fragment.
     */
    public static PrescriptionEditImageFragment newInstance(long prescriptionId) {
        PrescriptionEditImageFragment fragment = new PrescriptionEditImageFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ITEM_ID, prescriptionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fragment's current callbacks member, activities containing this fragment must
     * implement.
     */
    private Callbacks mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PrescriptionEditImageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPrescriptionID = getArguments().getLong(ARG_ITEM_ID);
        }
        if (savedInstanceState != null) {
            mCurrentPhotoFileUri = savedInstanceState.getParcelable(STATE_PHOTO_URI);
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_PHOTO_URI, mCurrentPhotoFileUri);
    }

    @Override
    public View onCreateView(Bundle savedInstanceState, final LayoutInflater inflater, ViewGroup container) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_prescriptionimage, container, false);

        // Find the list view
        mListView = (AbsListView) view.findViewById(android.R.id.list);

        // Set OnItemClickListener so we can be notified on item clicks
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


        // The list shows empty_layout whenever the adapter has no rows.
        mListView.setEmptyView(empty_layout);


        // The adapter starts without a cursor. The loader supplies one in onLoadFinished.
        prescriptionImageListAdapter= new PrescriptionImageListAdapter(getActivity(), imageManager, null);
        mListView.setAdapter(prescriptionImageListAdapter);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(1, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Callbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        this.menu = menu;
        inflater.inflate(R.menu.prescription_edit_add_image, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_item_add:
                startGetActivity();
                return true;
            case R.id.action_take_photo:
                startTakePhotoActivity();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Start activity to get a file from storage
     */
    private void startGetActivity() {

        // The chooser starts only if some activity can handle the intent. Otherwise a toast is
        // shown.
        Intent getContentIntent = StorageUtils.createGetContentIntent(true);
        if (getContentIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            Intent chooserIntent = Intent.createChooser(getContentIntent, getResources().getString(R.string.select_picture));
            startActivityForResult(chooserIntent, REQUEST_GET_CONTENT);
        } else
            Toast.makeText(getActivity(), R.string.cannot_attach_file, Toast.LENGTH_LONG).show();
        // Read here so addImageWithUri already has the prescription when the result arrives.
        if (mPrescription == null) {
            mPrescription = prescriptionManager.read(mPrescriptionID);
        }
    }

    private void startTakePhotoActivity() {
        // The camera writes the full image to the EXTRA_OUTPUT URI instead of returning it in the
        // result data.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = createImageFile();
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app gets a FileProvider content URI, not a file path. The authority
                // must match the provider's declared authority.
                Uri photoURI = FileProvider.getUriForFile(getActivity(),
                        "ru.alvelia.android.fileprovider",
                        photoFile);
                if (photoURI != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_GET_CONTENT) {
                // A multi-select can return several URIs. Each one becomes its own image row,
                // converted to a file URI where StorageUtils can.
                for (Uri uri : StorageUtils.getDataUris(getActivity(), resultData)) {
                    addImageWithUri(StorageUtils.tryToConvertToFileUri(getActivity(), uri));
                }
            } else
                if (requestCode == REQUEST_TAKE_PHOTO) {
                    // Uses the file URI remembered by createImageFile. The content URI given to
                    // the camera is not kept.
                    galleryAddPic();
                    addImageWithUri(mCurrentPhotoFileUri);
                }
        }
    }

    /**
     * Null URIs are skipped without a message.
     */
    private void addImageWithUri(Uri uri) {
        if (uri != null) {
            String name = StorageUtils.getDisplayName(getActivity(), uri);
            if (mPrescription == null) {
                mPrescription = prescriptionManager.read(mPrescriptionID);
            }
            PrescriptionImage image = new PrescriptionImage(mPrescription, uri, name);
            prescriptionImageListAdapter.create(image);
            L.d("image added uri=%s, name=%s", uri.toString(), name);
        }
    }

    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(mCurrentPhotoFileUri);
        getActivity().sendBroadcast(mediaScanIntent);
    }

    /* Checks if external storage is available for read and write */
    boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null when the directory cannot be made or any step throws, and the caller then does
     * not start the camera. The prescription is reread on every call.
     */
    private File createImageFile() {
        // Create an image file name
        mPrescription = prescriptionManager.read(mPrescriptionID);
        // Locale.US keeps the digits ASCII. The pattern yields a 19-character stamp, so with
        // milliseconds two shots get distinct names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        String imageFileName = timeStamp + ".jpg";
        // Get the directory for this prescription's images
        try {
            // If the read returned null, this throws, and the catch below turns that into a null
            // return.
            File storageDir = new File(mPrescription.getImagesStoragePath(getContext()));
            // mkdirs returns false when the directory already exists, so its result is ignored and
            // isDirectory is the real check.
            storageDir.mkdirs();
            if (!storageDir.isDirectory()) {
                // the directory could not be created
                return null;
            } else {
                // keep the images out of the media scanner
                (new File(storageDir, ".nomedia")).createNewFile();
                File image = new File(storageDir, imageFileName);
                // Remember the file URI for the result handler
                mCurrentPhotoFileUri = Uri.fromFile(image);
                return image;
            }
        } catch (Exception e) {
            // Failures are reported to Crashlytics and not rethrown.
            Crashlytics.logException(e);
            return null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // open the image in a viewer
        PrescriptionImage image = imageManager.read(id);
        // id is the row ID from the adapter's cursor. It is used to reread the image for its uri
        // and type.
        Intent intent = StorageUtils.createViewIntent(getContext(), image.uri, image.type);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Nothing happens if no installed app can view this type.
            getActivity().startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.drugimage_item_popup,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Index 0 of drugimage_item_popup deletes the image. Other entries only
                        // close the dialog.
                        if (which == 0) {
                            // Removes both the database row and the stored image file.
                            imageManager.deleteWithImageFile(id);
                            Toast.makeText(getActivity(), getActivity().getString(R.string.drugimage_deleted), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        builder.show();

        // Returning true consumes the long press, so no item click follows.
        return true;
    }


    /**
     * Sets the text shown when the list is empty, if the empty view is a TextView.
     */
    public void setEmptyText(CharSequence emptyText) {
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }


    @Override
    public void onClick(View v) {
        if (v == take_photo_button) {
            startTakePhotoActivity();
        } else if (v == select_photo_button) {
            startGetActivity();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface Callbacks {
        public void onFragmentInteraction(String id);
    }

    /**
     * Loader stuff
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Selects only images whose prescription ID matches this fragment's.
        return new EntityCursorLoader<PrescriptionImage>(getActivity(), imageManager.selectWherePrescrId(mPrescriptionID), PrescriptionImage.class);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        prescriptionImageListAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader's cursor becomes unusable.
        prescriptionImageListAdapter.swapCursor(null);
    }

    /**
     * Does nothing before the options menu exists or when the item is absent.
     */
    private void setMenuItemEnabled(
            final int menuItemId,
            final boolean enabled) {
        if (menu != null) {
            final MenuItem menuItem = menu.findItem(menuItemId);
            if (menuItem != null) {
                menuItem.setEnabled(enabled);
            }
        }
    }


    /**
     * Called with the storage permission result. getView() must be non-null, so this only works
     * after onCreateView. A denial disables both buttons and both menu items.
     */
    public void onPermissionsGranted(boolean granted) {
        TextView textView2 = (TextView) getView().findViewById(R.id.empty_text_line_2);
        if (granted) {
            textView2.setText(R.string.you_can_take_photo);
        } else {
            textView2.setText(R.string.storage_permission_not_granted_2);
        }
        take_photo_button.setEnabled(granted);
        select_photo_button.setEnabled(granted);
        setMenuItemEnabled(R.id.action_item_add, granted);
        setMenuItemEnabled(R.id.action_take_photo, granted);
    }
}
