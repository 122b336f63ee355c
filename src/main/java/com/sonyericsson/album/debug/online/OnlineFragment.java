/*
 * Shows the online debug list and runs the clicked action: its one action issues a delete on the
 * social cloud provider's content URI with no selection and reports the outcome in a toast.
 */
package com.sonyericsson.album.debug.online;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProvider;

public class OnlineFragment extends ListFragment {
    private OnlineAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new OnlineAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        OnlineAdapter.Action action = mAdapter.getItem(position);
        switch (action) {
            case DELETE_SOCIAL_CLOUD_PROVIDER:
                // Null selection and arguments ask the provider to delete without a filter; the
                // call runs on the main thread inside the click callback.
                int rowsDeleted = getActivity().getContentResolver().delete(
                        SocialCloudProvider.CONTENT_URI, null, null);
                showResultToast(rowsDeleted);
                break;
            default:
                throw new IllegalArgumentException(
                        "Did not recognize the clicked item");
        }
    }

    private void showResultToast(int rowsDeleted) {
        Activity activity = getActivity();
        // A count of 0 shows the failure toast, including when the table was already empty.
        if (rowsDeleted > 0) {
            Toast.makeText(activity, "Successfully deleted db", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Failed to delete db", Toast.LENGTH_SHORT).show();
        }
    }
}
