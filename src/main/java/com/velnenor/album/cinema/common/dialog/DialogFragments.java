/*
 * Static entry points that return fresh builders for the alert and single-choice dialog fragments,
 * ready for chained setters and build.
 */
package com.velnenor.album.cinema.common.dialog;

import android.content.Context;
import android.support.annotation.NonNull;

public class DialogFragments {
    private DialogFragments() {
    }

    public static AlertDialogFragment.Builder alert(@NonNull Context context) {
        return new AlertDialogFragment.Builder(context);
    }

    public static SingleChoiceDialogFragment.Builder singleChoice(@NonNull Context context) {
        return new SingleChoiceDialogFragment.Builder(context);
    }
}
