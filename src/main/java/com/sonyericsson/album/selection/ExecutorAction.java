/*
 * Contract for a selection action that runs with a context and reports its outcome.
 */
package com.sonyericsson.album.selection;

import android.content.Context;

interface ExecutorAction {

    ExecutorActionResult performAction(Context context);

}
