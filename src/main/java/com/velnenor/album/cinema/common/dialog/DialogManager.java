/*
 * Shows, finds and dismisses dialog fragments through a headless fragment, added once per
 * FragmentManager under its class name. The dialogs live in that fragment's child FragmentManager.
 * DialogManager itself only forwards calls, so several instances for one FragmentManager share the
 * same state. Requests arriving while the headless fragment is not resumed are queued and replayed
 * in onResume. Dialogs are regular or transient, and showing one removes the regular dialogs,
 * while for-result dialogs receive the current listener.
 */
package com.velnenor.album.cinema.common.dialog;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.velnenor.album.cinema.common.util.TaskHolder;

import java.util.ArrayList;
import java.util.List;

public class DialogManager {
    private final DialogManagerFragment mManager;

    private DialogManager(DialogManagerFragment manager) {
        mManager = manager;
    }

    @NonNull
    public static DialogManager from(@NonNull FragmentManager fm) {
        // executePendingTransactions makes the add take effect immediately. A later from call on
        // the same FragmentManager then finds this fragment instead of adding a second one.
        DialogManagerFragment manager =
                (DialogManagerFragment) fm.findFragmentByTag(DialogManagerFragment.class.getName());
        if (manager == null) {
            manager = new DialogManagerFragment();
            fm.beginTransaction().add(manager, DialogManagerFragment.class.getName()).commit();
            fm.executePendingTransactions();
        }
        return new DialogManager(manager);
    }

    public void dismissDialog(@NonNull String tag) {
        mManager.dismissDialog(tag);
    }

    public void dismissAllDialogs() {
        mManager.dismissAllDialogs();
    }

    public void dismissTransientDialog() {
        mManager.dismissTransientDialog();
    }

    /**
     * The four show variants differ only in the transient flag (third argument) and the for-result
     * flag (fourth argument).
     */
    public void showDialogForResult(@NonNull DialogFragment dialog, @NonNull String tag) {
        mManager.showDialog(dialog, tag, false, true);
    }

    public void showDialog(@NonNull DialogFragment dialog, @NonNull String tag) {
        mManager.showDialog(dialog, tag, false, false);
    }

    public void showTransientDialogForResult(@NonNull DialogFragment dialog, @NonNull String tag) {
        mManager.showDialog(dialog, tag, true, true);
    }

    public void showTransientDialog(@NonNull DialogFragment dialog, @NonNull String tag) {
        mManager.showDialog(dialog, tag, true, false);
    }

    @Nullable
    public <T extends DialogFragment> T findDialog(@NonNull String tag) {
        return mManager.findDialog(tag);
    }

    public void setOnDialogResultListener(@Nullable OnDialogResultListener listener) {
        mManager.setListener(listener);
    }

    public boolean isShowing(@NonNull String tag) {
        return mManager.isShowing(tag);
    }

    public static final class DialogManagerFragment extends Fragment {
        /**
         * Holds runnables that runOnTime deferred; onResume runs them through executeAll.
         */
        private final TaskHolder mTaskHolder = new TaskHolder();
        private OnDialogResultListener mListener;

        @Override
        public void onResume() {
            super.onResume();
            mTaskHolder.executeAll();
        }

        private void dismissDialog(@NonNull final String tag) {
            runOnTime(new Runnable() {
                @Override
                public void run() {
                    dismissDialogImpl(tag);
                }
            });
        }

        /**
         * An IllegalStateException while finding or dismissing is swallowed, so that request is
         * dropped without notice.
         */
        private void dismissDialogImpl(@NonNull String tag) {
            try {
                DialogFragment dialog = findDialog(tag);
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (IllegalStateException ignored) {
            }
        }

        private void showDialog(@NonNull final DialogFragment dialog,
                @NonNull final String tag, final boolean isVolatile, final boolean forResult) {
            runOnTime(new Runnable() {
                @Override
                public void run() {
                    showDialogImpl(dialog, tag, isVolatile, forResult);
                }
            });
        }

        private void showDialogImpl(@NonNull DialogFragment dialog,
                @NonNull String tag, boolean isVolatile, boolean forResult) {
            // A transient show requests dismissal of every transient dialog. A regular show
            // dismisses only a dialog already registered under the same tag.
            if (isVolatile) {
                dismissTransientDialog();
            } else {
                dismissDialogImpl(tag);
            }
            try {
                // Flushes queued transactions, so getDialogFragments sees the current dialogs
                // before the new transaction is built.
                getChildFragmentManager().executePendingTransactions();
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // Regular dialogs are removed in the same back-stack transaction that adds the new
                // dialog. Popping it, for example with back, restores them. If regular dialog A is
                // open and transient T is shown, A is removed and T added; popping brings A back.
                for (DialogFragment current : getDialogFragments()) {
                    if (!isTransient(current)) {
                        transaction.remove(current);
                    }
                }
                transaction.addToBackStack(null);
                // The flags go into the arguments before show. markForResult also installs the
                // current listener, and a null listener becomes the base class no-op.
                if (isVolatile && dialog instanceof BaseDialogFragment) {
                    ((BaseDialogFragment) dialog).markTransient();
                }
                if (forResult && dialog instanceof BaseDialogFragment) {
                    ((BaseDialogFragment) dialog).markForResult();
                    ((BaseDialogFragment) dialog).setListener(mListener);
                }
                dialog.show(transaction, tag);
            } catch (IllegalStateException ignored) {
            }
        }

        private void dismissAllDialogs() {
            runOnTime(new Runnable() {
                @Override
                public void run() {
                    dismissAllDialogsImpl(false);
                }
            });
        }

        private void dismissTransientDialog() {
            runOnTime(new Runnable() {
                @Override
                public void run() {
                    dismissAllDialogsImpl(true);
                }
            });
        }

        /**
         * Compares flags by equality, so true dismisses only transient dialogs and false only
         * regular ones. dismissAllDialogs therefore leaves transient dialogs open.
         */
        private void dismissAllDialogsImpl(boolean transientOnly) {
            try {
                for (DialogFragment dialog : getDialogFragments()) {
                    if (isTransient(dialog) == transientOnly) {
                        dialog.dismiss();
                    }
                }
            } catch (IllegalStateException ignored) {
            }
        }

        @Nullable
        private <T extends DialogFragment> T findDialog(@NonNull String tag) {
            // Only fragments that show as dialogs count; a DialogFragment under this tag but
            // embedded as a plain view yields null.
            Fragment dialog = getChildFragmentManager().findFragmentByTag(tag);
            if (dialog instanceof DialogFragment && ((DialogFragment) dialog).getShowsDialog()) {
                //noinspection unchecked
                return (T) dialog;
            }
            return null;
        }

        private boolean isShowing(@NonNull String tag) {
            DialogFragment dialog = findDialog(tag);
            // Requires the Dialog object to exist and be visible, not only the fragment to be
            // registered.
            return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing();
        }

        private boolean isTransient(@NonNull DialogFragment dialog) {
            return dialog instanceof BaseDialogFragment
                    && ((BaseDialogFragment) dialog).isTransient();
        }

        /**
         * Runs immediately rather than through runOnTime. It updates the stored listener and every
         * existing for-result dialog, and dialogs shown later pick it up in showDialogImpl.
         */
        private void setListener(@Nullable OnDialogResultListener listener) {
            mListener = listener;
            for (DialogFragment dialog : getDialogFragments()) {
                if (dialog instanceof BaseDialogFragment
                        && ((BaseDialogFragment) dialog).isForResult()) {
                    ((BaseDialogFragment) dialog).setListener(listener);
                }
            }
        }

        private List<DialogFragment> getDialogFragments() {
            List<DialogFragment> dialogs = new ArrayList<>();
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            // getFragments can return null here, which yields an empty list. A null entry in the
            // list fails the instanceof check and is skipped.
            if (fragments == null) {
                return dialogs;
            }
            for (Fragment fragment : fragments) {
                if (!(fragment instanceof DialogFragment)) {
                    continue;
                }
                if (((DialogFragment) fragment).getShowsDialog()) {
                    dialogs.add((DialogFragment) fragment);
                }
            }
            return dialogs;
        }

        /**
         * Runs the request now if this fragment is resumed; otherwise queues it until the next
         * onResume.
         */
        private void runOnTime(Runnable runnable) {
            if (isResumed()) {
                runnable.run();
            } else {
                mTaskHolder.add(runnable);
            }
        }
    }
}
