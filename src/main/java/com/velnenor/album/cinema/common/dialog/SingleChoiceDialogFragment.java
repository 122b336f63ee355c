/*
 * Shows a list dialog where the user picks one entry, with optional icons, an optional check
 * indicator and optional confirmation buttons, and hands the pick to setResult followed by finish.
 * The builders write labels, icons, the starting selection and flags into the argument bundle.
 * onCreate reads them back into fields, and onCreateDialog chooses among four list setups
 * depending on whether icons exist and whether the indicator shows. onClick is the single listener
 * for row taps and buttons, and mCheckedItem is the state shared between taps, buttons and saved
 * instance state. The private adapter pairs each label with an icon and renders both into a
 * checked text row.
 */
package com.velnenor.album.cinema.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.os.Bundles;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog allows user to choice only one item.
 */
public class SingleChoiceDialogFragment extends AlertDialogFragment {

    /**
     * An extra key for checked item.
     */
    public static final String EXTRA_CHECKED_ITEM = "EXTRA_CHECKED_ITEM";

    /**
     * Labels are stored under one of two keys, plain strings or resource ids, and the setLabels
     * overloads keep only one of them in the bundle.
     */
    private static final String EXTRA_LABELS_STR = EXTRA + "LABELS_STR";

    private static final String EXTRA_LABELS_RES = EXTRA + "LABELS_RES";

    private static final String EXTRA_ICONS = EXTRA + "ICONS";

    private static final String EXTRA_CONFIRMATION_ENABLED = EXTRA + "CONFIRMATION_ENABLED";

    private static final String EXTRA_INDICATOR_VISIBILITY = EXTRA + "INDICATOR_VISIBILITY";

    private String[] mLabels;

    private int[] mIcons;

    /**
     * Index of the selected row, -1 for none; it is updated on each row tap and saved across
     * recreation.
     */
    private int mCheckedItem;

    private boolean mConfirmationEnabled;

    /**
     * Whether rows show a check mark; onCreate forces it to true when confirmation is on.
     */
    private boolean mIndicatorVisibility;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context context = getActivity();
        Bundle args = getArguments();

        // Falls back to an empty array when there are no arguments or neither label key is set.
        mLabels = getLabels(context, args, new String[0]);
        mIcons = Bundles.getIntArray(args, EXTRA_ICONS);
        mCheckedItem = Bundles.getInt(args, EXTRA_CHECKED_ITEM, -1);
        mConfirmationEnabled = Bundles.getBoolean(args, EXTRA_CONFIRMATION_ENABLED, false);
        mIndicatorVisibility = Bundles.getBoolean(args, EXTRA_INDICATOR_VISIBILITY, true);
        // The indicator is always shown when confirmation is enabled.
        mIndicatorVisibility = mConfirmationEnabled && !mIndicatorVisibility || mIndicatorVisibility;

        // A selection saved before recreation replaces the argument value, and the argument value
        // is the default otherwise.
        mCheckedItem = Bundles.getInt(savedInstanceState, EXTRA_CHECKED_ITEM, mCheckedItem);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        // A nonempty icon array routes through the custom adapter; without icons the stock list
        // layouts are used.
        if (mIcons.length > 0) {
            SingleChoiceListAdapter adapter = SingleChoiceListAdapter.create(
                    builder.getContext(), mLabels, mIcons, mIndicatorVisibility);
            // setSingleChoiceItems draws the check mark and keeps the dialog open on a tap, which
            // lets confirmation wait for a button press after the user picks.
            if (mIndicatorVisibility) {
                builder.setSingleChoiceItems(adapter, mCheckedItem, this);
            } else {
                // setAdapter and setItems dismiss the dialog on a tap, so the pick is reported at
                // once from onClick.
                builder.setAdapter(adapter, this);
            }
        } else if (mIndicatorVisibility){
            builder.setSingleChoiceItems(mLabels, mCheckedItem, this);
        } else {
            builder.setItems(mLabels, this);
        }
        if (mConfirmationEnabled) {
            builder.setPositiveButton(mAffirmativeAction, this);
        }
        // This call and the next both set the negative button; when both actions are nonzero the
        // later call wins, so the button shows the alternative action and onClick returns
        // BUTTON_NEGATIVE with the selection instead of a cancel.
        if (mConfirmationEnabled && mDismissible && mDismissiveAction != 0) {
            builder.setNegativeButton(mDismissiveAction, this);
        }
        if (mConfirmationEnabled && mAlternativeAction != 0) {
            builder.setNegativeButton(mAlternativeAction, this);
        }
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(EXTRA_CHECKED_ITEM, mCheckedItem);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Row taps arrive with which set to the row position, zero or more, while buttons arrive
        // with the negative BUTTON_ constants, so the default branch handles rows.
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE: {
                // A nonzero alternative action makes the negative button a real answer carrying
                // the selection; otherwise it acts as a dismissal and reports RESULT_CANCELED.
                if (mAlternativeAction != 0) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_CHECKED_ITEM, mCheckedItem);
                    setResult(DialogInterface.BUTTON_NEGATIVE, intent);
                } else {
                    setResult(Activity.RESULT_CANCELED, new Intent());
                }
                finish();
                break;
            }
            case DialogInterface.BUTTON_POSITIVE: {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_CHECKED_ITEM, mCheckedItem);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            }
            default: {
                // With confirmation on, the tap only records the choice and the positive button
                // reports it later; without confirmation the pick is reported and the dialog
                // closes right away.
                mCheckedItem = which;
                Intent intent = new Intent();
                intent.putExtra(EXTRA_CHECKED_ITEM, mCheckedItem);
                if (!mConfirmationEnabled) {
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back presses and outside touches end up here and report RESULT_CANCELED with no
        // selection.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
    }

    /**
     * String labels win over resource ids if both keys are present; for ids {A, B}, each is
     * resolved through context.getString into a two-element array.
     */
    private static String[] getLabels(Context context, Bundle extra, String[] defaultLabels) {
        if (extra == null) {
            return defaultLabels;
        }
        String[] labelsStr = extra.getStringArray(EXTRA_LABELS_STR);
        if (labelsStr != null) {
            return labelsStr;
        }
        int[] labelResIds = extra.getIntArray(EXTRA_LABELS_RES);
        if (labelResIds != null) {
            String[] labels = new String[labelResIds.length];
            for (int index = 0; index < labelResIds.length; index++) {
                labels[index] = context.getString(labelResIds[index]);
            }
            return labels;
        }
        return defaultLabels;
    }

    /**
     * B is the concrete builder type, so every setter returns it and chained calls keep subclass
     * methods; the unchecked casts rely on subclasses passing their own type as B.
     */
    protected abstract static class BuilderBase<
            B extends BuilderBase, D extends SingleChoiceDialogFragment>
            extends AlertDialogFragment.BuilderBase<B, D> {

        protected BuilderBase(Context context, Class<? extends D> clazz) {
            super(context, clazz);
        }

        /**
         * Sets labels.
         *
         * @param labels labels.
         * @return this builder.
         */
        @SuppressWarnings("unchecked")
        public B setLabels(String[] labels) {
            // Removing the id key keeps the bundle holding a single label source after switching
            // from ids to strings.
            mArgs.remove(EXTRA_LABELS_RES);
            mArgs.putStringArray(EXTRA_LABELS_STR, labels);
            return (B) this;
        }

        /**
         * Sets labels.
         *
         * @param labelResIds resource ids of labels.
         * @return this builder.
         */
        @SuppressWarnings("unchecked")
        public B setLabels(int[] labelResIds) {
            // Dropping string labels matters here because getLabels checks strings first and would
            // otherwise ignore these ids.
            mArgs.remove(EXTRA_LABELS_STR);
            mArgs.putIntArray(EXTRA_LABELS_RES, labelResIds);
            return (B) this;
        }

        /**
         * Sets icons.
         *
         * @param iconRes resource ids of icons.
         * @return this builder.
         */
        @SuppressWarnings("unchecked")
        public B setIcons(int[] iconRes) {
            // Icon positions line up with label positions, and a nonempty array switches
            // onCreateDialog to the custom adapter.
            mArgs.putIntArray(EXTRA_ICONS, iconRes);
            return (B) this;
        }

        /**
         * Sets checked item index.
         *
         * @param index checked item index.
         * @return this builder.
         */
        @SuppressWarnings("unchecked")
        public B setCheckedItem(int index) {
            // Row checked when the dialog opens; after recreation the saved selection replaces it.
            mArgs.putInt(EXTRA_CHECKED_ITEM, index);
            return (B) this;
        }

        /**
         * Enable the confirmation view or not.
         *
         * @param enabled show the view or not.
         * @return this builder.
         */
        @SuppressWarnings("unchecked")
        public B setConfirmationEnabled(boolean enabled) {
            // Turning this on adds the positive button and also forces the check indicator on in
            // onCreate.
            mArgs.putBoolean(EXTRA_CONFIRMATION_ENABLED, enabled);
            return (B) this;
        }

        /**
         * Indicate whether show indicator.
         *
         * @param visibility show the indicator or not.
         * @return this builder.
         */
        @SuppressWarnings("unchecked")
        public B setIndicatorVisibility(boolean visibility) {
            mArgs.putBoolean(EXTRA_INDICATOR_VISIBILITY, visibility);
            return (B) this;
        }
    }

    /**
     * A builder to create {@link SingleChoiceDialogFragment} instance.
     */
    public static class Builder extends BuilderBase<Builder, SingleChoiceDialogFragment> {

        /**
         * Constructor.
         *
         * @param context the context.
         */
        public Builder(
                @NonNull Context context) {
            super(context, SingleChoiceDialogFragment.class);
        }

        /**
         * The message and optional-action setters throw UnsupportedOperationException, so this
         * dialog only ever shows a title, the list and buttons.
         */
        @Override
        public Builder setMessage(int resId, String... args) {
            throw new UnsupportedOperationException("Currently not supported.");
        }

        @Override
        public Builder setMessage(String message) {
            throw new UnsupportedOperationException("Currently not supported.");
        }

        @Override
        public Builder setMessage(CharSequence charSequence) {
            throw new UnsupportedOperationException("Currently not supported.");
        }

        @Override
        public Builder setOptionalAction(int optionalAction) {
            throw new UnsupportedOperationException("Currently not supported.");
        }
    }

    /**
     * Adapter of (label, icon resource) pairs, used only when icons are given; each row is a
     * CheckedTextView inflated from one layout.
     */
    private static class SingleChoiceListAdapter extends ArrayAdapter<Pair<String, Integer>> {
        private LayoutInflater mInflater;

        private boolean mIndicatorVisibility;

        public static SingleChoiceListAdapter create(Context context,
                String[] labels, int[] icons, boolean indicatorVisibility) {
            List<Pair<String, Integer>> choices = new ArrayList<>();
            // Uses the longer array's length and pads the shorter side with null; labels of length
            // 3 and icons of length 1 give three pairs, and the last two have no icon.
            int size = Math.max(labels.length, icons.length);
            for (int i = 0; i < size; ++i) {
                String label = (i <= labels.length - 1) ? labels[i] : null;
                Integer icon = (i <= icons.length - 1) ? icons[i] : null;
                choices.add(Pair.create(label, icon));
            }
            return new SingleChoiceListAdapter(context, indicatorVisibility, choices);
        }

        private SingleChoiceListAdapter(Context context, boolean visible,
                List<Pair<String, Integer>> choices) {
            // Resource id 0 is passed because getView inflates the rows itself instead of leaving
            // that to ArrayAdapter.
            super(context, 0, choices);
            mInflater = LayoutInflater.from(context);
            mIndicatorVisibility = visible;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Recycled views are reused, so each setting below is reapplied or reset for every
            // position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.common_dialog_single_choice,
                        parent, false);
            }

            // Relies on the row layout's root being a CheckedTextView; any other root throws
            // ClassCastException.
            CheckedTextView itemView = (CheckedTextView) convertView;
            Pair<String, Integer> item = getItem(position);
            if (item != null) {
                itemView.setText(item.first);
            }
            if (!mIndicatorVisibility) {
                itemView.setCheckMarkDrawable(null);
            }
            // Clears any icon left over from a recycled row before the current position's icon, if
            // there is one, is set.
            itemView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            if (item != null && item.second != null) {
                Drawable drawable = ContextCompat.getDrawable(getContext(), item.second);
                if (drawable != null) {
                    itemView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            drawable, null, null, null);
                    // Reuses the view's start padding as the gap between the icon and the text.
                    itemView.setCompoundDrawablePadding(itemView.getPaddingStart());
                }
            }
            return convertView;
        }
    }
}
