/*
 * Builds a dialog without a title whose only list shows the rows of a given adapter; createDialog
 * is the only way to get one, because the constructor is private.
 */
package com.sonyericsson.album.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.sonyericsson.album.R;

/**
 * Search dialog.
 */
public final class SearchDialog extends Dialog {

    /**
     * Creates an instance of SearchDialog.
     *
     * @param context The context
     */
    private SearchDialog(final Context context) {
        super(context);
    }

    public static SearchDialog createDialog(final Context context, final BaseAdapter adapter) {
        SearchDialog dialog = new SearchDialog(context);
        // A window feature must be requested before setContentView, and the content must be set
        // before setAdapter can find the list.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.search_dialog);
        dialog.setAdapter(adapter);
        return dialog;
    }

    private void setAdapter(final BaseAdapter adapter) {
        ListView list = (ListView)findViewById(R.id.search_result_list);
        if (list != null) {
            list.setAdapter(adapter);
        } else {
            // Fails at once when the layout lacks the list view.
            throw new IllegalStateException("Could not find view from dialog");
        }
    }
}
