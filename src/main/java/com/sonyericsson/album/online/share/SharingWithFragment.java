/*
 * Lets the user edit the contacts an album is shared with and commits the edits on Done. For an
 * already shared album, DataLoaderTask loads the current subscribers as ALREADY_ADDED entries;
 * otherwise the contact picker opens at once. Picked contacts arrive through
 * onGetContactDataCompleted, and the row delete icon removes contacts. Both update
 * mSharingWithItems (the rows shown), mResultMap (what will be sent) and the counters that
 * hasChanges reads. UpLoaderTask turns NEWLY_ADDED and REMOVED entries into one remote insert and
 * one remote delete, mirrors them locally and returns the new count as the activity result.
 */
package com.sonyericsson.album.online.share;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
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
import com.sonyericsson.album.online.SocialEngineUriBuilder;
import com.sonyericsson.album.online.provider.Subscribers;
import com.sonyericsson.album.online.share.RecipientsFragment.ContactResultData;
import com.sonyericsson.album.online.share.RecipientsFragment.State;
import com.sonyericsson.album.util.Utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Displays a list of contacts that the specified album is shared with. Also allows adding
 * and removing contacts from the list.
 */
public class SharingWithFragment extends Fragment implements View.OnClickListener, ContactListener {
    /**
     * Used as an intent extra, as a fragment argument and as a result extra written on a
     * successful upload.
     */
    public static final String EXTRA_IS_ALBUM_SHARED = "is_album_shared";

    /**
     * Result extra, set only when exactly one subscriber remains after the upload.
     */
    public static final String EXTRA_SUBSCRIBER = "subscriber";

    /**
     * Result extra that holds the subscriber count computed after the upload.
     */
    public static final String EXTRA_NBR_OF_SUBSCRIBERS = "nbr_of_subscribers";

    public static final String EXTRA_ALBUM_ONLINE_ID = "online_album_id";

    public static final String EXTRA_ALBUM_ID = "album_id";

    /**
     * The picker is asked for the email directory MIME type and must return an "email_uris" list
     * extra.
     */
    private static final String ACTION_PICK = "com.sonyericsson.android.socialphonebook.PICK";

    private static final int CONTACT_PICKER_RESULT = 1001;

    /**
     * The column indexes must follow the order of PROJECTION.
     */
    private static final int COLUMN_ONLINE_ID = 0;

    private static final int COLUMN_NAME = 1;

    private static final int COLUMN_THUMB = 2;

    private static final String[] PROJECTION = {
            "online_id",
            "name",
            "thumb"
    };

    /**
     * Returned by insert and delete when the remote call changed nothing or failed.
     */
    private static final int OPERATION_FAILED = -1;

    private static final int OPERATION_NO_CHANGE = 0;

    /**
     * Tag under which the activity installs this fragment.
     */
    public static final String FRAGMENT_ID = SharingWithFragment.class.getSimpleName();

    private SharedWithAdapter mAdapter;

    /**
     * Rows shown, in display order. This can be shorter than mResultMap, because REMOVED entries
     * stay in the map but leave the list.
     */
    private List<ContactResultData> mSharingWithItems;

    private Button mCancelButton;

    private Button mDoneButton;

    /**
     * Subscriber count as loaded from the provider. mSharesCountAfter starts equal to it and moves
     * by one per removal or re-add of an existing subscriber; newly added contacts are counted
     * only through mResultMap.
     */
    private int mSharesCountBefore = 0;

    private int mSharesCountAfter = 0;

    private boolean mIsAlbumshared = false;

    private ListView mSharingWithList;

    private ProgressBar mProgress;

    /**
     * The running tasks are held so that onDestroyView can cancel them.
     */
    private DataLoaderTask mDataLoaderTask;

    private GetContactData mGetContactData;

    private String mAlbumOnlineId;

    private long mAlbumId;

    private ProgressDialog mProgressDialog;

    private UpLoaderTask mUploaderTask;

    /**
     * Keyed by email or online id. Each value's mState decides what UpLoaderTask sends:
     * NEWLY_ADDED is inserted, REMOVED is deleted and ALREADY_ADDED is left alone. The map is set
     * to null in onDestroyView.
     */
    private HashMap<String, ContactResultData> mResultMap;

    /**
     * The values go into the arguments, so onAttach can read them again when the fragment is
     * recreated.
     */
    public static SharingWithFragment newInstance(boolean isShared, String albumOnlineId, long albumId) {
        SharingWithFragment fragment = new SharingWithFragment();
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_ALBUM_SHARED, isShared);
        args.putString(EXTRA_ALBUM_ONLINE_ID, albumOnlineId);
        args.putLong(EXTRA_ALBUM_ID, albumId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        // The arguments are read before super.onAttach, so the fields are set before any later
        // lifecycle callback.
        mIsAlbumshared = getArguments().getBoolean(EXTRA_IS_ALBUM_SHARED, false);
        mAlbumOnlineId = getArguments().getString(EXTRA_ALBUM_ONLINE_ID);
        mAlbumId = getArguments().getLong(EXTRA_ALBUM_ID, 0);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sharing_with_fragment, container, false);
        // Both collections start empty on each view creation. DataLoaderTask replaces both of them
        // when it finishes.
        mSharingWithItems = new LinkedList<ContactResultData>();
        mResultMap = new HashMap<String, ContactResultData>();
        // If album is not shared let the user choose contacts to add, otherwise show albums sharing contacts
        if (!mIsAlbumshared) {
            // The picker reports back through onActivityResult. Cancelling it on an unshared album
            // with no edits finishes the activity.
            launchContactPicker();
        }
        mCancelButton = (Button) view.findViewById(R.id.cancel_button);
        mDoneButton = (Button) view.findViewById(R.id.done_button);

        mSharingWithList = (ListView) view.findViewById(R.id.sharing_with_list);
        mSharingWithList.setVisibility(View.VISIBLE);
        mSharingWithList.setFocusable(false);
        mSharingWithList.setFocusableInTouchMode(false);
        // Rows take no clicks or focus; only each row's delete icon reacts.
        mSharingWithList.setClickable(false);

        mAdapter = new SharedWithAdapter(getActivity());
        mSharingWithList.setAdapter(mAdapter);

        mProgress = (ProgressBar) view.findViewById(R.id.loading_progress);
        // The spinner stays visible while subscribers load, and onBackPressed ignores back during
        // that time.
        if (mIsAlbumshared) {
            mProgress.setVisibility(View.VISIBLE);
            mDataLoaderTask = new DataLoaderTask();
            mDataLoaderTask.execute(getActivity().getContentResolver(), mAlbumId);
        } else {
            // For a shared album the options menu is turned on only in
            // DataLoaderTask.onPostExecute, after the lists are in place.
            setHasOptionsMenu(true);
        }

        mCancelButton.setOnClickListener(this);
        mDoneButton.setOnClickListener(this);

        // This cast assumes the host is an AppCompatActivity with a support action bar.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.album_sharing_with_txt);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.options_menu, menu);
        menu.findItem(R.id.option_share_to).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves like back: it asks to discard only when there are edits.
                showDisregardDialog();
                ok = true;
                break;
            case R.id.option_share_to:
                // This prevents launching the picker while the activity is already finishing.
                if (!getActivity().isFinishing()) {
                    launchContactPicker();
                }
                ok = true;
                break;
            default:
                ok = super.onOptionsItemSelected(item);
                break;
        }
        return ok;
    }

    void onBackPressed() {
        // The check is skipped before the view exists, and back is ignored while the progress bar
        // is showing.
        if (mProgress != null) {
            if (mProgress.getVisibility() != View.VISIBLE) {
                showDisregardDialog();
            }
        }
    }

    private void showDisregardDialog() {
        if (hasChanges()) {
            // The activity finishes only from the dialog's click callback. Otherwise the user
            // stays on the screen with the edits.
            DialogHelper.showDisregardDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getActivity().finish();
                }
            });
        } else {
            getActivity().finish();
        }
    }

    /**
     * Additions grow mResultMap past the loaded count (removed entries are kept, so the size
     * never drops below it); removals and re-adds move mSharesCountAfter. Example: 3 loaded, 1
     * removed and 1 new gives size 4, so 4 - 3 = 1 > 0.
     */
    private boolean hasChanges() {
        int modifiedResult = mResultMap.size() - mSharesCountBefore;
        return modifiedResult > 0 || mSharesCountAfter != mSharesCountBefore;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getLoaderManager().destroyLoader(0);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // Cancelled tasks do not run onPostExecute, so no callback touches the torn-down views.
        // The late contact result is instead dropped by the null map check in
        // onGetContactDataCompleted.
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
        mSharingWithList.setOnItemClickListener(null);
        mSharingWithList.setAdapter(null);
        mAdapter.destroyCache();
        mCancelButton.setOnClickListener(null);
        mDoneButton.setOnClickListener(null);

        // A null map makes onGetContactDataCompleted ignore results that arrive after teardown.
        mResultMap = null;
    }

    private void launchContactPicker() {
        Intent pickIntent = new Intent(ACTION_PICK);
        pickIntent.setType("vnd.android.cursor.dir/email_v2");
        startActivityForResult(pickIntent, CONTACT_PICKER_RESULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, or an OK result without data, is treated as a cancelled
        // picker.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                case CONTACT_PICKER_RESULT:
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        mGetContactData = new GetContactData(getActivity(), this);
                        // The picked email URIs go to GetContactData with this fragment as its
                        // listener, so the resolved contacts return through
                        // onGetContactDataCompleted.
                        mGetContactData.execute(data.getParcelableArrayListExtra("email_uris"));
                    }
                    break;
                default:
                    break;
            }
        } else {
            // This is the same test as hasChanges. Example: a new unshared album, the user backs
            // out of the first picker, and the map is empty. Then 0 - 0 = 0 and after == before,
            // so the activity finishes instead of showing an empty list.
            int modifiedResult = mResultMap.size() - mSharesCountBefore;
            if (!mIsAlbumshared && (modifiedResult <= 0 && mSharesCountAfter == mSharesCountBefore)) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mDoneButton) {
            // A second tap on Done while the upload runs cancels it instead of starting another
            // one.
            if (mUploaderTask != null) {
                mUploaderTask.cancel(true);
            } else {
                // Connectivity is checked first, so with no network even an unchanged Done shows
                // the toast instead of finishing.
                if (Utils.hasNetworkConnectivity(getActivity())) {
                    if (hasChanges()) {
                        mProgressDialog = prepareProgressDialog();
                        mProgressDialog.show();
                        mUploaderTask = new UpLoaderTask();
                        mUploaderTask.execute(mResultMap, getActivity().getContentResolver(), mAlbumOnlineId,
                                mAlbumId);
                    } else {
                        // With nothing to send, Done just closes without any provider call.
                        getActivity().finish();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.album_online_update_no_network_toast_txt,
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else if (v == mCancelButton) {
            getActivity().finish();
        }
    }

    /**
     * Reads mSharingWithItems directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private class SharedWithAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private OnlineImageCache mOnlineImageCache;

        public SharedWithAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mOnlineImageCache = new OnlineImageCache(context);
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
        public int getCount() {
            return mSharingWithItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mSharingWithItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids shift when a row is removed.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Disabling every row keeps the list from selecting or highlighting rows.
            return false;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            if (convertView != null) {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            } else {
                view = mInflater.inflate(R.layout.sharing_with_list_item, null);
                holder = new ViewHolder(
                        (ImageView) view.findViewById(R.id.sharing_with_image),
                        (TextView) view.findViewById(R.id.sharing_with_name),
                        (TextView) view.findViewById(R.id.sharing_with_email),
                        (ImageView) view.findViewById(R.id.delete_image));
                view.setTag(holder);
            }

            ContactResultData item = (ContactResultData) getItem(position);
            // The image is cleared first so that a recycled row does not keep the previous
            // contact's picture. http and https images load through the cache, content URIs load
            // directly, and any other scheme stays blank.
            holder.mSharingWithImage.setImageDrawable(null);
            if (item.mContactImageUri != null) {
                String scheme = item.mContactImageUri.getScheme();
                if ("http".equals(scheme) || "https".equals(scheme)) {
                    mOnlineImageCache.download(holder.mSharingWithImage, item.mContactImageUri.toString());
                } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                    holder.mSharingWithImage.setImageURI(item.mContactImageUri);
                }
            }
            holder.mEmail.setText(item.mEmailAdress);
            // The email address is used as the title when there is no display name.
            if (item.mDisplayName == null || item.mDisplayName.isEmpty()) {
                holder.mTitle.setText(item.mEmailAdress);
            } else {
                holder.mTitle.setText(item.mDisplayName);
            }

            // One listener is shared by all rows; it finds the row's position at click time.
            holder.mDeleteImage.setOnClickListener(mOnViewClickListener);

            return view;
        }

        private View.OnClickListener mOnViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete icon's direct parent must be the row view, or the position lookup
                // fails.
                int position = mSharingWithList
                        .getPositionForView((View) v.getParent());
                ContactResultData item = (ContactResultData) getItem(position);
                if (item != null) {
                    String email = item.mEmailAdress;
                    ContactResultData resultData = mResultMap.get(email);
                    // The row is removed from the display list before mResultMap is updated,
                    // using the state that was looked up beforehand.
                    mSharingWithItems.remove(position);
                    SharedWithAdapter.this.notifyDataSetChanged();
                    // A NEWLY_ADDED contact is simply dropped from the map, so nothing is sent for
                    // it. An ALREADY_ADDED one becomes REMOVED and stays in the map so the upload
                    // deletes it. Example: removing one of 3 loaded contacts gives
                    // mSharesCountAfter = 2.
                    if (resultData != null) {
                        if (resultData.mState == State.NEWLY_ADDED) {
                            mResultMap.remove(item.mEmailAdress);
                        } else if (resultData.mState == State.ALREADY_ADDED) {
                            item.mState = State.REMOVED;
                            mResultMap.put(item.mEmailAdress, item);
                            mSharesCountAfter--;
                        }
                    }
                }
            }
        };

        private void destroyCache() {
            // Called from onDestroyView to release the image cache.
            mOnlineImageCache.destroy();
        }

    }

    @Override
    public void onGetContactDataCompleted(List<ContactResultData> list) {
        // The map is null after onDestroyView, so results that arrive late are discarded.
        if (list == null || mResultMap == null) {
            return;
        }

        int size = list.size();
        for (int i = 0; i < size; i++) {
            ContactResultData item = list.get(i);
            String email = item.mEmailAdress;
            // Example: the map holds a as ALREADY_ADDED and b as REMOVED, and the user picks a, b
            // and c. a is ignored, b returns as ALREADY_ADDED with the count going up by one, and
            // c is added as NEWLY_ADDED. A second c in the same list is then ignored too.
            ContactResultData resultData = mResultMap.get(email);
            if (resultData == null) {
                item.mState = State.NEWLY_ADDED;
                mResultMap.put(email, item);
                mSharingWithItems.add(item);
            } else {
                // A contact already present and not REMOVED is a duplicate, and it is skipped.
                if (resultData.mState == State.REMOVED) {
                    item.mState = State.ALREADY_ADDED;
                    mResultMap.put(email, item);
                    mSharingWithItems.add(item);
                    mSharesCountAfter++;
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private static class ViewHolder {

        ImageView mSharingWithImage;

        TextView mTitle;

        TextView mEmail;

        ImageView mDeleteImage;

        public ViewHolder(ImageView sharingWithImage, TextView titleText,
                TextView emailText, ImageView deleteImage) {
            mSharingWithImage = sharingWithImage;
            mTitle = titleText;
            mEmail = emailText;
            mDeleteImage = deleteImage;
        }
    }

    /**
     * Sends every new id in one comma-separated "_id" value to the remote URI, then writes one
     * local subscriber row per id. Returns the number of ids, or -1 if the remote insert returned
     * null. Every id must be a key in resultMap.
     */
    private int insert(Uri baseUri, ContentResolver contentResolver, String insertParams, long albumId,
            HashMap<String, ContactResultData> resultMap) {
        ContentValues insertValues = new ContentValues();
        insertValues.put("_id", insertParams);
        boolean success = contentResolver.insert(baseUri, insertValues) != null;
        int length = -1;
        if (success) {
            // Example: "x,y" writes two local rows and returns 2. The count is of the ids sent,
            // not of confirmed local inserts.
            String onlineIdArray[] = insertParams.split(",");
            length = onlineIdArray.length;

            for (int i = 0; i < length; i++) {
                ContentValues subscriberValues = new ContentValues();
                String onlineId = onlineIdArray[i];
                subscriberValues.put("online_id", onlineId);
                subscriberValues.put("ref_album", albumId);
                subscriberValues.put("sync_time", 0);
                // Looks up each id in resultMap to copy the contact's image URI as the local
                // thumbnail.
                Uri contactImageUri = resultMap.get(onlineId).mContactImageUri;
                if (contactImageUri != null) {
                    subscriberValues.put("thumb", contactImageUri.toString());
                }
                contentResolver.insert(Subscribers.URI_SUBSCRIBER_SUPPRESS_NOTIFY, subscriberValues);
            }
        }
        return length;
    }

    private void showErrorToast() {
        Toast.makeText(getActivity(), R.string.album_toast_playmemories_share_failed_txt,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs only for an already shared album. Its result replaces both mSharingWithItems and
     * mResultMap.
     */
    private class DataLoaderTask extends
            AsyncTask<Object, Void, Pair<LinkedList<ContactResultData>, HashMap<String, ContactResultData>>> {

        @Override
        protected Pair<LinkedList<ContactResultData>, HashMap<String, ContactResultData>> doInBackground(
                Object... args) {
            ContentResolver contentResolver = (ContentResolver) args[0];
            // The arguments must come in the order the execute call uses: the resolver, then the
            // local album id.
            long albumId = (long) args[1];
            Cursor cursor = contentResolver.query(Subscribers.URI, PROJECTION,
                    "ref_album=" + albumId, null, null);
            LinkedList<ContactResultData> subscribers = new LinkedList<ContactResultData>();
            HashMap<String, ContactResultData> resultMap = new HashMap<String, ContactResultData>();
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // The online_id value serves as the map key and as the email shown. Picked
                        // contacts are matched against this same key.
                        String email = cursor.getString(COLUMN_ONLINE_ID);
                        String thumbLink = cursor.getString(COLUMN_THUMB);
                        Uri thumbUri = null;
                        if (thumbLink != null) {
                            thumbUri = Uri.parse(thumbLink);
                        }
                        ContactResultData item = new ContactResultData(thumbUri,
                                cursor.getString(COLUMN_NAME), email, State.ALREADY_ADDED);
                        subscribers.add(item);
                        resultMap.put(email, item);
                    }
                } finally {
                    cursor.close();
                }
            }
            return Pair.create(subscribers, resultMap);
        }

        @Override
        protected void onPostExecute(
                Pair<LinkedList<ContactResultData>, HashMap<String, ContactResultData>> result) {
            // Turning on the menu only now means the share action can run only after the loaded
            // lists are installed.
            setHasOptionsMenu(true);
            mProgress.setVisibility(View.GONE);
            mSharingWithItems = result.first;
            mResultMap = result.second;
            mAdapter.notifyDataSetChanged();

            // The baseline count comes from the loaded rows. hasChanges and the upload total both
            // measure from it.
            mSharesCountBefore = mSharingWithItems.size();
            mSharesCountAfter = mSharesCountBefore;
        }
    }

    private class UpLoaderTask extends AsyncTask<Object, Void, Pair<Integer, Integer>> {

        @SuppressWarnings("unchecked")
        @Override
        protected Pair<Integer, Integer> doInBackground(Object... args) {
            // The arguments must match the execute call in onClick: the map, the resolver, the
            // online album id, then the local album id.
            HashMap<String, ContactResultData> resultMap = (HashMap<String, ContactResultData>) args[0];
            ContentResolver contentResolver = (ContentResolver) args[1];
            String onlineAlbumId = (String) args[2];
            long albumId = (long) args[3];

            StringBuilder sbDeleteParamIds = new StringBuilder();
            StringBuilder sbInsertParams = new StringBuilder();
            StringBuilder sbWhereArgs = new StringBuilder();
            // Starts with one placeholder more than needed; delete trims it off before use.
            sbWhereArgs.append(" in (?");

            for (Map.Entry<String, ContactResultData> entry : resultMap.entrySet()) {
                if (isCancelled()) {
                    break;
                }
                String email = entry.getKey();
                State state = entry.getValue().mState;
                if (state == State.REMOVED) {
                    sbDeleteParamIds.append(email);
                    sbDeleteParamIds.append(',');
                    sbWhereArgs.append(",?");
                } else if (state == State.NEWLY_ADDED) {
                    sbInsertParams.append(email);
                    sbInsertParams.append(',');
                }
            }

            Uri baseUri = SocialEngineUriBuilder.getAllSubscribersForAlbum(
                    "com.velnenor.socialengine.plugins.playmemories", onlineAlbumId);
            int nbrOfInserts = 0;
            int nbrOfDeletes = 0;
            // Drops the trailing comma. Example: "a,b," has length 4, so size 3 gives "a,b". An
            // empty builder gives -1, and the insert is skipped with the count left at 0.
            int size = sbInsertParams.length() - 1;
            if (size > 0) {
                sbInsertParams.setLength(size);
                nbrOfInserts = insert(baseUri, contentResolver, sbInsertParams.toString(), albumId, resultMap);
            }
            size = sbDeleteParamIds.length() - 1;
            if (size > 0) {
                sbDeleteParamIds.setLength(size);
                nbrOfDeletes = delete(baseUri, contentResolver, sbDeleteParamIds.toString(), sbWhereArgs);
            }
            return Pair.create(nbrOfInserts, nbrOfDeletes);
        }

        @Override
        protected void onPostExecute(Pair<Integer, Integer> result) {
            mProgress.setVisibility(View.GONE);
            int nbrOfInserts = result.first;
            int nbrOfDeletes = result.second;

            // Example: 3 subscribers before, 2 inserted and 1 deleted gives 3 + 2 - 1 = 4 shares.
            int nbrOfShares = mSharesCountBefore;

            if (nbrOfInserts == OPERATION_FAILED || nbrOfDeletes == OPERATION_FAILED) {
                showErrorToast();
            } else if (nbrOfInserts > 0 || nbrOfDeletes > 0) {
                if (nbrOfInserts > 0) {
                    nbrOfShares += nbrOfInserts;
                }
                if (nbrOfDeletes > 0) {
                    nbrOfShares -= nbrOfDeletes;
                }

                boolean isAlbumShared = true;
                if (nbrOfShares == 0) {
                    isAlbumShared = false;
                }

                Bundle b = new Bundle();
                // With one share left, the name comes from the first displayed row, falling back
                // to its email.
                if (nbrOfShares == 1) {
                    String displayName = mSharingWithItems.get(0).mDisplayName;
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = mSharingWithItems.get(0).mEmailAdress;
                    }
                    b.putString(EXTRA_SUBSCRIBER, displayName);
                }
                b.putInt(EXTRA_NBR_OF_SUBSCRIBERS, nbrOfShares);
                b.putBoolean(EXTRA_IS_ALBUM_SHARED, isAlbumShared);
                // The result is set only when something changed. After a failure or a no-op the
                // activity finishes without a result set here.
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtras(b));
            }
            getActivity().finish();
        }

        private int delete(Uri baseUri, ContentResolver contentResolver, String deleteParamIds, StringBuilder sbWhereArgs) {
            // The remote delete receives the ids as one comma-separated "user_ids" query
            // parameter.
            Uri deleteUri = baseUri.buildUpon().appendQueryParameter("user_ids", deleteParamIds).build();
            int result = contentResolver.delete(deleteUri, null, null);
            if (result > 0) {
                String onlineIdArray[] = deleteParamIds.split(",");
                // Example: two removals leave " in (?,?,?", which is trimmed to " in (?,?" and
                // closed as " in (?,?)", one placeholder per id.
                sbWhereArgs.setLength(sbWhereArgs.length() - 2);
                sbWhereArgs.append(")");
                contentResolver.delete(Subscribers.URI, "online_id" + sbWhereArgs.toString(),
                        onlineIdArray);
                // The count is of the ids sent. A remote delete that affects no rows returns -1.
                result = onlineIdArray.length;
            } else {
                result = -1;
            }
            return result;
        }

    }

    /**
     * A spinner that cannot be cancelled. onDestroyView dismisses it, and the activity finishing
     * also ends it.
     */
    private ProgressDialog prepareProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getText(R.string.album_toast_album_changes_saved_txt));
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progressDialog;
    }

}
