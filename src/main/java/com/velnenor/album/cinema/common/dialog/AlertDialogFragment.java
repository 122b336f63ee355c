/*
 * Builds an alert dialog fragment whose title, message, buttons, cancelability and optional
 * checkbox are carried as fragment arguments. A BuilderBase subclass writes those values into the
 * argument Bundle, and onCreate reads them back into fields. onCreateDialog turns the fields into
 * an AlertDialog, so onCreate must run first. The click and cancel callbacks map each way of
 * leaving the dialog to a result code and an Intent, then call the base class finish to dismiss
 * and notify the listener.
 */
package com.velnenor.album.cinema.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnenor.album.cinema.R;
import com.velnenor.album.cinema.common.os.Bundles;

public class AlertDialogFragment extends BaseDialogFragment
        implements DialogInterface.OnClickListener {
    /**
     * Keys share the base class EXTRA prefix, so they sit in the same argument Bundle as the base
     * class flags. Only EXTRA_OPTIONAL_ACTION is public, because listeners read the checkbox state
     * from the result Intent under that key.
     */
    private static final String EXTRA_TITLE_STR = BaseDialogFragment.EXTRA + "TITLE_STR";
    private static final String EXTRA_TITLE_RES = BaseDialogFragment.EXTRA + "TITLE_RES";
    private static final String EXTRA_MESSAGE_STR = BaseDialogFragment.EXTRA + "MESSAGE_STR";
    private static final String EXTRA_MESSAGE_CHR = BaseDialogFragment.EXTRA + "MESSAGE_CHR";
    private static final String EXTRA_MESSAGE_RES = BaseDialogFragment.EXTRA + "MESSAGE_RES";
    private static final String EXTRA_MESSAGE_FORMAT_ARGS = BaseDialogFragment.EXTRA + "MESSAGE_FORMAT_ARGS";
    private static final String EXTRA_AFFIRMATIVE_ACTION = BaseDialogFragment.EXTRA + "AFFIRMATIVE_ACTION";
    private static final String EXTRA_ALTERNATIVE_ACTION = BaseDialogFragment.EXTRA + "ALTERNATIVE_ACTION";
    private static final String EXTRA_DISMISSIVE_ACTION = BaseDialogFragment.EXTRA + "DISMISSIVE_ACTION";
    private static final String EXTRA_DISMISSIBLE = BaseDialogFragment.EXTRA + "DISMISSIBLE";
    public static final String EXTRA_OPTIONAL_ACTION = BaseDialogFragment.EXTRA + "OPTIONAL_ACTION";

    protected String mTitle;
    private CharSequence mMessage;
    protected int mAffirmativeAction;
    protected int mAlternativeAction;
    protected int mDismissiveAction;
    protected boolean mDismissible;
    private int mOptionalAction;
    /**
     * Assigned only when onCreateDialog inflates the checkbox layout; getResult reads it under the
     * same nonzero mOptionalAction condition.
     */
    private CheckBox mOptionalActionCheckbox;

    /**
     * Each setter writes into the base builder's mArgs and returns this cast to B, so a subclass
     * builder keeps its own type while chaining.
     */
    public static abstract class BuilderBase<B extends BuilderBase, D extends AlertDialogFragment>
            extends BaseDialogFragment.BuilderBase<B, D> {

        protected BuilderBase(Context context, Class<? extends D> clazz) {
            super(context, clazz);
        }

        /**
         * The two title forms are exclusive: each setter removes the other key, so only the last
         * call counts.
         */
        public B setTitle(int titleRes) {
            mArgs.putInt(EXTRA_TITLE_RES, titleRes);
            mArgs.remove(EXTRA_TITLE_STR);
            //noinspection unchecked
            return (B) this;
        }

        public B setTitle(String title) {
            mArgs.putString(EXTRA_TITLE_STR, title);
            mArgs.remove(EXTRA_TITLE_RES);
            //noinspection unchecked
            return (B) this;
        }

        /**
         * The format args are stored next to the resource id. Each message setter removes the keys
         * of the other forms, so only the last call's form remains for getMessage.
         */
        public B setMessage(int messageRes, String... formatArgs) {
            mArgs.putInt(EXTRA_MESSAGE_RES, messageRes);
            mArgs.putStringArray(EXTRA_MESSAGE_FORMAT_ARGS, formatArgs);
            mArgs.remove(EXTRA_MESSAGE_STR);
            mArgs.remove(EXTRA_MESSAGE_CHR);
            //noinspection unchecked
            return (B) this;
        }

        public B setMessage(String message) {
            mArgs.putString(EXTRA_MESSAGE_STR, message);
            mArgs.remove(EXTRA_MESSAGE_CHR);
            mArgs.remove(EXTRA_MESSAGE_RES);
            mArgs.remove(EXTRA_MESSAGE_FORMAT_ARGS);
            //noinspection unchecked
            return (B) this;
        }

        public B setMessage(CharSequence message) {
            mArgs.putCharSequence(EXTRA_MESSAGE_CHR, message);
            mArgs.remove(EXTRA_MESSAGE_STR);
            mArgs.remove(EXTRA_MESSAGE_RES);
            mArgs.remove(EXTRA_MESSAGE_FORMAT_ARGS);
            //noinspection unchecked
            return (B) this;
        }

        public B setAffirmativeAction(int action) {
            mArgs.putInt(EXTRA_AFFIRMATIVE_ACTION, action);
            //noinspection unchecked
            return (B) this;
        }

        /**
         * Dismissive and alternative actions both become the negative button, so each setter
         * clears the other key.
         */
        public B setDismissiveAction(int action) {
            mArgs.putInt(EXTRA_DISMISSIVE_ACTION, action);
            mArgs.remove(EXTRA_ALTERNATIVE_ACTION);
            //noinspection unchecked
            return (B) this;
        }

        public B setAlternativeAction(int action) {
            mArgs.putInt(EXTRA_ALTERNATIVE_ACTION, action);
            mArgs.remove(EXTRA_DISMISSIVE_ACTION);
            //noinspection unchecked
            return (B) this;
        }

        public B setDismissible(boolean dismissible) {
            mArgs.putBoolean(EXTRA_DISMISSIBLE, dismissible);
            //noinspection unchecked
            return (B) this;
        }

        /**
         * A nonzero string resource here makes onCreateDialog show a checkbox with that label. Its
         * checked state is returned in every result Intent.
         */
        public B setOptionalAction(int action) {
            mArgs.putInt(EXTRA_OPTIONAL_ACTION, action);
            //noinspection unchecked
            return (B) this;
        }
    }

    public static class Builder extends BuilderBase<Builder, AlertDialogFragment> {
        public Builder(@NonNull Context context) {
            super(context, AlertDialogFragment.class);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity act = getActivity();
        Bundle args = getArguments();
        // The current field value is the default, so a title assigned before onCreate survives
        // when the arguments carry none.
        mTitle = getTitle(act, args, mTitle);
        mMessage = getMessage(act, args, "");
        // Without an explicit affirmative action, the positive button uses the platform OK label;
        // passing 0 removes the button.
        mAffirmativeAction = Bundles.getInt(args, EXTRA_AFFIRMATIVE_ACTION, android.R.string.ok);
        mAlternativeAction = Bundles.getInt(args, EXTRA_ALTERNATIVE_ACTION);
        mDismissiveAction = Bundles.getInt(args, EXTRA_DISMISSIVE_ACTION);
        mDismissible = Bundles.getBoolean(args, EXTRA_DISMISSIBLE, true);
        mOptionalAction = Bundles.getInt(args, EXTRA_OPTIONAL_ACTION);
        // An empty or missing title selects STYLE_NO_TITLE. setCancelable ties back-press and
        // outside-touch cancelling to mDismissible, which defaults to true.
        setStyle(TextUtils.isEmpty(mTitle) ? STYLE_NO_TITLE : STYLE_NORMAL, 0);
        setCancelable(mDismissible);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (!TextUtils.isEmpty(mTitle)) {
            builder.setTitle(mTitle);
        }
        // A button is added only when its string resource id is nonzero; the id is used as the
        // button label.
        if (mAffirmativeAction != 0) {
            builder.setPositiveButton(mAffirmativeAction, this);
        }
        if (mDismissiveAction != 0) {
            builder.setNegativeButton(mDismissiveAction, this);
        }
        // If the arguments hold both a dismissive and an alternative action, this call runs second
        // and replaces the negative button label.
        if (mAlternativeAction != 0) {
            builder.setNegativeButton(mAlternativeAction, this);
        }
        // With no optional action the message goes through setMessage. Otherwise the layout's
        // TextView shows the message next to the checkbox, and the layout must contain views with
        // android.R.id.message and android.R.id.checkbox.
        if (mOptionalAction == 0) {
            builder.setMessage(mMessage);
        } else {
            View v = LayoutInflater.from(builder.getContext())
                    .inflate(R.layout.common_dialog_alert, null);
            TextView message = (TextView) v.findViewById(android.R.id.message);
            message.setText(mMessage);
            mOptionalActionCheckbox = (CheckBox) v.findViewById(android.R.id.checkbox);
            mOptionalActionCheckbox.setText(mOptionalAction);
            builder.setView(v);
        }
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Maps the clicked button to a result code. For example, after setAlternativeAction(x), a
        // negative click reports RESULT_ALTERNATIVE (-2). The default branch catches any other
        // button, such as neutral, which this class never adds. finish then dismisses the dialog
        // and notifies the listener.
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
            // The negative button carries either the alternative or the dismissive action
            if (mAlternativeAction == 0) {
                setResult(OnDialogResultListener.RESULT_DISMISSIVE, getResult());
            } else {
                setResult(OnDialogResultListener.RESULT_ALTERNATIVE, getResult());
            }
            break;
        case DialogInterface.BUTTON_POSITIVE:
            setResult(OnDialogResultListener.RESULT_AFFIRMATIVE, getResult());
            break;
        default:
            setResult(OnDialogResultListener.RESULT_DISMISSIVE, getResult());
            break;
        }
        finish();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        setResult(OnDialogResultListener.RESULT_DISMISSIVE, getResult());
        finish();
    }

    /**
     * The string key wins over the resource key. A null Bundle, no key, or a resource id of 0
     * returns defaultTitle.
     */
    private static String getTitle(Context context, Bundle args, String defaultTitle) {
        if (args == null) {
            return defaultTitle;
        }
        if (args.containsKey(EXTRA_TITLE_STR)) {
            return args.getString(EXTRA_TITLE_STR);
        } else if (args.containsKey(EXTRA_TITLE_RES)) {
            int res = args.getInt(EXTRA_TITLE_RES);
            return res == 0 ? defaultTitle : context.getString(res);
        }
        return defaultTitle;
    }

    /**
     * The precedence is the plain string, then the CharSequence, then the resource. For a
     * resource, the stored format args fill its placeholders: a resource "Delete %1$s items?" with
     * formatArgs {"3"} yields "Delete 3 items?". A resource id of 0 returns defaultMessage.
     */
    private static CharSequence getMessage(Context context, Bundle args, String defaultMessage) {
        if (args == null) {
            return defaultMessage;
        }
        if (args.containsKey(EXTRA_MESSAGE_STR)) {
            return args.getString(EXTRA_MESSAGE_STR);
        } else if (args.containsKey(EXTRA_MESSAGE_CHR)) {
            return args.getCharSequence(EXTRA_MESSAGE_CHR);
        } else if (args.containsKey(EXTRA_MESSAGE_RES)) {
            int res = args.getInt(EXTRA_MESSAGE_RES);
            if (res == 0) {
                return defaultMessage;
            }
            String[] formatArgs = args.getStringArray(EXTRA_MESSAGE_FORMAT_ARGS);
            return formatArgs == null ?
                    context.getString(res) : context.getString(res, (Object[]) formatArgs);
        }
        return defaultMessage;
    }

    @NonNull
    private Intent getResult() {
        Intent data = new Intent();
        if (mOptionalAction != 0) {
            data.putExtra(EXTRA_OPTIONAL_ACTION, mOptionalActionCheckbox.isChecked());
        }
        return data;
    }
}
