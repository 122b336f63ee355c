/*
 * Lists the authorities of the social cloud services and shows, for each row, whether a token is
 * stored and whether it has expired. On construction a background task reads the services from the
 * provider, orders them with WhitelistUtils and collects their authority strings into a private
 * list. Its onPostExecute then copies them into the adapter's list and notifies observers. Each
 * getView builds a fresh ServiceTokenHandler for the row's authority, so every redraw reflects the
 * token state stored at that moment.
 */
package com.sonyericsson.album.debug.socialcloud.token;

import android.content.ContentResolver;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.common.ServiceTokenHandler;
import com.sonyericsson.album.online.common.ServiceTokenHandlerFactory;
import com.sonyericsson.album.online.socialcloud.WhitelistUtils;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.Service;
import com.sonyericsson.album.util.AsyncTaskWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Debug adapter that shows what services a user has authorized and if they
 * are expired or not.
 */
public class SocialCloudServiceAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Authority strings shown as rows; the same list object is handed to FillInServicesTask, which
     * appends to it once, in onPostExecute.
     */
    private final List<String> mServices;

    /**
     * The list starts empty and is filled by FillInServicesTask after its background load, so
     * getCount() is 0 until onPostExecute notifies the list.
     */
    public SocialCloudServiceAdapter(Context context) {
        mContext = context;
        mServices = new ArrayList<String>();
        new FillInServicesTask(mServices, mContext).execute();
    }

    @Override
    public int getCount() {
        return mServices.size();
    }

    @Override
    public Object getItem(int position) {
        return mServices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_debug_checked_item_two_rows, parent, false);
        }
        String service = mServices.get(position);

        // A handler is created on every bind rather than cached, so a notifyDataSetChanged after
        // changing a token or expire time shows the new values.
        ServiceTokenHandler tokenHandler = ServiceTokenHandlerFactory
                .create(service, mContext);

        CheckedTextView title = (CheckedTextView)view.findViewById(R.id.list_item_row_title);
        title.setText(service);

        // Checked means a non-empty token is stored; both null and an empty string count as no
        // token.
        title.setChecked(!TextUtils.isEmpty(tokenHandler.getToken()));

        TextView subtitle = (TextView)view.findViewById(R.id.list_item_row_subtitle);
        String expired;

        // The row whose authority equals the localized Flickr string skips the expiry check
        // entirely.
        if (mContext.getResources().getString(R.string.flickr).equals(service)) {
            expired = "unsupported";
        } else {
            expired = tokenHandler.hasExpired(System.currentTimeMillis()) ? "yes" : "no";
        }
        subtitle.setText("Expired: " + expired);
        return view;
    }

    private final class FillInServicesTask extends AsyncTaskWrapper<Void, Void, Void> {

        private final List<String> mServicesList;
        /**
         * Filled during the background pass and kept apart from the adapter's list, which is only
         * appended to in onPostExecute, so the adapter never sees a partly loaded list.
         */
        private final List<String> mLoadedServices = new ArrayList<String>();
        private final Context mContext;

        public FillInServicesTask(List<String> serviceList, Context context) {
            mServicesList = serviceList;
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void[] param) {
            ContentResolver resolver = mContext.getContentResolver();

            for (Service service : WhitelistUtils.getSortedArray(
                    SocialCloudProviderFacade.getServices(resolver), mContext)) {
                mLoadedServices.add(service.getAuthority());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mServicesList.addAll(mLoadedServices);
            // This is an inner class, so this calls the outer adapter's notifyDataSetChanged and
            // the list redraws with the loaded rows.
            notifyDataSetChanged();
        }
    }
}
