/*
 * Lists the selectable servers and switches to the tapped one. A fixed entry is switched to at
 * once, with the account and database dropped. The custom entry first opens a text input dialog;
 * its OK handler stores the typed address on the enum constant and switches, with the dialog's
 * check box deciding whether to keep the account and database. The switch runs through
 * ServerSwitcher, whose callback shows a toast and refreshes the list only on success.
 */
package com.sonyericsson.album.debug.playmemories.server;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.sonyericsson.album.dialogs.TextInputDialogFragment;

public class ChangeServerFragment extends ListFragment {
    private ServerAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new ServerAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final Server server = mAdapter.getItem(position);
        // The custom entry has no fixed address, so the user supplies one, and the switch happens
        // later, when OK is pressed rather than on this tap.
        if (server.isCustomServer()) {
            showTextInputDialog(server, new TextInputDialogFragment.OnClickListener() {
                @Override
                public void onClickOk(String inputText, boolean checkBoxChecked) {
                    // This writes to the shared enum constant, so the typed address stays on the
                    // custom entry and shows as its subtitle while the process lives.
                    server.setUrl(inputText);
                    changeServer(server, checkBoxChecked);
                }
            });
        } else {
            boolean isKeepAccountAndDb = false;
            changeServer(server, isKeepAccountAndDb);
        }
        l.invalidate();
    }

    private void changeServer(final Server newServer, boolean isKeepAccountAndDb) {
        ServerSwitcher.changeServer(getActivity(), newServer.getUrl(), isKeepAccountAndDb,
                new ServerSwitcher.ServerChangedCallback() {
                    @Override
                    public void onServerChanged(boolean isSuccess) {
                        if (isSuccess) {
                            String msg = "Server was changed to " + newServer.getUrl();
                            Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    private void showTextInputDialog(Server server, TextInputDialogFragment.OnClickListener listener) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any dialog already shown under the same tag is removed first, so a repeated tap does not
        // stack a second one; adding the transaction to the back stack lets Back dismiss the
        // dialog.
        Fragment prev = getFragmentManager().findFragmentByTag("text_input_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        String initialValue = server.getUrl();
        // Before any address has been entered, the custom entry's address is null, so the field is
        // prefilled with the scheme prefix instead.
        initialValue = initialValue == null ? "https://" : initialValue;
        TextInputDialogFragment fragment = TextInputDialogFragment.newInstance(server.getName(),
                "Please enter a server address:", initialValue, "Keep SNEI account and database");
        fragment.setClickListener(listener);
        fragment.show(ft, "text_input_dialog");

    }
}
