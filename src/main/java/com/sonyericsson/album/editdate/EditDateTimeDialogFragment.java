/*
 * Shows a single-choice list of other dates for an album item and reports the choice through
 * DateTimeSelectedListener. createDateInfo sorts the given metadata by date type priority and
 * drops entries that display the same as the current date or an earlier entry. It then appends a
 * customize row backed by null metadata. Apply stays disabled until a row is checked: a customize
 * row asks the listener to start customizing, while a dated row passes the storage-access check
 * and then goes to onDateTimeSet. Cancel reports onCanceled, and onDestroy releases the list and
 * listener.
 */
package com.sonyericsson.album.editdate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.UserActionExecutor;
import com.sonyericsson.album.common.util.DateFormatter;
import com.sonyericsson.album.datetime.DateTimeMetadata;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EditDateTimeDialogFragment extends DialogFragment {
    /**
     * Date taken, shown at the top and used to filter out list entries that would display the
     * same.
     */
    private long mCurrentDateTakenMillis;
    /**
     * The caller's list; createDateInfo sorts a copy, so its order here is never changed.
     */
    private List<DateTimeMetadata> mDateTimeMetadataList;
    private DateTimeSelectedListener mDateTimeSelectedListener;
    /**
     * The chosen row and the dialog are saved by Apply, so onDateTimeSet works both when called
     * directly and when called after the storage-access request.
     */
    private DateTimeMetadataWrapper mDateTimeMetadataWrapper;
    private DialogInterface mDialogInterface;
    private AlbumItem mAlbumItem;
    private EditDateTimeExecutor.DateEditListener mDateEdittingListener;
    /**
     * Created in onCreateDialog before setAdapter runs createDateInfo, which reads it.
     */
    private DateFormatter mDateFormatter;

    /**
     * Callback for selecting date and time
     */
    interface DateTimeSelectedListener {
        /**
         * called date/time from the list has been selected
         *
         * @param dateTimeMetadata selected date time data
         */
        void onDateTimeSelected(DateTimeMetadata dateTimeMetadata);

        /**
         * called customize date/time option has been selected
         */
        void onCustomDateTimeSelected();

        /**
         * called user has canceled the action
         */
        void onCanceled();
    }

    /**
     * @param currentDateTakenMillis Date taken of the current file shown.
     * @param metadataList           DateTimeMetadata list to choose from.
     * @param listener               Called on edit, customize or cancel.
     * @return EditDateTimeDialogFragment
     */
    public static EditDateTimeDialogFragment newInstance(final long currentDateTakenMillis,
                                                  final List<DateTimeMetadata> metadataList,
                                                  final DateTimeSelectedListener listener,
                                                  final EditDateTimeExecutor.DateEditListener dateEdittingListener) {
        // Arguments are kept in fields rather than a Bundle, so an instance recreated by the
        // system starts with a null list, which is the case onCreateDialog returns early on.
        EditDateTimeDialogFragment editDateTimeDialogFragment = new EditDateTimeDialogFragment();
        editDateTimeDialogFragment.mDateTimeMetadataList = metadataList;
        editDateTimeDialogFragment.mCurrentDateTakenMillis = currentDateTakenMillis;
        editDateTimeDialogFragment.mDateTimeSelectedListener = listener;
        editDateTimeDialogFragment.mDateEdittingListener = dateEdittingListener;

        return editDateTimeDialogFragment;
    }

    /**
     * Must be set before a dated row is applied, since Apply reads the item's file URI without a
     * null check.
     */
    public void setAlbumItem(AlbumItem albumItem) {
        mAlbumItem = albumItem;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        if (mDateTimeMetadataList == null) {
            // Recreated by the system without its list, listeners and item: there is nothing to
            // show.
            dismissAllowingStateLoss();
            return new AlertDialog.Builder(getActivity()).create();
        }
        final View editDateTimeDialog = LayoutInflater.from(getActivity()).inflate(
                R.layout.edit_datetime_dialog_layout, null);
        TextView currentDateTimeTextView = (TextView) editDateTimeDialog.findViewById(R.id.current_datetime);
        // Must come before the adapter is built below, because createDateInfo formats through this
        // same instance.
        mDateFormatter = new DateFormatter(getActivity());
        currentDateTimeTextView.setText(mDateFormatter.getDateTime(mCurrentDateTakenMillis));
        final ListView listView = (ListView) editDateTimeDialog.findViewById(R.id.datetime_list);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The fragment and the builder are both non-cancelable, so only Apply or Cancel close the
        // dialog.
        setCancelable(false);
        builder.setCancelable(false).setTitle(R.string.album_dialog_title_edit_date_txt)
                .setPositiveButton(R.string.album_dialog_button_apply_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The optional edit-start callback fires before the branches, so
                                // it also fires when Apply only closes the dialog or switches to
                                // customizing.
                                if (mDateEdittingListener != null) {
                                    mDateEdittingListener.onDateEditStarted();
                                }

                                // When nothing is checked the position is INVALID_POSITION, and
                                // getItemAtPosition returns null for a negative position.
                                DateTimeMetadataWrapper item = (DateTimeMetadataWrapper) listView.getItemAtPosition(listView.getCheckedItemPosition());

                                if (item == null) {
                                    dialog.cancel();
                                } else if (item.getDateTimeMetadata() == null) {
                                    mDateTimeSelectedListener.onCustomDateTimeSelected();
                                    dialog.cancel();
                                } else {
                                    mDateTimeMetadataWrapper = item;
                                    mDialogInterface = dialog;
                                    // onDateTimeSet runs here only when the helper returns false;
                                    // otherwise the saved wrapper and dialog let a later call
                                    // finish the selection.
                                    if (!Utils.requestSdAccessPermissionIfNecessary(getActivity(), mAlbumItem.getFileUri(),
                                            UserActionExecutor.REQUEST_STORAGE_ACCESS_EDIT_DATE)) {
                                        onDateTimeSet(mDateTimeSelectedListener);
                                    }
                                }
                            }

                        }
                ).setNegativeButton(R.string.gui_cancel_txt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The listener hears of the cancel before the dialog closes.
                        mDateTimeSelectedListener.onCanceled();
                        dialog.cancel();
                    }
                }
        );
        final AlertDialog dialog = builder.create();
        dialog.setView(editDateTimeDialog);
        // Single-choice mode makes the list track one checked row, which Apply reads through
        // getCheckedItemPosition.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(new DatetimeAdapter(getActivity(), createDateInfo()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The checked state is updated before this callback, so the button follows the row
                // just tapped.
                boolean isSomeItemChecked = listView.getCheckedItemPosition() != AdapterView.INVALID_POSITION;
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isSomeItemChecked);
            }
        });

        // getButton returns null until the dialog has been created, so the dialog is shown here to
        // build its buttons, and then Apply is disabled until a row is checked.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        return dialog;
    }

    /**
     * Apply must first have been pressed on a dated row, because mDateTimeMetadataWrapper and
     * mDialogInterface are set only there.
     */
    public void onDateTimeSet(final DateTimeSelectedListener listener) {
        listener.onDateTimeSelected(mDateTimeMetadataWrapper.getDateTimeMetadata());
        mDialogInterface.cancel();
    }

    private List<DateTimeMetadataWrapper> createDateInfo() {
        // Sorting a copy leaves the caller's order untouched. Collections.sort is stable, so
        // entries of equal priority keep their given order.
        final List<DateTimeMetadata> sortedList = new ArrayList<>(mDateTimeMetadataList);

        Collections.sort(sortedList, new Comparator<DateTimeMetadata>() {
            @Override
            public int compare(final DateTimeMetadata lhs, final DateTimeMetadata rhs) {
                return Integer.compare(lhs.getDateType().getPriority(),
                        rhs.getDateType().getPriority());
            }
        });

        List<DateTimeMetadataWrapper> dateTimeMetadataInfos = new ArrayList<>();
        // The current date is rendered once with the same formatter, so plain string equality
        // decides whether an entry shows the same minute.
        final String dateTime = mDateFormatter.getDateTime(mCurrentDateTakenMillis);
        final Context context = getActivity();
        for (DateTimeMetadata dateTimeMetadata : sortedList) {
            final long utcTime = dateTimeMetadata.getUtcTime();

            final String dateTimeStr;
            // An offset of -1L means none, and the UTC time is formatted in the device zone.
            // Otherwise the offset is added and the sum formatted without a zone, so UTC plus nine
            // hours shows the wall-clock time at that offset.
            if (dateTimeMetadata.getTimeOffset() != -1L) {
                final long correctedTimeInMillis = utcTime + dateTimeMetadata.getTimeOffset();
                dateTimeStr = mDateFormatter.getDateTimeWithoutTimezone(correctedTimeInMillis);
            } else {
                dateTimeStr = mDateFormatter.getDateTime(utcTime);
            }
            // Entries that look the same as the current date taken would offer no change, so they
            // are left out.
            if (dateTime.equals(dateTimeStr)) {
                continue;
            }
            // The first entry that survives has nothing to compare against, so it is added
            // directly.
            if (dateTimeMetadataInfos.isEmpty()) {
                // Each wrapper holds a fresh DateTimeMetadata with the same type, UTC time and
                // offset.
                dateTimeMetadataInfos.add(new DateTimeMetadataWrapper(new DateTimeMetadata(
                        dateTimeMetadata.getDateType(),
                        dateTimeMetadata.getUtcTime(),
                        dateTimeMetadata.getTimeOffset())));
            } else {
                // A later entry is added only if no earlier wrapper renders the same string. When
                // two types show the same minute, the one with the smaller priority value is kept.
                boolean isSameDate = false;
                for (final DateTimeMetadataWrapper dateTimeMetadataWrapper : dateTimeMetadataInfos) {
                    isSameDate |= dateTimeStr.equals(dateTimeMetadataWrapper.getDateTime(context));
                }
                if (!isSameDate) {
                    dateTimeMetadataInfos.add(new DateTimeMetadataWrapper(new DateTimeMetadata(
                            dateTimeMetadata.getDateType(),
                            dateTimeMetadata.getUtcTime(),
                            dateTimeMetadata.getTimeOffset())));
                }
            }
        }

        // The customize row is always last, so the list is never empty even when every entry was
        // filtered out.
        dateTimeMetadataInfos.add(new DateTimeMetadataWrapper(null));

        return dateTimeMetadataInfos;
    }

    /**
     * Adapter over the wrapper list; ids are positions, and rows reuse convertView when one is
     * given.
     */
    private static class DatetimeAdapter extends BaseAdapter {
        private final LayoutInflater mLayoutInflater;
        private final Context mContext;
        private List<DateTimeMetadataWrapper> mDateTimeMetadataWrappers;

        public DatetimeAdapter(final Context context, final List<DateTimeMetadataWrapper> dateTimeMetadataWrappers) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
            mDateTimeMetadataWrappers = dateTimeMetadataWrappers;
        }

        @Override
        public int getCount() {
            return mDateTimeMetadataWrappers.size();
        }

        @Override
        public Object getItem(final int position) {
            return mDateTimeMetadataWrappers.get(position);
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = mLayoutInflater.inflate(R.layout.datetime_chooser_layout,
                        parent, false);
            }
            final DateTimeMetadataWrapper dateTimeMetadataWrapper = mDateTimeMetadataWrappers.get(position);
            final TextView dateTypeTextView = (TextView) view.findViewById(R.id.datetime_type);
            dateTypeTextView.setText(dateTimeMetadataWrapper.getDateTypeString(mContext));

            TextView dateTimeTextView = (TextView) view.findViewById(R.id.datetime);
            // Hidden by default so a reused row does not keep an earlier date. The customize row,
            // whose date string is null, stays without one.
            dateTimeTextView.setVisibility(View.GONE);
            final String dateTime = dateTimeMetadataWrapper.getDateTime(mContext);
            if (!TextUtils.isEmpty(dateTime)) {
                dateTimeTextView.setText(dateTimeMetadataWrapper.getDateTime(mContext));
                dateTimeTextView.setVisibility(View.VISIBLE);
            }
            return view;
        }
    }

    private static class DateTimeMetadataWrapper {
        private final DateTimeMetadata mDateTimeMetadata;

        DateTimeMetadataWrapper(@Nullable final DateTimeMetadata dateTimeMetadata) {
            mDateTimeMetadata = dateTimeMetadata;
        }

        /**
         * A null wrapper is the customize row. OTHER or any unlisted type throws, so every
         * metadata given to this fragment must have one of the four listed types.
         */
        String getDateTypeString(final Context context) {
            if (mDateTimeMetadata == null) {
                return context.getString(R.string.album_dialog_list_title_customization_txt);
            }
            switch (mDateTimeMetadata.getDateType()) {
                case MEDIA_STORE_DATE_TAKEN:
                    return context.getString(R.string.album_dialog_list_title_saved_date_txt);
                case MEDIA_STORE_DATE_MODIFIED:
                    return context.getString(R.string.album_dialog_list_title_updated_date_txt);
                case FILE_NAME:
                    return context.getString(R.string.album_file_name_txt);
                case EXIF:
                    return context.getString(R.string.album_dialog_list_title_date_taken_txt);
                case OTHER:
                default:
                    throw new IllegalArgumentException("Invalid type");
            }
        }

        /**
         * Uses the same offset rule as createDateInfo, so the duplicate check there compares
         * strings built the same way; returns null for the customize row.
         */
        @Nullable
        String getDateTime(final Context context) {
            if (mDateTimeMetadata == null) {
                return null;
            }
            final long utcTime = mDateTimeMetadata.getUtcTime();
            final DateFormatter dateFormatter = new DateFormatter(context);
            final String dateTime;
            if (mDateTimeMetadata.getTimeOffset() != -1L) {
                final long correctedTimeInMillis = utcTime + mDateTimeMetadata.getTimeOffset();
                dateTime = dateFormatter.getDateTimeWithoutTimezone(correctedTimeInMillis);
            } else {
                dateTime = dateFormatter.getDateTime(utcTime);
            }
            return dateTime;
        }

        DateTimeMetadata getDateTimeMetadata() {
            return mDateTimeMetadata;
        }
    }

    /**
     * Releases the caller's list and listener when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mDateTimeMetadataList = null;
        mDateTimeSelectedListener = null;
    }

}
