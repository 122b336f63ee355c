/*
 * Runs the flow that changes the capture date of one album item. It shows a spinner, reads
 * candidate dates from the file, offers either a list of those dates or a custom date picker,
 * writes the choice, and then returns to the details dialog. Control passes through the listener
 * fields: the reader callback picks a dialog, the selection callbacks claim the shared
 * WriteStateManager flag before writing, and the writer callbacks release that flag and show
 * details, retry or error dialogs. Call start first; the activity calls onDateTimeSet later to
 * forward its callback to whichever dialog was shown most recently.
 */
package com.sonyericsson.album.editdate;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.sonyericsson.album.DetailsFragment;
import com.sonyericsson.album.R;
import com.sonyericsson.album.common.dialog.ProgressDialogHelper;
import com.sonyericsson.album.common.util.DocumentProviderUtils;
import com.sonyericsson.album.common.view.dialog.AlertDialogFragment;
import com.sonyericsson.album.common.view.dialog.ProgressDialogFragment;
import com.sonyericsson.album.datetime.ContentDateTimeReader;
import com.sonyericsson.album.datetime.ContentDateTimeWriter;
import com.sonyericsson.album.datetime.DateTimeMetadata;
import com.sonyericsson.album.datetime.DateType;
import com.sonyericsson.album.datetime.TargetFileMetadata;
import com.sonyericsson.album.datetime.WriteStateManager;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.SomcMediaType;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EditDateTimeExecutor {
    /**
     * Fragment tags for the dialogs this executor adds; both alert dialogs share one tag.
     */
    private static final String PROGRESS_FRAGMENT_ID = "progress_fragment_id";
    private static final String DETAILS_FRAGMENT_ID = "details_fragment";
    private static final String EDIT_DATETIME_FRAGMENT_ID = "edit_datetime_fragment_id";
    private static final String CUSTOM_DATE_TIME_FRAGMENT_ID = "custom_date_time_fragment_id";
    private static final String ALERT_DIALOG_FRAGMENT_ID = "alert_dialog";

    /**
     * Listener for start and end of date editing.
     */
    public interface DateEditListener {
        /**
         * This method is called when date editing start.
         */
        void onDateEditStarted();
        /**
         * This method is called when date editing finished.
         */
        void onDateEditFinished();
    }

    private final Activity mActivity;
    private final AlbumItem mAlbumItem;
    private final ContentDateTimeReader mContentDateTimeReader;
    private final ContentDateTimeWriter mContentDateTimeWriter;
    /**
     * Spinner shown while reading; set to null once it is dismissed.
     */
    private ProgressDialogFragment mProgressDialogFragment;
    /**
     * Horizontal progress bar for the write; created on the first progress callback and set back
     * to null when the write ends.
     */
    private ProgressDialogHelper mProgressDialog;
    /**
     * The last details, custom and list dialogs shown; onDateTimeSet forwards to the first
     * non-null one in the order details, custom, list.
     */
    private DetailsFragment mDetailsFragment;
    private EditDateTimeDialogFragment mEditDateTimeDialogFragment;
    private CustomDateTimeDialogFragment mCustomDateTimeDialogFragment;
    /**
     * Set only when a read returns a non-empty list, so the retry path can show the same list
     * again.
     */
    private List<DateTimeMetadata> mMetadataListForRetry;
    /**
     * Non-null only for files that need document processing, and only when the activity implements
     * DateEditListener; the write callbacks clear it after their first call.
     */
    private DateEditListener mDateEdittingListener;

    /**
     *  Constructs a new object which executing edit date and time stuff.
     * @param activity The activity.
     * @param albumItem Album.
     */
    public EditDateTimeExecutor(final Activity activity, final AlbumItem albumItem) {
        mActivity = activity;
        // Later setDateTaken calls and every dialog use the object returned by AlbumItem.copy.
        mAlbumItem = AlbumItem.copy(albumItem);
        // Field initializers run before the constructor body, so the listener fields passed here
        // are already assigned.
        mContentDateTimeReader = new ContentDateTimeReader(activity, mDateTimeReaderListener);
        mContentDateTimeWriter = new ContentDateTimeWriter(mDateTimeWriterListener);
        if (DocumentProviderUtils.needDocumentProcessing(new File(mAlbumItem.getFileUri()))
                && activity instanceof DateEditListener) {
            mDateEdittingListener = (DateEditListener)activity;
        }
    }

    /**
     * Start edit date time.
     */
    public void start() {
        showProgressDialog();
        // Uses the raw offset of the default zone, without daylight saving, unlike
        // getLocalOffsetTime.
        mContentDateTimeReader.readDateTime(mAlbumItem.getFileUri(), TimeZone.getDefault()
                .getRawOffset());
    }

    /**
     * Call back for after resume callbacks in this executor.
     */
    public void onDateTimeSet() {
        // Only one fragment receives the callback, chosen in this order even if several fields are
        // set.
        if (mDetailsFragment != null) {
            mDetailsFragment.onDateTimeSet();
        } else if (mCustomDateTimeDialogFragment != null) {
            mCustomDateTimeDialogFragment.onDateTimeSet();
        } else if (mEditDateTimeDialogFragment != null) {
            mEditDateTimeDialogFragment.onDateTimeSet(mDateTimeSelectedListener);
        }
        // All three are cleared, so a repeated call does nothing until another dialog is shown.
        mEditDateTimeDialogFragment = null;
        mCustomDateTimeDialogFragment = null;
        mDetailsFragment = null;
    }

    /**
     * Create and show EditDateTimeDialogFragment.
     *
     * @param metadata list of DateTimeMetadata
     */
    private void showEditDateTimeDialog(final List<DateTimeMetadata> metadata) {
        EditDateTimeDialogFragment editDateTimeDialogFragment = EditDateTimeDialogFragment
                .newInstance(mAlbumItem.getDateTaken(), metadata, mDateTimeSelectedListener, mDateEdittingListener);
        editDateTimeDialogFragment.setAlbumItem(mAlbumItem);
        // Kept so onDateTimeSet can reach this dialog after it is shown.
        mEditDateTimeDialogFragment = editDateTimeDialogFragment;
        showDialogFragment(editDateTimeDialogFragment, EDIT_DATETIME_FRAGMENT_ID);
    }

    /**
     * Create and show CustomDateTimeDialogFragment.
     *
     * @param utc Current date and time to be shown on dialog.
     */
    private void showCustomDateTimeDialogFragment(final long utc) {
        CustomDateTimeDialogFragment customDateTimeDialogFragment = CustomDateTimeDialogFragment
                .newInstance(utc, mOnDateTimeSetListener, mDateEdittingListener);
        customDateTimeDialogFragment.setAlbumItem(mAlbumItem);
        // Kept so onDateTimeSet can reach this dialog after it is shown.
        mCustomDateTimeDialogFragment = customDateTimeDialogFragment;
        showDialogFragment(customDateTimeDialogFragment, CUSTOM_DATE_TIME_FRAGMENT_ID);
    }

    /**
     * Listener for reading date and time.
     */
    private final ContentDateTimeReader.DateTimeReaderListener mDateTimeReaderListener =
            new ContentDateTimeReader.DateTimeReaderListener() {

        @Override
        public void onReadCompleted(String fileUri,
                List<DateTimeMetadata> metadataList) {
            // The spinner from start is dismissed before either dialog appears.
            dismissProgressDialog();
            // With no candidate dates, the custom picker opens with the item's current date taken.
            if (metadataList == null || metadataList.isEmpty()) {
                showCustomDateTimeDialogFragment(mAlbumItem.getDateTaken());
            } else {
                mMetadataListForRetry = metadataList;
                showEditDateTimeDialog(metadataList);
            }
        }
    };

    /**
     * Listener for selecting of date time from list.
     */
    private final EditDateTimeDialogFragment.DateTimeSelectedListener mDateTimeSelectedListener =
            new EditDateTimeDialogFragment.DateTimeSelectedListener() {

        @Override
        public void onDateTimeSelected(final DateTimeMetadata metadata) {
            // Checking and setting the flag under the manager's lock lets only one selection start
            // a write; a selection made while a write is running is dropped. The flag is cleared
            // in onWriteCompleted or onWriteFailed.
            WriteStateManager manager = WriteStateManager.getInstance();
            synchronized (manager) {
                if (manager.isWriting()) {
                    return;
                }
                manager.setWriteState(true);
            }
            // The write starts outside the lock; other selections are already blocked by the flag.
            writeDateTime(metadata);
        }

        @Override
        public void onCustomDateTimeSelected() {
            showCustomDateTimeDialogFragment(mAlbumItem.getDateTaken());
        }

        @Override
        public void onCanceled() {
            // Cancelling the list returns to the details dialog.
            showDetailsDialog();
        }
    };

    /**
     * Listener for selecting of date and time.
     */
    private final CustomDateTimeDialogFragment.OnDateTimeSetListener mOnDateTimeSetListener =
            new CustomDateTimeDialogFragment.OnDateTimeSetListener() {

        @Override
        public void onDateTimeSet(final DateTimeMetadata metadata) {
            WriteStateManager manager = WriteStateManager.getInstance();
            synchronized (manager) {
                if (manager.isWriting()) {
                    return;
                }
                manager.setWriteState(true);
            }
            writeDateTime(metadata);
        }

        @Override
        public void onCanceled() {
            // Cancelling the picker also returns to the details dialog.
            showDetailsDialog();
        }
    };

    /**
     * Listener for writing date and time.
     */
    private final ContentDateTimeWriter.DateTimeWriterListener mDateTimeWriterListener =
            new ContentDateTimeWriter.DateTimeWriterListener() {

        @Override
        public void onWriteCompleted(ContentDateTimeWriter.WriteResult result) {
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
            if (mDateEdittingListener != null) {
                mDateEdittingListener.onDateEditFinished();
                mDateEdittingListener = null;
            }
            // Stores the written time on the copy so the details dialog shown next, and any later
            // edit, use the new date.
            mAlbumItem.setDateTaken(result.getUtc());
            // The flag is released before the details dialog is shown, so a new edit can start
            // from it.
            WriteStateManager.getInstance().setWriteState(false);
            showDetailsDialog();
        }

        @Override
        public void onWriteProgress(float progress) {
            // The bar has a range of 0 to 100; the float is truncated by the cast, so 42.7 shows
            // as 42.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialogHelper(mActivity);
                mProgressDialog.showWithHorizontalBar(0, 0, 100, null);
            }
            mProgressDialog.setProgress((int)progress);
        }

        @Override
        public void onWriteFailed(ContentDateTimeWriter.WriteResult result) {
            WriteStateManager.getInstance().setWriteState(false);
            if (mProgressDialog != null) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
            if (mDateEdittingListener != null) {
                mDateEdittingListener.onDateEditFinished();
                mDateEdittingListener = null;
            }
            // Statuses other than the two failure kinds show no dialog and do not reopen the
            // details dialog.
            switch (result.getStatus()) {
            case FAILED_RETRYABLE:
                // The failed time and date type are passed on, so the retry can reopen the right
                // dialog.
                showWriteRetryMessage(result.getUtc(), result.getDateType());
                break;
            case FAILED_NOT_RETRYABLE:
                showWriteErrorMessage();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Show the progress dialog.
     */
    private void showProgressDialog() {
        // Not cancelable, so the user cannot leave while the read is running; it is closed only by
        // dismissProgressDialog.
        mProgressDialogFragment = new ProgressDialogFragment.Builder()
                .setMessage(mActivity.getString(R.string.find_and_fix_problem_processing_txt))
                .setCancelable(false)
                .setProgressStyle(ProgressDialog.STYLE_SPINNER)
                .create();
        showDialogFragment(mProgressDialogFragment, PROGRESS_FRAGMENT_ID);
    }

    /**
     * Dismiss the progress dialog.
     */
    private void dismissProgressDialog() {
        if (mProgressDialogFragment != null) {
            // Allowing state loss lets the reader callback dismiss the spinner even if the
            // activity has already saved its state.
            mProgressDialogFragment.dismissAllowingStateLoss();
            mProgressDialogFragment = null;
        }
    }

    /**
     * Show the detailsDialog.
     */
    private void showDetailsDialog() {
        mDetailsFragment = DetailsFragment.newInstance(mAlbumItem);
        showDialogFragment(mDetailsFragment, DETAILS_FRAGMENT_ID);
    }

    /**
     * Show the alert dialog which advise user to retry write date time.
     *
     * @param utc The date time in UTC millisecond.
     * @param dateType The used date type.
     */
    private void showWriteRetryMessage(final long utc, final DateType dateType) {
        final String message = mActivity.getString(
                R.string.album_dialog_body_customize_date_apply_try_again_txt);
        AlertDialogFragment alertDialog = new AlertDialogFragment.Builder()
                .setMessage(message)
                .setPositiveButtonText(mActivity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A failed write of type OTHER reopens the custom picker preset to the
                        // failed time; any other type reopens the list of candidate dates kept
                        // from the read.
                        if (DateType.OTHER.equals(dateType)) {
                            showCustomDateTimeDialogFragment(utc);
                        } else {
                            showEditDateTimeDialog(mMetadataListForRetry);
                        }
                    }
                })
                .setFinishActivityOnCancel(false)
                .create();
        showDialogFragment(alertDialog, ALERT_DIALOG_FRAGMENT_ID);
    }

    /**
     * Show the alert dialog which advise the write occurs an error.
     */
    private void showWriteErrorMessage() {
        final String message = mActivity.getString(R.string.album_dialog_body_customize_date_apply_error_txt);
        AlertDialogFragment alertDialog = new AlertDialogFragment.Builder()
                .setMessage(message)
                .setPositiveButtonText(mActivity.getString(R.string.gui_ok_txt))
                .setPositiveClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // After the error is acknowledged, the details dialog is shown with the
                        // unchanged date.
                        showDetailsDialog();
                    }
                })
                .setFinishActivityOnCancel(false)
                .create();
        showDialogFragment(alertDialog, ALERT_DIALOG_FRAGMENT_ID);
    }

    /**
     * Show a dialog fragment.
     *
     * @param dialog the dialog fragment to show.
     * @param fragmentId the fragment id.
     */
    private void showDialogFragment(DialogFragment dialog, String fragmentId) {
        // Once the activity is destroyed nothing is shown, but callers have already stored the
        // fragment in their fields.
        if (mActivity.isDestroyed()) {
            return;
        }
        FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
        ft.add(dialog, fragmentId);
        // Committing with state loss allowed lets dialogs open from asynchronous callbacks that
        // arrive after the state is saved.
        ft.commitAllowingStateLoss();
    }

    /**
     * Write the specific date time for the selected date type.
     *
     * @param metadata The metadata which keep date and time for writing.
     */
    private void writeDateTime(final DateTimeMetadata metadata) {
        // The local offset is taken at the chosen instant, so it includes daylight saving at that
        // time.
        long utc = metadata.getUtcTime();
        long offset = getLocalOffsetTime(utc);
        long timeOffset = metadata.getTimeOffset();
        // -1 means the metadata carries no time offset
        if (timeOffset != -1L) {
            utc = utc + timeOffset - offset;
        }
        DateType dateType = metadata.getDateType();
        // The metadata that is written always carries the local offset, whatever offset the
        // selected entry had.
        DateTimeMetadata metadata1 = new DateTimeMetadata(dateType, utc, offset);
        // Identifies the target file by content URI, file URI and bucket, and includes the item's
        // date taken before the change and its file type.
        TargetFileMetadata fileMetadata = new TargetFileMetadata(
                mAlbumItem.getContentUri(), mAlbumItem.getFileUri(),
                mAlbumItem.getBucketId(), mAlbumItem.getDateTaken(),
                getSomcFileType(mAlbumItem.getSomcMediaType()));
        mContentDateTimeWriter.writeDateTime(mActivity, fileMetadata, metadata1);
    }

    /**
     * Get the offset of the default time zone from UTC at the given time.
     *
     * @param utcTime UTC time in milliseconds.
     * @return The local time zone offset in milliseconds.
     */
    private long getLocalOffsetTime(final long utcTime) {
        // Unlike getRawOffset, getOffset includes daylight saving in effect at utcTime.
        Date date = new Date();
        TimeZone myTimeZone = TimeZone.getDefault();
        date.setTime(utcTime);
        return myTimeZone.getOffset(date.getTime());
    }

    /**
     * Get file type by SomcMediaType.
     * @param somcMediaType The SomcMediaType.
     * @return Returns a Type for SomcMedia type.
     */
    private TargetFileMetadata.Type getSomcFileType(SomcMediaType somcMediaType) {
        // Burst and timeshift covers both map to BURST and predictive capture covers map to
        // PREDICTIVE_CAPTURE; every other media type is written as IMAGE.
        switch (somcMediaType) {
            case BURST_COVER:
            case TIMESHIFT_COVER:
                return TargetFileMetadata.Type.BURST;
            case PREDICTIVE_CAPTURE_COVER:
                return TargetFileMetadata.Type.PREDICTIVE_CAPTURE;
            default:
                return TargetFileMetadata.Type.IMAGE;
        }
    }
}
