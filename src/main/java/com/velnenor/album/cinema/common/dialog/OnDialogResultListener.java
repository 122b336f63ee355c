/*
 * Receives a dialog's tag, result code and data. The codes reuse Activity's cancelled and OK
 * values, with -2 for the alternative choice and RESULT_FIRST_USER as the start of custom codes.
 */
package com.velnenor.album.cinema.common.dialog;

import android.app.Activity;
import android.content.Intent;

public interface OnDialogResultListener {
    int RESULT_DISMISSIVE = Activity.RESULT_CANCELED;
    int RESULT_AFFIRMATIVE = Activity.RESULT_OK;
    int RESULT_ALTERNATIVE = -2;
    int RESULT_FIRST_USER = Activity.RESULT_FIRST_USER;

    void onDialogResult(String tag, int resultCode, Intent data);
}
