/*
 * Lists the social cloud servers and stores the tapped server's URL as the base URL. Tapping the
 * custom server first asks for an address. On OK the typed address is written into the shared
 * CUSTOM constant, then stored the same way. After storing, the user is told to restart and a
 * services sync is started.
 */
package com.sonyericsson.album.debug.socialcloud.server;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.sonyericsson.album.debug.DebugOptionsStore;
import com.sonyericsson.album.dialogs.TextInputDialogFragment;
import com.sonyericsson.album.online.socialcloud.syncer.SocialCloudSyncHelper;

public class ChangeSocialCloudServerFragment extends ListFragment {

    private SocialCloudServerAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new SocialCloudServerAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        final Server server = mAdapter.getItem(position);
        // Only CUSTOM asks for input, because the other servers have fixed URLs.
        if (server.isCustomServer()) {
            showTextInputDialog(server, new TextInputDialogFragment.OnClickListener() {
                @Override
                public void onClickOk(String name, boolean defaults) {
                    // This changes the enum constant itself, so the typed URL is still there the
                    // next time the list is drawn in this process.
                    server.setUrl(name);
                    changeServer(server);
                }
            });
        } else {
            changeServer(server);
        }
    }

    /**
     * Stores the URL, shows it in a restart notice, then starts a services sync on the application
     * context.
     */
    private void changeServer(Server server) {
        DebugOptionsStore.SocialCloud.setServerBaseUrl(getActivity(), server.getUrl());
        Toast.makeText(
                getActivity(),
                "Server URL was changed.\n"
                        + "Please restart Album to make this change take effect!\n"
                        + server.getUrl(), Toast.LENGTH_LONG).show();

        SocialCloudSyncHelper.launchServicesSync(
                getActivity().getApplicationContext(), true);
    }
    private void showTextInputDialog(Server server, TextInputDialogFragment.OnClickListener onClickListener) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Removes a dialog already showing under the same tag, so repeated taps don't stack
        // dialogs.
        Fragment prev = fragmentManager.findFragmentByTag("text_input_dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        // Putting the transaction on the back stack lets Back dismiss the dialog and undo the
        // removal.
        transaction.addToBackStack(null);

        String defaultUrl = server.getUrl();
        // CUSTOM has no URL until one is entered, so the field starts with the scheme prefix.
        if (defaultUrl == null) {
            defaultUrl = "https://";
        }
        TextInputDialogFragment newFragment = TextInputDialogFragment.newInstance(server.getName(), "Please enter a server address:", defaultUrl);
        newFragment.setClickListener(onClickListener);
        newFragment.show(transaction, "text_input_dialog");
    }

}
