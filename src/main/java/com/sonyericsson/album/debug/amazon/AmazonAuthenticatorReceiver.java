/*
 * Shows a short toast for each login or logout result broadcast. The action string picks login or
 * logout wording, and the integer result extra picks success (0), failure with an error code (1),
 * or cancel (-1). Other actions and other result values show nothing.
 */
package com.sonyericsson.album.debug.amazon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.Objects;

/**
 * A broadcast receiver implementation that shows a toast notifying about changes in login/logout state for the
 * authenticator service.
 */
public class AmazonAuthenticatorReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the result extra reads as -1, so it is reported as canceled.
        int resultCode = intent.getIntExtra("com.velnenor.album.amazon.intent.extra.RESULT", -1);
        // Objects.toString turns a null action into "", which avoids a NullPointerException in the
        // string switch and falls through to default.
        switch (Objects.toString(intent.getAction(), "")) {
            case "com.velnenor.album.amazon.intent.action.LOGIN":
                if (resultCode == 0) {
                    Toast.makeText(context, "Logged in.", Toast.LENGTH_SHORT).show();
                } else if (resultCode == 1) {
                    // A missing error code extra shows as -1, giving "Login failed. (-1)".
                    Toast.makeText(context, "Login failed. (" + intent.getIntExtra(
                            "com.velnenor.album.amazon.intent.extra.ERROR_CODE", -1) + ")", Toast.LENGTH_SHORT)
                            .show();
                } else if (resultCode == -1) {
                    Toast.makeText(context, "Login canceled.", Toast.LENGTH_SHORT).show();
                }
                break;
            case "com.velnenor.album.amazon.intent.action.LOGOUT":
                if (resultCode == 0) {
                    Toast.makeText(context, "Logged out.", Toast.LENGTH_SHORT).show();
                } else if (resultCode == 1) {
                    Toast.makeText(context, "Logout failed. (" + intent.getIntExtra(
                            "com.velnenor.album.amazon.intent.extra.ERROR_CODE", -1) + ")", Toast.LENGTH_SHORT)
                            .show();
                } else if (resultCode == -1) {
                    Toast.makeText(context, "Logout canceled.", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

}
