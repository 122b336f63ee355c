/*
 * Lets the user view and edit the recipients of a shared online collection. Existing recipients
 * are read from the recipients provider in the background, contacts chosen in a picker are merged
 * in, and the Done button sends the difference to the server. Two structures hold the edit state:
 * mRecipientsItems is the ordered list shown by RecipientAdapter, and mResultMap maps each email
 * to its entry and State, keeping REMOVED entries that are no longer listed. Contacts load only
 * once the contacts permission is granted, and the counters set when loading ends are the baseline
 * hasChanges compares against. UpLoaderTask turns the map into delete and insert lists and returns
 * the new count to the hosting activity as its result.
 */
package com.sonyericsson.album.online.share;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sonyericsson.album.R;
import com.sonyericsson.album.dialogs.DialogHelper;
import com.sonyericsson.album.online.OnlineImageCache;
import com.sonyericsson.album.online.http.HttpMethod;
import com.sonyericsson.album.online.http.HttpOAuth2Request;
import com.sonyericsson.album.online.playmemories.login.TokenStore;
import com.sonyericsson.album.online.playmemories.provider.Recipients;
import com.sonyericsson.album.online.playmemories.provider.Users;
import com.sonyericsson.album.online.playmemories.servercommunication.RequestUriBuilder;
import com.sonyericsson.album.online.playmemories.servercommunication.operation.ModifyRecipientsOperation;
import com.sonyericsson.album.provider.Result;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.ContactsAccessor;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;
import com.sonyericsson.album.util.permission.PermissionsRequest;
import com.sonyericsson.album.util.permission.PermissionsRequestResult;
import com.sonyericsson.album.util.permission.RuntimePermissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Displays and edits the recipients of a collection based on collection id.
 */
public class RecipientsFragment extends Fragment implements OnClickListener, ContactListener {

    public static final String FRAGMENT_ID = RecipientsFragment.class.getSimpleName();

    public static final String EXTRA_COLLECTION_ONLINE_ID = "online_collection_id";

    public static final String EXTRA_COLLECTION_ID = "collection_id";

    /**
     * Key used both for the starting count in the arguments and for the final count in the result
     * intent sent back to the activity.
     */
    public static final String EXTRA_NBR_OF_RECIPIENTS = "nbr_of_recipients";

    /**
     * Result extra holding the display name, or the email, of the only recipient when the final
     * count is one.
     */
    public static final String EXTRA_RECIPIENT = "recipient";

    /**
     * Columns read by name in DataLoaderTask; the third is qualified through Users.withName in the
     * query but read back by its bare name user_online_id.
     */
    private static final String[] PROJECTION = new String[] {
            "email",
            "name",
            Users.withName("user_online_id"),
    };

    /**
     * Request code for the contact picker, matched again in onActivityResult whether the picker
     * was opened by loadContacts or by the share menu item.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;

    /**
     * Entries in display order backing RecipientAdapter; a deleted recipient leaves this list but
     * may stay in mResultMap.
     */
    private List<ContactResultData> mRecipientsItems;

    /**
     * Maps each email to its entry and State and is the input to UpLoaderTask; it is set to null
     * in onDestroyView, and other callbacks check for null to detect a destroyed view.
     */
    private HashMap<String, ContactResultData> mResultMap;

    private Button mCancelButton;

    private Button mDoneButton;

    private ListView mRecipientsList;

    private RecipientAdapter mAdapter;

    private DataLoaderTask mDataLoaderTask;

    private UpLoaderTask mUploaderTask;

    private GetContactData mGetContactData;

    private ProgressBar mProgress;

    private String mCollectionOnlineId;

    private long mCollectionId;

    /**
     * Recipient count passed in the arguments; zero skips loading and opens the contact picker
     * straight away.
     */
    private int mRecipientsCount;

    /**
     * Number of recipients found by DataLoaderTask; it is volatile because UpLoaderTask reads it
     * on its background thread.
     */
    private volatile int mRecipientsCountBefore = 0;

    /**
     * Count of loaded recipients still kept; it drops when one is deleted and rises when a removed
     * one is picked again.
     */
    private int mRecipientsCountAfter = 0;

    private ProgressDialog mProgressDialog;

    /**
     * Status of one email in mResultMap: ALREADY_ADDED entries exist on the server and are
     * unchanged, REMOVED ones are sent for deletion, NEWLY_ADDED ones are sent for insertion.
     */
    enum State {
        ALREADY_ADDED,
        REMOVED,
        NEWLY_ADDED
    }

    /**
     * One recipient row; the image URI is either a contacts thumbnail or an online avatar URL,
     * which RecipientAdapter tells apart by authority.
     */
    static class ContactResultData {
        Uri mContactImageUri;

        String mDisplayName;

        String mEmailAdress;

        State mState = State.ALREADY_ADDED;

        public ContactResultData(Uri contactImageUri, String displayName, String emailAdress,
                State state) {
            super();
            this.mContactImageUri = contactImageUri;
            this.mDisplayName = displayName;
            this.mEmailAdress = emailAdress;
            this.mState = state;
        }
    }

    /**
     * Packs the recipient count, online id and local collection id into the arguments, which
     * onAttach reads back.
     */
    public static RecipientsFragment newInstance(int recipients, String onlineId, long collectionId) {
        RecipientsFragment recipientsFragment = new RecipientsFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_NBR_OF_RECIPIENTS, recipients);
        args.putString(EXTRA_COLLECTION_ONLINE_ID, onlineId);
        args.putLong(EXTRA_COLLECTION_ID, collectionId);
        recipientsFragment.setArguments(args);
        return recipientsFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // Arguments are read here so the values are in place before onCreateView and loadContacts
        // use them.
        mRecipientsCount = getArguments().getInt(EXTRA_NBR_OF_RECIPIENTS, 0);
        mCollectionOnlineId = getArguments().getString(EXTRA_COLLECTION_ONLINE_ID);
        mCollectionId = getArguments().getLong(EXTRA_COLLECTION_ID, 0);
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recipients_fragment, container, false);
        // Both collections start empty so the adapter and the picker callbacks can work before
        // DataLoaderTask replaces them.
        mRecipientsItems = new LinkedList<ContactResultData>();
        mResultMap = new HashMap<String, ContactResultData>();
        mCancelButton = (Button) view.findViewById(R.id.cancel_button);
        mDoneButton = (Button) view.findViewById(R.id.done_button);
        mRecipientsList = (ListView) view.findViewById(R.id.recipients_list);

        mRecipientsList.setVisibility(View.VISIBLE);
        mRecipientsList.setFocusable(false);
        mRecipientsList.setFocusableInTouchMode(false);
        // Rows are not clickable; only each row's delete image reacts, through the adapter's
        // listener.
        mRecipientsList.setClickable(false);
        mAdapter = new RecipientAdapter(getActivity());
        mRecipientsList.setAdapter(mAdapter);

        mProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
        // The menu stays hidden until loading finishes or the picker opens, so the share item
        // cannot be used while recipients are still loading.
        setHasOptionsMenu(false);
        mCancelButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);
        // The cast expects the host to be an AppCompatActivity with a support action bar; the home
        // button it enables is handled in onOptionsItemSelected.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.album_sharing_with_txt);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity activity = getActivity();
        // If the permission is needed and a request is already running, nothing happens here and
        // loading waits for onRequestPermissionsResult; if it is needed and not yet requested, the
        // request starts; contacts load now only when no permission is needed.
        PermissionsRequest request = AlbumRuntimePermissions.getRequest(AlbumRuntimePermissions.REQUEST_SHARE_ACCESS_CONTACTS);
        boolean permissionRequired = AlbumPermissions.isRequestRequired(activity, request);
        boolean requesting = RuntimePermissions.isRequesting(activity, request);
        if (permissionRequired && !requesting) {
            AlbumPermissions.requestPermissions(this, request);
        }
        if (!permissionRequired) {
            loadContacts();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        Activity activity = getActivity();
        // A denied contacts request shows the post-rationale dialog and leaves the list unloaded,
        // while a granted one loads contacts as onViewCreated would have; other request codes go
        // to the superclass, and each result is passed to sendEvent.
        AlbumPermissions.onRequestPermissionsResult(activity, permissions);
        PermissionsRequestResult result =
                new PermissionsRequestResult(requestCode, permissions, grantResults);
        switch (result.getRequestCode()) {
            case AlbumRuntimePermissions.REQUEST_SHARE_ACCESS_CONTACTS:
                if (result.hasDeniedPermissions()) {
                    RuntimePermissions.showPostRationaleDialog(activity, result);
                } else {
                    loadContacts();
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        AlbumPermissions.sendEvent(activity, result);
    }

    private void loadContacts() {
        // With existing recipients the list is read in the background behind the progress bar;
        // with none there is nothing to show, so the picker opens at once and the menu is enabled.
        if (mRecipientsCount > 0) {
            mProgress.setVisibility(View.VISIBLE);
            mDataLoaderTask = new DataLoaderTask();
            // The loader gets the application context and the collection id boxed as a Long;
            // doInBackground turns the id into a string for the URI path.
            mDataLoaderTask.execute(getActivity().getApplicationContext(),
                    Long.valueOf(mCollectionId));
        } else {
            launchContactPicker();
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.options_menu, menu);
        // Only the share item of the shared menu is made visible; selecting it reopens the contact
        // picker.
        menu.findItem(R.id.option_share_to).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                showDisregardDialog();
                break;
            case R.id.option_share_to:
                // The picker is not started while the activity is finishing.
                if (!getActivity().isFinishing()) {
                    launchContactPicker();
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Back is handled only when the progress bar is not visible; while DataLoaderTask shows it,
     * the press does nothing here.
     */
    void onBackPressed() {
        if (mProgress != null && mProgress.getVisibility() != View.VISIBLE) {
            showDisregardDialog();
        }
    }

    private void showDisregardDialog() {
        // Unsaved edits get a confirm dialog whose positive choice finishes the activity; with no
        // edits the activity finishes directly.
        if (hasChanges()) {
            DialogHelper.showDisregardDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    getActivity().finish();
                }
            });
        } else {
            getActivity().finish();
        }
    }

    private boolean hasChanges() {
        // Picking adds map entries and deleting a loaded recipient lowers the after count, so
        // either edit shows up. Example: 3 loaded gives before 3, after 3, size 3; picking one new
        // email makes size 4, and 4 - 3 = 1 gives true; deleting a loaded one keeps size 3 but
        // after becomes 2, also true; picking a new email and deleting it again returns to size 3
        // and after 3, so false.
        int modifiedResult = mResultMap.size() - mRecipientsCountBefore;
        return modifiedResult > 0 || mRecipientsCountAfter != mRecipientsCountBefore;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Loader 0 is destroyed, then the progress dialog is dismissed and each running task is
        // cancelled before the list and buttons drop their listeners.
        getLoaderManager().destroyLoader(0);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mGetContactData != null) {
            mGetContactData.cancel(true);
        }
        if (mDataLoaderTask != null) {
            mDataLoaderTask.cancel(true);
            mDataLoaderTask = null;
        }
        if (mUploaderTask != null) {
            mUploaderTask.cancel(true);
            mUploaderTask = null;
        }
        mRecipientsList.setOnItemClickListener(null);
        mRecipientsList.setAdapter(null);
        mAdapter.destroyCache();
        mCancelButton.setOnClickListener(null);
        mDoneButton.setOnClickListener(null);
        // Clearing the map marks the view as gone; onGetContactDataCompleted and onActivityResult
        // check for null.
        mResultMap = null;
    }

    private void launchContactPicker() {
        // The picker intent comes from IntentHelper, and its result arrives in onActivityResult
        // under CONTACT_PICKER_RESULT.
        startActivityForResult(IntentHelper.createPickIntent(getActivity()
                .getApplicationContext()), CONTACT_PICKER_RESULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean hasResult = resultCode == Activity.RESULT_OK && data != null;
        Activity activity = getActivity();

        if (hasResult) {
            switch (requestCode) {
                case CONTACT_PICKER_RESULT:
                    // A result with extras is read as a list of email URIs under email_uris;
                    // without extras the single data URI is wrapped in a one-item list.
                    // GetContactData resolves either list and reports back through
                    // onGetContactDataCompleted.
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        mGetContactData = new GetContactData(activity, this);
                        mGetContactData.execute(data
                                .<Uri> getParcelableArrayListExtra("email_uris"));
                    } else {
                        Uri result = data.getData();
                        if (result != null) {
                            mGetContactData = new GetContactData(activity, this);
                            List<Uri> list = new ArrayList<Uri>();
                            list.add(result);
                            mGetContactData.execute(list);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (mResultMap != null) {
            if (mRecipientsCount == 0 && mResultMap.size() == 0) {
                activity.finish();
            }
        } else {
            activity.finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mDoneButton) {
            // Pressing Done while an upload task is held cancels it instead of starting another.
            if (mUploaderTask != null) {
                mUploaderTask.cancel(true);
            } else if (Utils.hasNetworkConnectivity(getActivity())) {
                if (hasChanges()) {
                    mProgressDialog = prepareProgressDialog();
                    mProgressDialog.show();
                    mUploaderTask = new UpLoaderTask();
                    // The map, application context, online id and local id are passed in this
                    // order, matching the casts in UpLoaderTask.doInBackground.
                    mUploaderTask
                            .execute(mResultMap, getActivity().getApplicationContext(),
                                    mCollectionOnlineId, mCollectionId);
                } else {
                    getActivity().finish();
                }
            } else {
                Toast.makeText(
                        getActivity(), R.string.album_online_update_no_network_toast_txt,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (v == mCancelButton) {
            getActivity().finish();
        }
    }

    /**
     * Reads the existing recipients of the collection off the main thread and returns them both as
     * the display list and as the email map.
     */
    private class DataLoaderTask
            extends
            AsyncTaskWrapper<Object, Void, Pair<LinkedList<ContactResultData>, HashMap<String, ContactResultData>>> {

        @Override
        protected Pair<LinkedList<ContactResultData>, HashMap<String, ContactResultData>>
                doInBackground(Object... args) {
            // Arguments arrive as Objects: the context first, then the collection id, which
            // becomes the path segment appended to the recipients URI.
            Context context = (Context) args[0];
            String collectionId = String.valueOf(args[1]);
            Cursor cursor = QueryWrapper
                    .query(context.getContentResolver(), Uri.withAppendedPath(
                            Recipients.CONTENT_URI_RECIPIENTS_FOR_COLLECTION,
                            collectionId),
                            PROJECTION);
            LinkedList<ContactResultData> recipients = new LinkedList<ContactResultData>();
            HashMap<String, ContactResultData> resultMap = new HashMap<String, ContactResultData>();
            if (cursor != null) {
                int idxEmail = cursor.getColumnIndex("email");
                int idxName = cursor.getColumnIndex("name");
                int idxOnlineId = cursor.getColumnIndex("user_online_id");
                try {
                    while (cursor.moveToNext()) {
                        String email = cursor.getString(idxEmail);
                        String name = cursor.getString(idxName);
                        String userOnlineId = cursor.getString(idxOnlineId);
                        Uri thumbUri;
                        // Users with an online id get their avatar URL from RequestUriBuilder; the
                        // rest fall back to a contacts thumbnail looked up by email, which may be
                        // null.
                        if (!TextUtils.isEmpty(userOnlineId)) {
                            thumbUri = Uri.parse(new RequestUriBuilder(context)
                                    .userAvatar(userOnlineId).build());
                        } else {
                            thumbUri = getContactsThumb(context, email);
                        }
                        ContactResultData item = new ContactResultData(thumbUri, name,
                                email, State.ALREADY_ADDED);
                        recipients.add(item);
                        // Entries are keyed by email, so if two rows share an email the map keeps
                        // the later one while the list shows both.
                        resultMap.put(email, item);
                    }
                } finally {
                    // The cursor is closed even if reading a row throws.
                    cursor.close();
                }
            }
            return Pair.create(recipients, resultMap);
        }

        /**
         * Returns the thumbnail URI from the first contacts email row whose address equals the
         * given email, or null when nothing matches or the match has no photo.
         */
        private Uri getContactsThumb(Context context, String email) {
            Uri uri = null;
            String profilePicture = null;
            Cursor cursor = null;
            try {
                cursor = ContactsAccessor.getContactsData(context,
                        new String[] {
                                ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI
                        },
                        ContactsContract.CommonDataKinds.Email.DATA + "=?", new String[] {
                                email
                        },
                        null);
                if (cursor != null && cursor.moveToFirst()) {
                    profilePicture = cursor
                            .getString(cursor
                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return profilePicture != null ? Uri.parse(profilePicture)
                    : uri;
        }

        @Override
        protected void onPostExecute(
                Pair<LinkedList<ContactResultData>, HashMap<String, ContactResultData>> result) {
            // Loading is done: the menu becomes available, the progress bar hides, and the task's
            // collections replace the empty ones the adapter was reading.
            setHasOptionsMenu(true);
            mProgress.setVisibility(View.GONE);
            mRecipientsItems = result.first;
            mResultMap = result.second;

            mAdapter.notifyDataSetChanged();
            // Both counts start at the loaded size; hasChanges measures edits against this
            // baseline and UpLoaderTask passes it to the server operation.
            mRecipientsCountBefore = mRecipientsItems.size();
            mRecipientsCountAfter = mRecipientsCountBefore;
        }
    }

    @Override
    public void onGetContactDataCompleted(List<ContactResultData> result) {
        // mResultMap is null once the view is destroyed, so results that arrive late are dropped.
        if (result == null || mResultMap == null) {
            return;
        }
        // Each picked contact is merged by email: an unknown email becomes NEWLY_ADDED and is
        // appended, and an email marked REMOVED is restored as ALREADY_ADDED with the after count
        // raised, so the deletion cancels out. Emails already listed are skipped, so picking the
        // same contact twice adds one row.
        for (int i = 0, size = result.size(); i < size; i++) {
            ContactResultData item = result.get(i);
            String email = item.mEmailAdress;
            ContactResultData currentResultData = mResultMap.get(email);
            if (currentResultData == null) {
                item.mState = State.NEWLY_ADDED;
                mResultMap.put(email, item);
                mRecipientsItems.add(item);
            } else if (currentResultData.mState == State.REMOVED) {
                item.mState = State.ALREADY_ADDED;
                mResultMap.put(email, item);
                mRecipientsItems.add(item);
                mRecipientsCountAfter++;
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter over mRecipientsItems; it reads the fragment's fields directly, so it shows
     * whichever list the fragment holds after DataLoaderTask swaps it in.
     */
    private class RecipientAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        private final OnlineImageCache mOnlineImageCache;

        private final OnClickListener mOnViewClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The clicked view is the delete image, so its parent is the row, whose list
                // position picks the entry to remove.
                int position = mRecipientsList.getPositionForView((View)v.getParent());
                ContactResultData item = (ContactResultData) getItem(position);
                if (item != null) {
                    String email = item.mEmailAdress;
                    ContactResultData currentResultData = mResultMap.get(email);
                    // The row always leaves the list; what happens in the map depends on the
                    // stored state.
                    mRecipientsItems.remove(position);
                    notifyDataSetChanged();
                    if (currentResultData != null) {
                        // A contact picked in this session is simply forgotten, while a loaded
                        // recipient stays in the map as REMOVED so UpLoaderTask sends its
                        // deletion, and the after count drops by one.
                        if (currentResultData.mState == State.NEWLY_ADDED) {
                            mResultMap.remove(item.mEmailAdress);
                        } else if (currentResultData.mState == State.ALREADY_ADDED) {
                            item.mState = State.REMOVED;
                            mResultMap.put(item.mEmailAdress, item);
                            mRecipientsCountAfter--;
                        }
                    }
                }
            }
        };

        public RecipientAdapter(Context context) {
            super();
            mInflater = LayoutInflater.from(context);
            mOnlineImageCache = new OnlineImageCache(context.getApplicationContext());
        }

        @Override
        public int getCount() {
            return mRecipientsItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mRecipientsItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * No row is enabled, so list item clicks are ignored and deletion goes only through the
         * delete image.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder viewHolder = null;
            if (convertView != null) {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            } else {
                view = mInflater.inflate(R.layout.recipient_list_item, null);

                viewHolder = new ViewHolder((ImageView) view.findViewById(R.id.recipient_image),
                        (TextView) view.findViewById(R.id.recipient_name),
                        (TextView) view.findViewById(R.id.recipient_email),
                        (ImageView) view.findViewById(R.id.delete_image));
                view.setTag(viewHolder);
            }
            ContactResultData item = (ContactResultData) getItem(position);

            Uri imagePath = item.mContactImageUri;

            // Images from the contacts provider authority are set directly; any other non-empty
            // URI is treated as an online avatar and fetched through the image cache with the
            // stored OAuth2 token; a null or empty URI shows the default contact picture.
            if (imagePath != null && !TextUtils.isEmpty(imagePath.toString())) {
                String authority = imagePath.getAuthority();
                if ("com.android.contacts".equals(authority)) {
                    viewHolder.mRecipientImage.setImageURI(item.mContactImageUri);
                } else {
                    HttpOAuth2Request request = new HttpOAuth2Request(HttpMethod.GET,
                            imagePath.toString());
                    request.setAuthorizationHeaderToken(TokenStore.INSTANCE.getTokenHeaderValue(
                            getActivity().getApplicationContext()));
                    mOnlineImageCache.download(viewHolder.mRecipientImage, request);
                }
            } else {
                viewHolder.mRecipientImage.setImageResource(R.drawable.fbi_contact_photo_default);
            }

            viewHolder.mEmail.setText(item.mEmailAdress);

            // Contacts without a name show their email as the title as well.
            if (item.mDisplayName == null || item.mDisplayName.isEmpty()) {
                viewHolder.mTitle.setText(item.mEmailAdress);
            } else {
                viewHolder.mTitle.setText(item.mDisplayName);
            }

            // The one shared listener is set on every bound row, including recycled ones.
            viewHolder.mDeleteImage.setOnClickListener(mOnViewClickListener);
            return view;
        }

        /**
         * Called from onDestroyView to release the image cache.
         */
        private void destroyCache() {
            mOnlineImageCache.destroy();
        }
    }

    /**
     * Holds the row's child views in its tag so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView mRecipientImage;

        TextView mTitle;

        TextView mEmail;

        ImageView mDeleteImage;

        public ViewHolder(ImageView recipientImage, TextView titleText, TextView emailText,
                ImageView deleteImage) {
            super();
            this.mRecipientImage = recipientImage;
            this.mTitle = titleText;
            this.mEmail = emailText;
            this.mDeleteImage = deleteImage;
        }
    }

    /**
     * Sends the edits: REMOVED emails form the delete list and NEWLY_ADDED emails the insert list,
     * while ALREADY_ADDED entries are left out.
     */
    private class UpLoaderTask extends AsyncTaskWrapper<Object, Void, Result> {

        @SuppressWarnings("unchecked")
        @Override
        protected Result doInBackground(Object... params) {
            HashMap<String, ContactResultData> resultMap = (HashMap<String, ContactResultData>) params[0];
            Context context = (Context) params[1];
            String collectionOnlineId = (String) params[2];
            long collectionId = (Long) params[3];
            List<String> deleteRecipientsList = new ArrayList<String>();
            List<String> insertRecipientsList = new ArrayList<String>();
            for (Map.Entry<String, ContactResultData> entry : resultMap.entrySet()) {
                if (isCancelled()) {
                    break;
                }
                String email = entry.getKey();
                State state = entry.getValue().mState;
                if (state == State.REMOVED) {
                    deleteRecipientsList.add(email);
                } else if (state == State.NEWLY_ADDED) {
                    insertRecipientsList.add(email);
                }
            }
            // The operation gets both lists plus the count loaded earlier; compose() runs on this
            // background thread and its Result goes to onPostExecute.
            ModifyRecipientsOperation operation = new ModifyRecipientsOperation(context,
                    collectionId,
                    collectionOnlineId,
                    deleteRecipientsList,
                    insertRecipientsList,
                    mRecipientsCountBefore);
            return operation.compose();
        }

        @Override
        protected void onPostExecute(Result result) {
            mProgress.setVisibility(View.GONE);
            // On success the result intent carries the new count and, when it is exactly one, the
            // first listed entry's display name, or its email if the name is empty; on failure a
            // toast is shown. The activity finishes in both cases.
            int nbrOfRecipients = result.getCount();
            if (result.isOk()) {
                Bundle b = new Bundle();
                if (nbrOfRecipients == 1) {
                    String displayName = mRecipientsItems.get(0).mDisplayName;
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = mRecipientsItems.get(0).mEmailAdress;
                    }
                    b.putString(EXTRA_RECIPIENT, displayName);
                }
                b.putInt(EXTRA_NBR_OF_RECIPIENTS, nbrOfRecipients);
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(b));
            } else {
                showErrorToast();
            }
            getActivity().finish();
        }
    }

    private void showErrorToast() {
        Toast.makeText(getActivity(), R.string.album_toast_playmemories_share_failed_txt,
                Toast.LENGTH_SHORT).show();
    }

    private ProgressDialog prepareProgressDialog() {
        // Spinner that the user cannot cancel, shown while UpLoaderTask runs and dismissed in
        // onDestroyView.
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getText(R.string.album_toast_album_changes_saved_txt));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }

}
