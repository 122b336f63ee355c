/*
 * Shows an alert dialog where the user builds a custom date and time for an album item, and hands
 * the result back through OnDateTimeSetListener. The pending year, month, day, hour and minute
 * live in one DateTimeHolder. The holder is seeded from the given time, changed by the separate
 * date and time pickers opened from the two text rows, and read when Apply builds the
 * DateTimeMetadata. Apply reports the edit start, then either delivers the result at once or
 * leaves it for a later onDateTimeSet call after the storage-access check. When the orientation
 * changes, any open picker is dismissed and shown again with its saved state.
 */
package com.sonyericsson.album.editdate;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.sonyericsson.album.R;
import com.sonyericsson.album.UserActionExecutor;
import com.sonyericsson.album.common.util.DateFormatter;
import com.sonyericsson.album.datetime.DateTimeMetadata;
import com.sonyericsson.album.datetime.DateType;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CustomDateTimeDialogFragment extends DialogFragment {
    /**
     * Bounds for the date picker in showDatePickerDialog; months are zero-based as in Calendar, so
     * 0 is January and 11 is December.
     */
    private static final int MIN_CUSTOM_YEAR = 1970;
    private static final int MAX_CUSTOM_YEAR = 2037;
    private static final int MIN_CUSTOM_MONTH = 0;
    private static final int MAX_CUSTOM_MONTH = 11;
    private static final int MIN_CUSTOM_DATE = 2;
    private static final int MAX_CUSTOM_DATE = 31;
    /**
     * Starting time shown in both text rows and used to seed mDateTimeHolder; only newInstance
     * sets it.
     */
    private long mCurrentTimeInMillis;
    private OnDateTimeSetListener mOnDateTimeSetListener;
    private TextView mDateText;
    private TextView mTimeText;
    /**
     * Stored by the Apply click so that onDateTimeSet can close this dialog even when it runs
     * after the storage-access request rather than from the click itself.
     */
    private DialogInterface mDialogInterface;
    /**
     * Last known orientation, used by onConfigurationChanged so that only a real orientation
     * change rebuilds the pickers.
     */
    private int mOrientation;
    /**
     * Each picker field is non-null only while that picker is showing; its dismiss listener sets
     * it back to null.
     */
    private DatePickerDialog mDatePickerDialog;
    private TimePickerDialog mTimePickerDialog;
    private AlbumItem mAlbumItem;
    private EditDateTimeExecutor.DateEditListener mDateEditListener;
    /**
     * Stores the picked date in the holder and refreshes the date row. The numbers are turned into
     * a string such as "2023/3/5" (month 2 plus one) and parsed into a Date for DateFormatter.
     */
    private final DatePickerDialog.OnDateSetListener mOnDateSetListener = new DatePickerDialog.OnDateSetListener() {

        public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
            // The date row exists only after onCreateDialog has run, so a callback that arrives
            // earlier changes nothing.
            if (mDateText == null) {
                return;
            }
            mDateTimeHolder.mYear = year;
            mDateTimeHolder.mMonth = monthOfYear;
            mDateTimeHolder.mDayOfMonth = dayOfMonth;

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            dateFormat.setLenient(false);
            Date date;
            try {
                // Non-lenient parsing rejects impossible values instead of rolling them over, so
                // day 31 in a 30-day month throws rather than becoming the first of the next
                // month.
                date = dateFormat.parse(String.valueOf(year)
                        + "/" + String.valueOf(monthOfYear + 1)
                        + "/" + String.valueOf(dayOfMonth));
            } catch (ParseException e) {
                throw new IllegalArgumentException("invalid date");
            }
            DateFormatter dateFormatter = new DateFormatter(getActivity());
            mDateText.setText(dateFormatter.getDate(date.getTime()));
        }
    };
    /**
     * Stores the picked time in the holder and shows it in 12-hour form. For 14 and 5, the string
     * "14:5" is parsed with HH:mm and reformatted by mTimeFormatter as 02:05 followed by the
     * locale's PM marker.
     */
    private final TimePickerDialog.OnTimeSetListener mOnTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
            if (mTimeText == null) {
                return;
            }
            mDateTimeHolder.mHour = hourOfDay;
            mDateTimeHolder.mMinute = minute;

            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            timeFormat.setLenient(false);
            Date date;
            try {
                date = timeFormat.parse(String.valueOf(hourOfDay)
                        + ":" + String.valueOf(minute));
            } catch (ParseException e) {
                throw new IllegalArgumentException("invalid time");
            }
            // mTimeFormatter is declared after this listener, but it is read only when a time is
            // set, long after the fields are initialized.
            mTimeText.setText(mTimeFormatter.format(date));
        }
    };
    /**
     * Shared 12-hour formatter for the time row, used for the initial text and after each pick.
     */
    private final SimpleDateFormat mTimeFormatter =
            new SimpleDateFormat("hh:mm aa");

    /**
     * Single source of the pending selection, read by both pickers and by createDateTimeMetadata
     * and written by both picker callbacks.
     */
    private final DateTimeHolder mDateTimeHolder = new DateTimeHolder();

    /**
     * Month is zero-based (0 to 11) and hour uses 0 to 23, matching Calendar fields and the picker
     * callbacks.
     */
    private static class DateTimeHolder {
        int mYear;
        int mMonth;
        int mDayOfMonth;
        int mHour;
        int mMinute;
    }

    /**
     * Callback for set date and time
     */
    interface OnDateTimeSetListener {
        /**
         * Callback for set date and time
         *
         * @param dateTimeMetadata set the date and time
         */
        void onDateTimeSet(DateTimeMetadata dateTimeMetadata);

        /**
         * onCanceled callback
         */
        void onCanceled();
    }

    /**
     * Creates the Dialog with the use of OnDateTimeSetListener.
     *
     * @param currentTimeInMillis The current date to be shown.
     * @param listener            Called on cancel or when setting date and time
     * @return CustomDateTimeDialogFragment
     * @see OnDateTimeSetListener
     * @see #onCreateDialog(Bundle)
     */
    static CustomDateTimeDialogFragment newInstance(final long currentTimeInMillis,
                                                    final OnDateTimeSetListener listener,
                                                    final EditDateTimeExecutor.DateEditListener dateEditListener) {
        // Values are kept in fields rather than the arguments Bundle, so an instance recreated by
        // the system has none of them; onCreateDialog detects this through the null listener.
        CustomDateTimeDialogFragment customDateTimeDialogFragment = new CustomDateTimeDialogFragment();
        customDateTimeDialogFragment.mOnDateTimeSetListener = listener;
        customDateTimeDialogFragment.mCurrentTimeInMillis = currentTimeInMillis;
        customDateTimeDialogFragment.mDateEditListener = dateEditListener;
        return customDateTimeDialogFragment;
    }

    /**
     * Must be called before Apply is pressed, because the Apply handler reads the item's file URI
     * without a null check.
     */
    public void setAlbumItem(AlbumItem albumItem) {
        mAlbumItem = albumItem;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Recorded here so onConfigurationChanged has a baseline to compare the first change
        // against.
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        if (mOnDateTimeSetListener == null) {
            // Recreated by the system without its date, listeners and item: there is nothing to
            // show.
            dismissAllowingStateLoss();
            return new AlertDialog.Builder(getActivity()).create();
        }
        final View customDateTimeDialog = LayoutInflater.from(getActivity())
                .inflate(R.layout.custom_datetime_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The fragment and the builder are both non-cancelable, so back presses and outside
        // touches do nothing and only Apply or Cancel close the dialog.
        setCancelable(false);
        builder.setCancelable(false).setTitle(R.string.album_dialog_title_customize_date_txt)
                .setPositiveButton(R.string.album_dialog_button_apply_txt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The edit-start callback is optional and fires before the storage
                                // check, whether or not the result is delivered from this click.
                                if (mDateEditListener != null) {
                                    mDateEditListener.onDateEditStarted();
                                }
                                mDialogInterface = dialog;
                                // onDateTimeSet runs here only when the helper returns false.
                                // Otherwise nothing is delivered from this click, and the stored
                                // mDialogInterface lets a later onDateTimeSet call still close the
                                // dialog.
                                if (!Utils.requestSdAccessPermissionIfNecessary(getActivity(), mAlbumItem.getFileUri(),
                                        UserActionExecutor.REQUEST_STORAGE_ACCESS_EDIT_DATE_CUSTOM)) {
                                    onDateTimeSet();
                                }
                            }
                        }
                ).setNegativeButton(R.string.gui_cancel_txt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The listener hears of the cancel before the dialog closes.
                        mOnDateTimeSetListener.onCanceled();
                        dialog.cancel();
                    }
                }
        );
        // Calendar uses the default time zone, so the holder gets the local fields of
        // mCurrentTimeInMillis. The holder must be seeded before the rows are set up or any picker
        // opens.
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mCurrentTimeInMillis);
        setupCurrentDateTime(calendar);
        setupDateText(customDateTimeDialog);
        setupTimeText(customDateTimeDialog);

        final AlertDialog dialog = builder.create();
        // The inflated layout is attached after create, so the title and buttons come from the
        // builder and the date and time rows come from the layout.
        dialog.setView(customDateTimeDialog);

        return dialog;
    }

    /**
     * Builds the metadata from the holder, hands it to the listener, then closes the dialog. Apply
     * must have been pressed first, because mDialogInterface is set only there.
     */
    public void onDateTimeSet() {
        this.mOnDateTimeSetListener.onDateTimeSet(createDateTimeMetadata());
        this.mDialogInterface.cancel();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Other configuration changes, or a change that keeps the same orientation, leave the
        // pickers alone.
        if (mOrientation == newConfig.orientation) {
            return;
        }
        mOrientation = newConfig.orientation;
        if (mTimePickerDialog != null) {
            // The picker state is saved before dismissing, so the picker shown again keeps values
            // the user changed but has not confirmed. The new picker is posted to run after this
            // callback returns.
            final Bundle bundle = mTimePickerDialog.onSaveInstanceState();
            mTimePickerDialog.dismiss();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showTimePickerDialog(bundle);
                }
            });
        }
        // Same save, dismiss and posted re-show for the date picker; if both picker fields are
        // set, both blocks run.
        if (mDatePickerDialog != null) {
            final Bundle bundle = mDatePickerDialog.onSaveInstanceState();
            mDatePickerDialog.dismiss();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showDatePickerDialog(bundle);
                }
            });
        }
    }

    private void setupCurrentDateTime(final Calendar calendar) {
        mDateTimeHolder.mYear = calendar.get(Calendar.YEAR);
        mDateTimeHolder.mMonth = calendar.get(Calendar.MONTH);
        mDateTimeHolder.mDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        mDateTimeHolder.mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mDateTimeHolder.mMinute = calendar.get(Calendar.MINUTE);
    }

    private void setupDateText(final View view) {
        mDateText = (TextView) view.findViewById(R.id.date_text);
        DateFormatter dateFormatter = new DateFormatter(getActivity());
        // The row starts from mCurrentTimeInMillis, which matches the holder until the first pick.
        mDateText.setText(dateFormatter.getDate(mCurrentTimeInMillis));
        View dateTextContainer = view.findViewById(R.id.date_text_container);
        dateTextContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null bundle opens a fresh picker seeded from the holder.
                showDatePickerDialog(null);
            }
        });
    }

    private void setupTimeText(final View view) {
        mTimeText = (TextView) view.findViewById(R.id.time_text);
        mTimeText.setText(mTimeFormatter.format(mCurrentTimeInMillis));
        View timeTextContainer = view.findViewById(R.id.time_text_container);
        timeTextContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerDialog(null);
            }
        });
    }

    private void showTimePickerDialog(final Bundle bundle) {
        // The false argument selects the 12-hour picker, matching the hh:mm aa format of the row.
        mTimePickerDialog = new TimePickerDialog(getActivity(), mOnTimeSetListener, mDateTimeHolder.mHour,
                mDateTimeHolder.mMinute, false);
        mTimePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mTimePickerDialog = null;
            }
        });
        if (bundle != null) {
            // Restoring after construction replaces the holder-based starting values with the
            // saved picker state.
            mTimePickerDialog.onRestoreInstanceState(bundle);
        }
        mTimePickerDialog.show();
    }

    private void showDatePickerDialog(final Bundle bundle) {
        mDatePickerDialog = new DatePickerDialog(getActivity(), mOnDateSetListener,
                mDateTimeHolder.mYear,
                mDateTimeHolder.mMonth,
                mDateTimeHolder.mDayOfMonth);
        // Both calendars start at the current moment, and set() changes only year, month and day.
        // The bounds therefore keep today's time of day and run from 2 January 1970 to 31 December
        // 2037.
        GregorianCalendar minDate = new GregorianCalendar();
        GregorianCalendar maxDate = new GregorianCalendar();
        minDate.set(MIN_CUSTOM_YEAR, MIN_CUSTOM_MONTH, MIN_CUSTOM_DATE);
        maxDate.set(MAX_CUSTOM_YEAR, MAX_CUSTOM_MONTH, MAX_CUSTOM_DATE);
        DatePicker datePicker = mDatePickerDialog.getDatePicker();
        datePicker.setMinDate(minDate.getTimeInMillis());
        datePicker.setMaxDate(maxDate.getTimeInMillis());
        mDatePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mDatePickerDialog = null;
            }
        });
        if (bundle != null) {
            mDatePickerDialog.onRestoreInstanceState(bundle);
        }
        mDatePickerDialog.show();
    }

    /**
     * Rebuilds a local timestamp from the holder by formatting and then parsing. For example, year
     * 2021, month 11, day 24 and 9:07 give "2021/12/24 9:7", which is read in the default time
     * zone as 24 December 2021, 09:07.
     */
    private DateTimeMetadata createDateTimeMetadata() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        Date date;
        try {
            date = dateFormat.parse(String.valueOf(mDateTimeHolder.mYear)
                    + "/" + String.valueOf(mDateTimeHolder.mMonth + 1)
                    + "/" + String.valueOf(mDateTimeHolder.mDayOfMonth)
                    + " " + String.valueOf(mDateTimeHolder.mHour)
                    + ":" + String.valueOf(mDateTimeHolder.mMinute));
        } catch (ParseException e) {
            throw new IllegalArgumentException("invalid date");
        }
        // The result is tagged OTHER with -1L as its time offset, the value
        // EditDateTimeDialogFragment treats as having no offset.
        return new DateTimeMetadata(DateType.OTHER, date.getTime(), -1L);
    }
}
