/*
 * Lets the user name the person behind one detected or manually added face, or rename a whole face
 * cluster, by typing into an action-bar text field. onCreate resolves the face and its edit mode
 * from the launching intent, and onResume loads the candidate sources: contacts matching the first
 * typed character and all named clusters. A text watcher filters both sources on every edit into
 * one list, headed by an add-new-person entry. Picking an entry or confirming a typed name writes
 * the name through FaceDbUpdateSequence, and checkDbUpdateResult then cancels, offers the face as
 * a contact photo, or opens the similar-faces screen before finishing.
 */
package com.sonyericsson.album.faceeditor;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.sonyericsson.album.AlbumActivity;
import com.sonyericsson.album.R;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.faceeditor.adapter.CandidateFaceItemListAdapter;
import com.sonyericsson.album.faceeditor.content.InternalIntent;
import com.sonyericsson.album.faceeditor.io.FaceDecoder;
import com.sonyericsson.album.faceeditor.model.CandidateFaceItem;
import com.sonyericsson.album.faceeditor.model.CandidateItemType;
import com.sonyericsson.album.faceeditor.model.FaceInfoItem;
import com.sonyericsson.album.faceeditor.model.FaceInfoItemFactory;
import com.sonyericsson.album.faceeditor.model.FaceNameSorter;
import com.sonyericsson.album.faceeditor.util.FaceConstants;
import com.sonyericsson.album.faceeditor.util.FaceDbUtils;
import com.sonyericsson.album.faceeditor.util.FaceUtils;
import com.sonyericsson.album.faceeditor.util.ImageDbUtils;
import com.sonyericsson.album.faceeditor.util.JapaneseUtils;
import com.sonyericsson.album.faceeditor.util.PhotoAnalyzerUtils;
import com.sonyericsson.album.faceeditor.util.ProviderAccessor;
import com.sonyericsson.album.faceeditor.util.Utils;
import com.sonyericsson.album.faceeditor.view.ContactPhotoDialogFragment;
import com.sonyericsson.album.faceeditor.view.DialogFragmentCallback;
import com.sonyericsson.album.faceeditor.view.DuplicateNameDialogFragment;
import com.sonyericsson.album.util.BarUtils;
import com.sonyericsson.album.util.ContactsAccessor;
import com.sonyericsson.album.util.fragment.FragmentHandler;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumPermissionsRequest;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;
import com.sonyericsson.album.util.permission.PermissionsRequest;
import com.sonyericsson.album.util.permission.PermissionsRequestResult;
import com.velnenor.photoanalyzer.provider.face.FaceRecognitionStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Provides the means for changing and setting the name of persons in photos in
 * Album.<br/>
 */
public class EditNameActivity extends AlbumActivity implements AdapterView.OnItemClickListener {
    /**
     * Face crop decoded in getFaceImage; stays null when the face has no valid size. It is used as
     * the cluster thumbnail and as the contact photo, and it is recycled in onDestroy.
     */
    private Bitmap mFaceImage;
    private ListView mCandidateListView;
    private FaceInfoItem mFaceInfoItem;
    private EditText mEditNameText;
    /**
     * Contacts matching the character held in mEditNameFirstString; reused while the typed text
     * keeps that first character and reloaded when it changes.
     */
    private ArrayList<CandidateFaceItem> mCandidateContactList;
    /**
     * Every named cluster, loaded on each initializeNameEditor and sorted by face count; the
     * watcher filters this list instead of querying again.
     */
    private final ArrayList<CandidateFaceItem> mCandidateExistingTagList = new ArrayList<CandidateFaceItem>();
    private FaceNameSorter mFaceNameSorter;
    /**
     * Face count per cluster id, read by getExistingTagAllList with 0 for clusters missing from
     * the map, so it must be loaded before onResume runs.
     */
    private SparseIntArray mFaceNumArray;
    private String mEditNameFirstString;
    private final View.OnTouchListener mListTouchListener = new View.OnTouchListener() {

        // Y position of the last ACTION_DOWN, so ACTION_MOVE can measure how far the finger has
        // dragged over the list.
        private float mStartPos = 0.0f;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                mStartPos = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Once a drag goes past the touch slop, the keyboard is closed so the list has
                // room to scroll.
                if (isNecessaryHideSoftInput(ViewConfiguration.get(EditNameActivity.this), mStartPos, event.getY())) {
                    String tempName = mEditNameText.getText().toString();
                    hideSoftInput();
                    // Setting the text again fires the watcher, which rebuilds the list and
                    // updates mInputFaceName; the cursor is then put back at the end of the name.
                    mEditNameText.setText(tempName);
                    mEditNameText.setSelection(tempName.length());
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                mStartPos = 0.0f;
            }

            // Returning false leaves the event to the ListView, so scrolling and item clicks still
            // work.
            return false;
        }

        private boolean isNecessaryHideSoftInput(ViewConfiguration vc, float startPos, float nowPos) {
            float deltaYPosition = Math.abs(startPos - nowPos);
            // The drag counts only when it is longer than the scaled touch slop. For example, with
            // a slop of 24 px, a move from y=100 to y=130 (30 px) hides the keyboard, while a move
            // to y=120 does not.
            return deltaYPosition > vc.getScaledTouchSlop() ? true : false;
        }

    };

    /**
     * One-shot flag: when true, the next watcher call leaves the list untouched and only clears
     * the flag, so showing a preset name does not pop up candidates.
     */
    private boolean mCandidateHidden = false;
    /**
     * Cluster id from the "clustering_id" extra; when valid, selections rename the whole cluster
     * through prepare/commit rather than updating a single face.
     */
    private int mEditingClusterId = FaceConstants.INVALID_CLUSTER_ID;
    /**
     * Cluster of the candidate picked in single-face mode; startSimilarFacesView falls back to it
     * when the face has no cluster yet, then resets it.
     */
    private int mEditingNewClusterId = FaceConstants.INVALID_CLUSTER_ID;
    private CandidateFaceItemListAdapter mCandidateItemListAdapter = null;
    private Observer mImagesContentObserver = null;
    /**
     * Latest text seen by the watcher; this is the name that is registered, checked for
     * duplicates, or written manually.
     */
    private String mInputFaceName;
    private int mTargetFaceDetectionState = FaceDetectionState.NONE;
    private int mTargetFaceState = FaceState.NONE;
    private TextWatcher mTextWatchHandler = null;

    /**
     * Set when a contacts permission request is started, so the onResume that follows the dialog
     * initializes the editor instead of asking again.
     */
    private boolean mPermissionsRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_name);

        View topLayoutView = findViewById(R.id.edit_name_layout);

        BarUtils.setDefaultSystemUiVisibility(this, topLayoutView, false);
        BarUtils.enableStatusBar(this, topLayoutView);
        BarUtils.setTranslucentStatusBar(getWindow(), false);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.edit_name_actionbar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.show();

        // Without external media access the face image cannot be read, so the activity closes
        // before any view or database work.
        AlbumPermissionsRequest reqForEditName = AlbumPermissionsRequest.EXTERNAL_MEDIA;
        String[] permissions = reqForEditName.getPermissions(this);
        if (!AlbumPermissions.arePermissionsGranted(this, permissions)) {
            finish();
            return;
        }

        mEditNameText = (EditText)actionBar.getCustomView().findViewById(R.id.edit_name_actionbar);

        Intent intent = getIntent();

        // Get the face to edit, either the most recent face of the given cluster or the given face id
        mEditingClusterId = intent.getIntExtra("clustering_id", FaceConstants.INVALID_CLUSTER_ID);

        int faceId;
        // In cluster mode the cluster's most recent face stands in for the whole cluster;
        // otherwise the "_id" extra is used, with 0 when it is absent.
        if (mEditingClusterId != FaceConstants.INVALID_CLUSTER_ID) {
            faceId = FaceDbUtils
                    .getRecentFaceIdInCluster(getContentResolver(), mEditingClusterId, 1);
        } else {
            faceId = intent.getIntExtra("_id", 0);
        }

        mFaceInfoItem = FaceInfoItemFactory.create(getContentResolver(), faceId);

        // if it is a added new face
        if (FaceDbUtils.isAddedNewFace(faceId)) {
            Rect imgRect = intent.getParcelableExtra("img_rect");
            float orientation = intent.getFloatExtra("img_orientation", 0);

            if (imgRect != null) {
                mFaceInfoItem.setRect(imgRect.left, imgRect.top, imgRect.width(), imgRect.height());
            }

            String imageFilePath = intent.getStringExtra("img_file_path");
            mFaceInfoItem.setFilePath(imageFilePath);
            int imageId = ImageDbUtils.getImageId(getContentResolver(), imageFilePath);
            mFaceInfoItem.setImageId(imageId);
            mFaceInfoItem.setImageOrientatioin(orientation);
            mTargetFaceDetectionState = FaceDetectionState.NEWLY_ADDED_BY_MANUAL;
        } else {
            mTargetFaceDetectionState = FaceDetectionState.DETECTED_BY_SYSTEM;
            // For a system-detected face, the state records whether the update should apply to the
            // whole cluster, or whether another face in the same cluster already has a name.
            if (mEditingClusterId != FaceConstants.INVALID_CLUSTER_ID) {
                mTargetFaceState = FaceState.CHANGE_ALL_IN_SAME_CLUSTER;
            } else {
                if (FaceDbUtils.checkNamedFaceExistsInSameCluster(getContentResolver(),
                        mFaceInfoItem.getClusterId(), faceId)) {
                    mTargetFaceState = FaceState.NAMED_FACE_EXISTS_IN_SAME_CLUSTER;
                } else {
                    mTargetFaceState = FaceState.NONE;
                }
            }
        }

        // check src image file path exist or not
        if (!FileUtils.checkIfFileExist(mFaceInfoItem.getFilePath())) {
            Utils.showLongToastMessage(this.getApplicationContext(),
                    R.string.face_strings_toast_short_info_media_db_changed_txt);
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }

        // The watcher is attached before any text is set, so initializeNameEditor's setText calls
        // go through it.
        setTextWatcher();

        getFaceImage();

        mFaceNameSorter = new FaceNameSorter(this.getApplicationContext());
        ArrayList<CandidateFaceItem> canditateList = new ArrayList<CandidateFaceItem>();

        mCandidateItemListAdapter = new CandidateFaceItemListAdapter(this, canditateList);

        setCandidateListView();
        // Loaded last, but it must be ready before getExistingTagAllList, which first runs from
        // onResume.
        mFaceNumArray = FaceDbUtils.getNamedFaceNumMap(getContentResolver());

    }

    @Override
    protected void onResume() {
        super.onResume();

        // check PhotoAnalyzer is valid, if PA is invalid, finish
        if (!PhotoAnalyzerUtils.isPhotoAnalyzerEnabled(this.getApplicationContext())) {
            finish();
            return;
        }

        // The flag avoids requesting the permissions again when resuming after a request.
        if (mPermissionsRequested) {
            mPermissionsRequested = false;
            initializeNameEditor();
        } else {
            // Contacts access is requested here, not in onCreate; the editor is built only after
            // the request has been settled, either now or on the next resume.
            PermissionsRequest request = AlbumRuntimePermissions.getRequest(
                    AlbumRuntimePermissions.REQUEST_FACE_ACCESS_CONTACTS);
            if (AlbumPermissions.isRequestRequired(this, request)) {
                AlbumPermissions.requestPermissions(this, request);
                mPermissionsRequested = true;
            } else {
                initializeNameEditor();
            }
        }
    }

    /**
     * What we do on permission request result.
     *
     * @param requestCode
     *            The request code of the permission request.
     * @param permissions
     *            The requested permissions.
     * @param grantResults
     *            The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        AlbumPermissions.onRequestPermissionsResult(this, permissions);

        PermissionsRequestResult result = new PermissionsRequestResult(requestCode, permissions, grantResults);
        // Results with request code 5 are handled only by AlbumPermissions and are not passed to
        // the superclass.
        if (result.getRequestCode() != 5) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Called on every resume: it preloads contacts for the first character of the current or
     * stored name, reloads all named clusters, and registers the image observer that onPause
     * removes.
     */
    private void initializeNameEditor() {

        // Text already in the field, for example after a pause, takes priority over the name
        // stored for the face.
        String faceName = mEditNameText.getText().toString();
        if (faceName == null || faceName.length() <= 0) {
            faceName = mFaceInfoItem.getName();
        }
        if (faceName != null && faceName.length() > 0) {
            String faceNameWithoutInvalidChar = FaceUtils.cutInvalidSign(faceName);

            if (!TextUtils.isEmpty(faceNameWithoutInvalidChar)) {

                // Only the first character is used as the contacts filter; for example, "Anna"
                // loads contacts for "A", and the watcher narrows them later.
                String firstString = faceNameWithoutInvalidChar.substring(0, 1);
                mCandidateContactList = getContactsList(firstString);
                mEditNameFirstString = firstString;
            }
        }

        mCandidateExistingTagList.clear();
        mCandidateExistingTagList.addAll(getExistingTagAllList());
        // Show the current name without the candidate list
        if (faceName != null) {
            // The flag makes the watcher skip this setText, apart from recording the name in
            // mInputFaceName, so no list pops up yet.
            mCandidateHidden = true;
            mEditNameText.setText(faceName);
        }

        // Watch for changes of the images
        registerObserverForUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, getApplicationContext());

        // Input existed face name to EditText.
        mEditNameText.setText(mInputFaceName);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with the registration in initializeNameEditor, so only one observer is active
        // while the activity is resumed.
        unregisterObeserver(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Teardown order matters: the adapter and watcher are released before clearView sets
        // mEditNameText and mCandidateListView to null.
        if (mCandidateItemListAdapter != null) {
            mCandidateItemListAdapter.clear();
            mCandidateItemListAdapter = null;
        }
        mCandidateExistingTagList.clear();

        if (mTextWatchHandler != null) {
            mEditNameText.removeTextChangedListener(mTextWatchHandler);
            mTextWatchHandler = null;
        }

        // Any open dialogs are dismissed so their callbacks cannot run against released views.
        ContactPhotoDialogFragment.dismiss(getFragmentManager());
        DuplicateNameDialogFragment.dismiss(getFragmentManager());

        clearView();

        if (mFaceImage != null) {
            mFaceImage.recycle();
            mFaceImage = null;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returning from SimilarFacesActivity always finishes this screen with RESULT_OK and the
        // face id as a long, whatever result that screen returned.
        switch (requestCode) {
            case InternalIntent.SIMILAR_FACES_REQUEST_CODE:
                Intent intent = new Intent();
                intent.putExtra("_id", (long)mFaceInfoItem.getFaceId());
                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The keyboard is closed and the list hidden before the update, so the selection cannot be
        // tapped twice while the database work runs.
        hideSoftInput();
        CandidateFaceItem selectedItem = (CandidateFaceItem)parent.getAdapter().getItem(position);

        if (selectedItem == null) {
            return;
        }

        mCandidateListView.setVisibility(View.INVISIBLE);
        mCandidateListView.setOnTouchListener(null);
        int howToInputName;

        RequestParameterSelectCandidate request = null;
        // Every item type other than contacts, including add-new-person, is recorded as an
        // existing tag; add-new-person then takes its own branch.
        if (selectedItem.getItemType() == CandidateItemType.CONTACTS) {
            howToInputName = HowToInputName.CONTACT;
        } else {
            howToInputName = HowToInputName.EXISTING_TAG;
        }

        if (selectedItem.getItemType() == CandidateItemType.ADD_NEW_PERSON) {
            // The watcher is still attached here, so setting the same text refreshes
            // mInputFaceName before onOkButtonClick reads it.
            String editNameString = mEditNameText.getText().toString();
            mEditNameText.setText(editNameString);
            onOkButtonClick();
        } else {
            // The watcher is detached so that showing the chosen name neither rebuilds the list
            // nor overwrites mInputFaceName. checkDbUpdateResult attaches it again when the
            // update returns result 3.
            mEditNameText.removeTextChangedListener(mTextWatchHandler);
            mEditNameText.setText(selectedItem.getFaceName());

            int updateResult;
            if (mEditingClusterId != FaceConstants.INVALID_CLUSTER_ID) {
                // Picking the cluster being edited changes nothing in the database, so it counts
                // as success without a write.
                if (mEditingClusterId != selectedItem.getClusterId()) {

                    request =
                            new RequestParameterSelectCandidate(mTargetFaceState, howToInputName,
                                    mEditingClusterId, selectedItem);
                    FaceDbUpdateSequence dbUpdater =
                            new FaceDbUpdateSequence(getApplicationContext());
                    dbUpdater.setClusteringFaceThumbnailBitmap(mFaceImage);

                    ArrayList<ContentProviderOperation> sequence = dbUpdater.prepare(request);
                    // An empty operation list is treated as failure, so nothing is committed.
                    if (sequence != null && sequence.size() > 0) {
                        updateResult = dbUpdater.commit(sequence);
                    } else {
                        updateResult = DbUpdateResult.FAILURE;
                    }
                } else {
                    updateResult = DbUpdateResult.SUCCESS;
                }
                if (updateResult == DbUpdateResult.SUCCESS) {
                    updateAndSaveClusterThumbnail(
                            ((request != null && !request.isContactItem()) ? request.getClusterId()
                                    : mEditingClusterId), mFaceImage);
                }
            } else {
                request =
                        new RequestParameterSelectCandidate(mTargetFaceDetectionState,
                                mTargetFaceState, howToInputName, EntryPoint.EDIT_NAME, mFaceInfoItem.getImageId(),
                                selectedItem);

                // Stored so that startSimilarFacesView can still find a target cluster if the face
                // has not been given one.
                mEditingNewClusterId = selectedItem.getClusterId();
                FaceDbUpdateSequence dbUpdater =
                        new FaceDbUpdateSequence(getContentResolver(), mFaceInfoItem, request,
                                getApplicationContext());
                dbUpdater.setClusteringFaceThumbnailBitmap(mFaceImage);
                // In single-face mode the sequence builds and commits its own operations through
                // execute, instead of the caller using prepare and commit.
                updateResult = dbUpdater.execute();
            }

            checkDbUpdateResult(updateResult, request);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void adjustLayout() {
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        BarUtils.setNavigationBarAppearance(this, newConfig);
    }

    @Override
    protected void setTheme(final IThemeManager.AppTheme theme) {
        // Only the LIGHT theme gets the light action-bar style; every other theme value uses the
        // dark style.
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            setTheme(R.style.Theme_Album_AppCompat_Light_ActionBar);
        } else {
            setTheme(R.style.Theme_Album_AppCompat_Dark_ActionBar);
        }
    }

    /**
     * Clears the adapter and drawables so the views stop holding bitmaps, and sets both fields to
     * null; later code such as startSimilarFacesView checks mEditNameText for null.
     */
    private void clearView() {
        if (mCandidateListView != null) {
            mCandidateListView.setAdapter(null);
            FaceUtils.unbindDrawables(mCandidateListView);
            mCandidateListView = null;
        }

        if (mEditNameText != null) {
            FaceUtils.unbindDrawables(mEditNameText);
            mEditNameText = null;
        }

    }

    private void getFaceImage() {
        // Invalid image just return.
        if (mFaceInfoItem.getSizeHeight() == -1) {
            return;
        }
        Resources resources = getResources();

        int baseImageScaleSize = (int)resources
                .getDimension(R.dimen.face_common_base_image_scale_size);
        int clippingFaceImageScaleSize = (int)resources
                .getDimension(R.dimen.face_common_thumnail_scale_size_s);

        // get Zoom Count;
        TypedValue typedValue = new TypedValue();
        getResources().getValue(R.dimen.face_common_thumbnial_zoom_standard, typedValue, false);
        float zoomCount = typedValue.getFloat();

        FaceDecoder decoder = FaceDecoder.newInstance(this.getApplicationContext(),
                baseImageScaleSize, clippingFaceImageScaleSize, zoomCount);
        mFaceImage = decoder.decode(mFaceInfoItem);
    }

    /**
     * Returns null for empty input; otherwise a list, possibly empty, of contacts from visible
     * groups matching the filter string, sorted again with FaceNameSorter.
     */
    private ArrayList<CandidateFaceItem> getContactsList(String strings) {

        if (TextUtils.isEmpty(strings)) {
            return null;
        }

        ArrayList<CandidateFaceItem> candidateList = new ArrayList<CandidateFaceItem>();
        Cursor contacts = null;
        Context context = this;

        try {
            contacts =
                    ContactsAccessor.getContacts(context, new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_ID,
                            Contacts.PHONETIC_NAME}, Contacts.IN_VISIBLE_GROUP + "=1", null,
                            Contacts.SORT_KEY_PRIMARY, strings);

            if (contacts != null && contacts.moveToFirst()) {
                contacts.moveToFirst();
                if (contacts.getCount() != 0) {
                    final int IDIDX = contacts.getColumnIndex(Contacts._ID);
                    final int DISPLAYNAMEIDX = contacts.getColumnIndex(Contacts.DISPLAY_NAME);
                    final int PHOTONOIDX = contacts.getColumnIndex(Contacts.PHONETIC_NAME);

                    do {
                        int mContactId = contacts.getInt(IDIDX);

                        String displayName = contacts.getString(DISPLAYNAMEIDX);
                        String phoneticName = contacts.getString(PHOTONOIDX);

                        // Rows with neither a display name nor a phonetic name are skipped;
                        // continue in a do-while still evaluates moveToNext, so the loop advances.
                        if (TextUtils.isEmpty(displayName) && TextUtils.isEmpty(phoneticName)) {
                            continue;
                        }

                        // Contacts have no cluster and a face count of 0; the contact id
                        // identifies them later, when duplicates are removed and photos are
                        // offered.
                        CandidateFaceItem newContactsItem = new CandidateFaceItem(
                                CandidateItemType.CONTACTS,
                                displayName,
                                phoneticName,
                                FaceConstants.INVALID_CLUSTER_ID,
                                mContactId,
                                0);

                        candidateList.add(newContactsItem);
                    } while (contacts.moveToNext());
                }
            }
        } finally {
            if (contacts != null) {
                contacts.close();
            }
        }

        // sort by name
        return sortContactsName(candidateList);
    }

    /**
     * Loads every cluster with a non-zero id and a non-null name as an existing-tag candidate; any
     * ordering from the query is replaced by sortFaceNum.
     */
    private ArrayList<CandidateFaceItem> getExistingTagAllList() {
        ArrayList<CandidateFaceItem> candidateList = new ArrayList<CandidateFaceItem>();

        Cursor c = null;
        try {
            final String[] projection = new String[] {
                    "clustering_id",
                    "contact_id",
                    "face_name",
                    "face_phonetic_name"
            };

            Uri uri = FaceRecognitionStore.Images.Clustering.CONTENT_URI;

            final String selection =
                    "clustering_id"
                            + " != " + 0
                            + " " + " AND "
                            + "face_name" + " IS NOT NULL";

            StringBuilder sortKeyBuilder = new StringBuilder();
            sortKeyBuilder.append("face_phonetic_name");
            sortKeyBuilder.append(" IS \"\"");
            sortKeyBuilder.append(" ASC");
            sortKeyBuilder.append(", ");
            sortKeyBuilder.append("face_phonetic_name");
            sortKeyBuilder.append(" COLLATE LOCALIZED");
            sortKeyBuilder.append(" ASC");

            c = ProviderAccessor.query(getContentResolver(), uri, projection, selection, null,
                    sortKeyBuilder.toString());

            if (c != null && c.moveToFirst() && c.getCount() != 0) {
                final int CLUSTERINGID = c.getColumnIndex("clustering_id");
                final int CONTACTID = c.getColumnIndex("contact_id");
                final int FACENAME = c.getColumnIndex("face_name");
                final int FACEPHONETICNAME = c
                        .getColumnIndex("face_phonetic_name");

                do {
                    int _clustringId = c.getInt(CLUSTERINGID);
                    int _contactId = c.getInt(CONTACTID);
                    String _displayName = c.getString(FACENAME);
                    String _phoneticName = c.getString(FACEPHONETICNAME);
                    // Clusters missing from mFaceNumArray get a count of 0, which puts them at the
                    // end after sorting.
                    final int numOfFaces = mFaceNumArray.get(_clustringId, 0);

                    CandidateFaceItem newContactsItem = new CandidateFaceItem(
                            CandidateItemType.EXISTING_TAG,
                            _displayName,
                            _phoneticName,
                            _clustringId,
                            _contactId,
                            numOfFaces);

                    candidateList.add(newContactsItem);
                } while (c.moveToNext());
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // sort with face num order

        return sortFaceNum(candidateList);
    }

    /**
     * Filters candidateList by the converted input. Items whose contact id is in selectedContactId
     * are always kept; other items are kept when their converted name, or else their converted
     * phonetic name, starts with the input or has a word starting with it. Returns null for an
     * empty list or empty converted input.
     */
    private ArrayList<CandidateFaceItem> getRefinedCandidateList(String inputName,
            ArrayList<CandidateFaceItem> candidateList, ArrayList<Integer> selectedContactId) {

        if (candidateList == null || candidateList.isEmpty()) {
            return null;
        }

        inputName = JapaneseUtils.convertString(inputName);
        // empty result, return null
        if (TextUtils.isEmpty(inputName)) {
            return null;
        }

        final int inputStringLen = inputName.length();
        ArrayList<CandidateFaceItem> refinedCandidateList = new ArrayList<CandidateFaceItem>();

        int candidateListSize = candidateList.size();
        for (int i = 0; i < candidateListSize; i++) {

            CandidateFaceItem curCandidateItem = candidateList.get(i);

            boolean isAdd = false;
            String name = curCandidateItem.getFaceName();
            String phoneticName = curCandidateItem.getFacePhoneticName();

            // Keeping these items makes sure an existing tag linked to a matching contact stays
            // visible even when its own name does not match.
            if (selectedContactId != null) {
                if (selectedContactId.contains(curCandidateItem.getContactId())) {
                    refinedCandidateList.add(curCandidateItem);
                    continue;
                }
            }

            // Items whose name and phonetic name are both shorter than the input cannot match and
            // are skipped without conversion.
            if (name.length() >= inputStringLen || phoneticName.length() >= inputStringLen) {

                String convertedName = JapaneseUtils.convertString(name);

                // The " " + input search matches later words. For example, if conversion leaves
                // both unchanged, input "Le" matches "Ann Lee" because " Le" occurs in it.
                if (convertedName.startsWith(inputName)
                        || convertedName.indexOf(" " + inputName) != -1) {
                    isAdd = true;
                } else if (!phoneticName.equals(name) && !phoneticName.equals(convertedName)) {

                    String convertedPhoneticName = JapaneseUtils.convertString(phoneticName);

                    if (convertedPhoneticName.startsWith(inputName)
                            || convertedPhoneticName.indexOf(" " + inputName) != -1) {
                        isAdd = true;
                    }
                }
            }

            if (isAdd) {
                refinedCandidateList.add(curCandidateItem);
            }
        }

        return refinedCandidateList;
    }

    /**
     * Returns contact candidates for the typed text. Contacts are queried only by the first valid
     * character and cached; longer input refines the cache in memory.
     */
    private ArrayList<CandidateFaceItem> getRefinedContactsList(String inputName) {

        if (inputName == null || inputName.length() <= 0) {
            return null;
        }

        String inputNameWithoutInvalidChar = FaceUtils.cutInvalidSign(inputName);

        if (TextUtils.isEmpty(inputNameWithoutInvalidChar)) {
            return null;
        }

        // Reload the contacts list when the first letter has changed
        String firtstWordOfInput = inputNameWithoutInvalidChar.substring(0, 1);
        // The cache is reused when the first character is unchanged. It is reloaded when that
        // character changes, or when both the cache and its key are still null. For example,
        // typing "A", then "Al", queries once; changing to "B" queries again.
        if (!(mCandidateContactList == null && mEditNameFirstString == null)
                && (firtstWordOfInput.equals(mEditNameFirstString))) {
        } else {
            mCandidateContactList = getContactsList(inputNameWithoutInvalidChar.substring(0, 1));
            mEditNameFirstString = firtstWordOfInput;
        }

        if (inputNameWithoutInvalidChar.equals(mEditNameFirstString)) {
            // Input is just the first letter
            if (mCandidateContactList == null) {
                return null;
            }
            // A shallow copy is returned because the watcher removes duplicates from the returned
            // list, which must not shrink the cache.
            return (ArrayList<CandidateFaceItem>)mCandidateContactList.clone();
        }
        return getRefinedCandidateList(inputNameWithoutInvalidChar, mCandidateContactList, null);
    }

    private void hideSoftInput() {
        // No-op when nothing has focus; the token of the focused view selects the window whose
        // keyboard is closed.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentView = getCurrentFocus();
        if (imm != null && currentView != null) {
            imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
    }

    private ArrayList<CandidateFaceItem> getRefinedExistingList(String inputName,
            ArrayList<Integer> selectedContactId) {

        if (inputName == null || inputName.length() <= 0) {
            return null;
        }

        String inputNameWithoutInvalidChar = FaceUtils.cutInvalidSign(inputName);

        if (TextUtils.isEmpty(inputNameWithoutInvalidChar)) {
            return null;
        }

        // Existing tags are filtered from the full list loaded in initializeNameEditor;
        // selectedContactId carries the ids of contacts that matched.
        return getRefinedCandidateList(inputNameWithoutInvalidChar, mCandidateExistingTagList,
                selectedContactId);
    }

    /**
     * Writes mInputFaceName as a new name, for the whole cluster in cluster mode or for the single
     * face otherwise. The result is then passed to checkDbUpdateResult.
     */
    private void inputNameAddedManually() {
        String faceName = mInputFaceName;
        RequestParameterManualInput inputRequest = null;
        // Stays FAILURE in cluster mode when prepare returns no operations.
        int updateResult = DbUpdateResult.FAILURE;

        if (mEditingClusterId != FaceConstants.INVALID_CLUSTER_ID) {
            inputRequest =
                    new RequestParameterManualInput(mTargetFaceState,
                            HowToInputName.MANUAL_INPUT,
                            mEditingClusterId, mInputFaceName, faceName);

            FaceDbUpdateSequence dbUpdater =
                    new FaceDbUpdateSequence(getApplicationContext());
            dbUpdater.setClusteringFaceThumbnailBitmap(mFaceImage);

            ArrayList<ContentProviderOperation> sequence = dbUpdater.prepare(inputRequest);
            if (sequence != null && sequence.size() > 0) {
                updateResult = dbUpdater.commit(sequence);
            }
            if (updateResult == DbUpdateResult.SUCCESS) {
                Bitmap updateClusterThumnail = mFaceImage;
                updateAndSaveClusterThumbnail(mEditingClusterId, updateClusterThumnail);
            }
        } else {
            inputRequest =
                    new RequestParameterManualInput(mTargetFaceDetectionState, mTargetFaceState,
                            HowToInputName.MANUAL_INPUT,
                            EntryPoint.EDIT_NAME,
                            mFaceInfoItem.getImageId(), mInputFaceName, faceName);

            FaceDbUpdateSequence dbUpdater =
                    new FaceDbUpdateSequence(getContentResolver(), mFaceInfoItem,
                            inputRequest, getApplicationContext());
            dbUpdater.setClusteringFaceThumbnailBitmap(mFaceImage);
            updateResult = dbUpdater.execute();
        }

        checkDbUpdateResult(updateResult, inputRequest);
    }

    private boolean isNeccearyShowDuplicateDialog() {
        boolean needDialog = true;

        // A dialog is needed unless the typed name equals the face's current name, at most one
        // cluster already has that name, and the face's cluster holds at most one face. For
        // example, keeping "Ann" on a lone face whose cluster is the only "Ann" shows no dialog.
        if (mInputFaceName.equals(mFaceInfoItem.getName())) {
            int numberOfSameNameInClustering =
                    FaceDbUtils.getSameNameNumOfCluster(getContentResolver(), mInputFaceName);
            int numberOfFaceInCluster =
                    FaceDbUtils.getFaceNumInCluster(getContentResolver(), (int)mFaceInfoItem.getClusterId());

            if (numberOfSameNameInClustering <= 1 && numberOfFaceInCluster <= 1) {
                // editing name has already exist in itself, we treat this editing as fine
                needDialog = false;
            }
        }
        return needDialog;
    }

    private void onOkButtonClick() {
        // Order of checks: a new name is written directly; a clashing name asks the user first; an
        // unchanged name on an already identified face only refreshes the thumbnail; otherwise the
        // face is marked as identified.
        if (!FaceDbUtils.isRegisteredName(getContentResolver(), mInputFaceName)) {
            inputNameAddedManually();
        } else if (isNeccearyShowDuplicateDialog()) {

            // If a fragment transaction is not allowed, for example after state has been saved, no
            // dialog is shown and nothing is written.
            if (FragmentHandler.isFragmentTransactionAllowed(this)) {
                DuplicateNameDialogFragment.show(getFragmentManager(), mInputFaceName,
                        new DuplicateNameDialogCallbackHandler());
            }

        } else if (mFaceInfoItem.getIdentified() != 0) {
            Bitmap updateClusterThumnail = mFaceImage;
            updateAndSaveClusterThumbnail((int)mFaceInfoItem.getClusterId(), updateClusterThumnail);
            // This path finishes without setResult, so the caller receives the default result.
            finish();
        } else {

            RequestParameter request =
                    new RequestParameter(mTargetFaceDetectionState, mTargetFaceState,
                            HowToInputName.UPDATE_IDENTIFIED, EntryPoint.EDIT_NAME,
                            mFaceInfoItem.getImageId());

            FaceDbUpdateSequence dbUpdater =
                    new FaceDbUpdateSequence(getContentResolver(), mFaceInfoItem, request,
                            getApplicationContext());
            dbUpdater.setClusteringFaceThumbnailBitmap(mFaceImage);
            int ret = dbUpdater.execute();
            checkDbUpdateResult(ret, request);
        }
    }

    private void registerObserverForUri(Uri uri, Context context) {

        // A new observer is created on each call; unregisterObeserver clears it again, so calls
        // must alternate.
        mImagesContentObserver = new Observer();

        // notifyForDescendants is false, so only changes reported for this exact URI trigger
        // onChange.
        context.getContentResolver().registerContentObserver(uri, false, mImagesContentObserver);
    }

    private void setCandidateListView() {
        mCandidateListView = (ListView)findViewById(R.id.candidate_list);
        mCandidateListView.setAdapter(mCandidateItemListAdapter);
        mCandidateListView.setOnItemClickListener(this);
    }

    /**
     * Any previous watcher is removed first, so the field never notifies two watchers.
     */
    private void setTextWatcher() {
        if (mTextWatchHandler != null) {
            mEditNameText.removeTextChangedListener(mTextWatchHandler);
            mTextWatchHandler = null;
        }
        mTextWatchHandler = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String inputName = s.toString();
                ArrayList<CandidateFaceItem> refinedList = new ArrayList<CandidateFaceItem>();

                // When the flag is set, this call does not rebuild the list but still updates
                // visibility and mInputFaceName below.
                if (!mCandidateHidden) {
                    if (inputName.equals("")) {
                        refinedList.clear();
                        // Empty input shows every named cluster, in face-count order.
                        refinedList = mCandidateExistingTagList;
                    } else {
                        // Add ADD_NEW_PERSON item
                        refinedList
                        .add(new CandidateFaceItem(CandidateItemType.ADD_NEW_PERSON,
                                getString(R.string.face_strings_add_new_person_txt), null,
                                FaceConstants.INVALID_CLUSTER_ID,
                                FaceConstants.INVALID_CONTACT_ID, 0));

                        ArrayList<CandidateFaceItem> refinedContactsList = null;
                        ArrayList<CandidateFaceItem> refinedExistingTagsList = null;

                        refinedContactsList = getRefinedContactsList(inputName);

                        ArrayList<Integer> selectedContactId =
                                new ArrayList<Integer>();

                        // Ids of matching contacts let existing tags linked to them stay in the
                        // list even when the tag's own name does not match.
                        if (refinedContactsList != null) {
                            Iterator<CandidateFaceItem> iterator = refinedContactsList.iterator();
                            while (iterator.hasNext()) {
                                selectedContactId.add(iterator.next().getContactId());
                            }
                        }

                        refinedExistingTagsList = getRefinedExistingList(inputName,
                                selectedContactId);

                        if (refinedExistingTagsList != null && refinedContactsList != null) {
                            Iterator<CandidateFaceItem> listIter =
                                    refinedExistingTagsList.iterator();

                            // Drop contacts that are already listed as existing tags
                            while (listIter.hasNext()) {
                                CandidateFaceItem curExistingTagsItem = listIter.next();
                                int contactId = curExistingTagsItem.getContactId();

                                // Tags with no linked contact cannot duplicate a contact entry.
                                if (contactId == FaceConstants.INVALID_CONTACT_ID) {
                                    continue;
                                }

                                Iterator<CandidateFaceItem> contactsppdIter =
                                        refinedContactsList.iterator();
                                while (contactsppdIter.hasNext()) {
                                    if (contactId == contactsppdIter.next().getContactId()) {
                                        contactsppdIter.remove();
                                        // Only the first contact with this id is removed for each
                                        // tag; for example, two tags linked to the same contact
                                        // remove two contact entries if that many exist.
                                        break;
                                    }
                                }
                            }

                            refinedList.addAll(refinedExistingTagsList);
                            refinedList.addAll(refinedContactsList);
                        } else if (refinedExistingTagsList != null && refinedContactsList == null) {
                            refinedList.addAll(refinedExistingTagsList);
                        } else if (refinedExistingTagsList == null && refinedContactsList != null) {
                            refinedList.addAll(refinedContactsList);
                        }
                    }
                    mCandidateItemListAdapter.setCandidateItems(refinedList);
                } else {
                    mCandidateHidden = false;
                }

                // With no items, such as an empty list when the flag was set, the list view is
                // hidden instead of showing an empty box.
                if (mCandidateItemListAdapter.getCount() <= 0) {
                    mCandidateListView.setVisibility(View.INVISIBLE);
                } else {
                    mCandidateListView.setVisibility(View.VISIBLE);
                }

                // The touch listener is attached on every edit because onItemClick removes it
                // while an update runs.
                mCandidateListView.setOnTouchListener(mListTouchListener);
                mInputFaceName = inputName;
                mCandidateItemListAdapter.notifyDataSetChanged();
            }
        };

        mEditNameText.addTextChangedListener(mTextWatchHandler);
    }

    /**
     * Sorts in place, largest face count first, with ties ordered by FaceNameSorter; for example,
     * counts 2, 5, 5 become 5, 5, 2, and the two 5s are then ordered by name. Returns the same
     * list.
     */
    private ArrayList<CandidateFaceItem> sortFaceNum(ArrayList<CandidateFaceItem> inputList) {

        Collections.sort(inputList, new Comparator<CandidateFaceItem>() {

            @Override
            public int compare(CandidateFaceItem lhs, CandidateFaceItem rhs) {

                final int lhsNum = lhs.getNumOfFaces();
                final int rhsNum = rhs.getNumOfFaces();
                if (lhsNum > rhsNum) {
                    return -1;
                } else if (lhsNum < rhsNum) {
                    return 1;
                } else {
                    // the same face num, compare with name init.
                    return mFaceNameSorter.compareName(lhs, rhs);
                }
            }

        });
        return inputList;
    }

    /**
     * Sorts in place by FaceNameSorter only and returns the same list.
     */
    private ArrayList<CandidateFaceItem> sortContactsName(ArrayList<CandidateFaceItem> inputList) {
        Collections.sort(inputList, new Comparator<CandidateFaceItem>() {

            @Override
            public int compare(CandidateFaceItem lhs, CandidateFaceItem rhs) {

                return mFaceNameSorter.compareName(lhs, rhs);
            }

        });
        return inputList;
    }

    private void checkDbUpdateResult(int updateResult, RequestParameter request) {
        switch (updateResult) {
            // Failure means the database no longer matched the face, so the user is told and the
            // activity cancels.
            case DbUpdateResult.FAILURE:
                Utils.showLongToastMessage(EditNameActivity.this.getApplicationContext(),
                        R.string.face_strings_toast_short_info_media_db_changed_txt);

                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            case DbUpdateResult.SUCCESS:
                // Offer to use the face as contact photo if the selected contact has none
                if (request != null) {
                    if (request.getHowToInputName() == HowToInputName.CONTACT) {
                        // The cast holds because HowToInputName.CONTACT is set only by
                        // onItemClick, which builds a RequestParameterSelectCandidate.
                        RequestParameterSelectCandidate selectRequest = (RequestParameterSelectCandidate)request;
                        if (!ContactsAccessor.hasPhotoInContacts(this, selectRequest.getContactId())) {
                            int contactid = selectRequest.getContactId();

                            ContactPhotoDialogFragment.show(getFragmentManager(),
                                    new ContactPhotoCallbackHandler(mFaceInfoItem, contactid));
                            // callback of this handler(dialog) will start_activity by itself
                            break;
                        }
                    }
                }

                startSimilarFacesView(mFaceInfoItem);
                break;
            case DbUpdateResult.MEMORY_FULL_ERROR:
                // The watcher that onItemClick detached is added back; removing it first keeps it
                // from being attached twice.
                mEditNameText.removeTextChangedListener(mTextWatchHandler);
                mEditNameText.addTextChangedListener(mTextWatchHandler);
                // The list comes back only if it still has items, and the drag listener removed in
                // onItemClick is restored.
                if (mCandidateListView != null && mCandidateItemListAdapter.getCount() > 0) {
                    mCandidateListView.setEnabled(true);
                    mCandidateListView.setVisibility(View.VISIBLE);
                    mCandidateListView.setOnTouchListener(mListTouchListener);
                }
                break;
            default:
                break;
        }
    }

    private void unregisterObeserver(Context context) {
        if (mImagesContentObserver != null) {
            context.getContentResolver().unregisterContentObserver(mImagesContentObserver);
            mImagesContentObserver = null;
        }
    }

    /**
     * FaceDbUtils returns the thumbnail path for the cluster; the bitmap is then written to that
     * file. A null bitmap comes from a face that could not be decoded.
     */
    private void updateAndSaveClusterThumbnail(int clusterId, Bitmap originalBmp) {
        String thumbnailFilePath = FaceDbUtils.updateClusterThumbnail(getApplicationContext(), clusterId);
        FaceUtils.saveClusterThumbnail(originalBmp, thumbnailFilePath);
    }

    private void startSimilarFacesView(FaceInfoItem info) {
        int targetClusterId = FaceDbUtils.getClusterIdBySpecifiedFaceId(getContentResolver(), info.getFaceId());

        // If the face has no cluster yet, use the cluster of the selected candidate.
        if (targetClusterId <= 0 && mEditingNewClusterId != FaceConstants.INVALID_CLUSTER_ID) {
            targetClusterId = mEditingNewClusterId;
            mEditingNewClusterId = FaceConstants.INVALID_CLUSTER_ID;
        }

        // Not editing a cluster and the cluster still has unnamed faces: show similar faces.
        if (mEditingClusterId == FaceConstants.INVALID_CLUSTER_ID && targetClusterId > 0) {
            // Only clusters that still have unnamed faces open SimilarFacesActivity; its return is
            // handled in onActivityResult, which finishes this screen.
            if (FaceDbUtils.checkIfUnnamedFaceExist(getContentResolver(), targetClusterId)) {
                Intent similarIntent = new Intent(getApplicationContext(), SimilarFacesActivity.class);
                similarIntent.putExtra("clustering_id", targetClusterId);
                startActivityForResult(similarIntent, InternalIntent.SIMILAR_FACES_REQUEST_CODE);
                return;
            }
        }
        // Otherwise just finish.
        Intent intent = new Intent();
        // The id is sent as a long, matching the "_id" extra returned by onActivityResult.
        intent.putExtra("_id", (long)info.getFaceId());
        // Notify that editing face name is changed.
        if (mEditNameText != null) {
            intent.putExtra("face_name", mEditNameText.getText().toString());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private class Observer extends ContentObserver {

        public Observer() {
            // With a null Handler, onChange runs on the thread that delivers the notification, not
            // the UI thread, so the toast is posted with runOnUiThread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any change to external images leads to a check whether this face's image still has a
            // file path; a null path means it was removed.
            if (ImageDbUtils.getImageFilePath(getContentResolver(),
                    mFaceInfoItem.getImageId()) == null) {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Utils.showLongToastMessage(EditNameActivity.this.getApplicationContext(),
                                R.string.face_strings_toast_short_info_media_db_changed_txt);
                    }
                });

                // The image is gone, cancel editing
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }
    }

    private class ContactPhotoCallbackHandler implements DialogFragmentCallback {

        /**
         * Face and contact captured when the dialog is shown, so the callback uses them even if
         * fields change later.
         */
        private final FaceInfoItem mInfo;
        private final long mContactId;

        public ContactPhotoCallbackHandler(FaceInfoItem info, long id) {
            mInfo = info;
            mContactId = id;
        }

        @Override
        public void onPositiveClick() {
            ContactsAccessor.registerPhoto(EditNameActivity.this, mContactId, mFaceImage);
            processCommon();
        }

        @Override
        public void onNegativeClick() {
            processCommon();
        }

        @Override
        public void onCancel() {
            processCommon();
        }

        private void processCommon() {
            startSimilarFacesView(mInfo);
        }
    }

    /**
     * Handles the duplicate-name dialog: the positive answer and cancel keep the user editing,
     * while the negative answer writes the typed name anyway.
     */
    private class DuplicateNameDialogCallbackHandler implements DialogFragmentCallback {

        @Override
        public void onPositiveClick() {
            cancelProcess();
        }

        @Override
        public void onNegativeClick() {
            inputNameAddedManually();
        }

        @Override
        public void onCancel() {
            cancelProcess();
        }

        private void cancelProcess() {
            // The list is re-enabled, and shown only when it has items, so the user can pick
            // another name.
            mCandidateListView.setEnabled(true);
            if (mCandidateItemListAdapter.getCount() <= 0) {
                mCandidateListView.setVisibility(View.INVISIBLE);
            } else {
                mCandidateListView.setVisibility(View.VISIBLE);
            }
        }
    }
}
