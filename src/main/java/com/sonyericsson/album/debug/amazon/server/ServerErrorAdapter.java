/*
 * Feeds the debug server error list with one row per Action value, each showing the API text and,
 * on a second line, the error currently stored for it. The constructor copies Action.values() in
 * declaration order, so item indexes follow the enum order. getView reads the stored error through
 * a new AmazonDebugServerError on each call, so notifyDataSetChanged is enough to show changed
 * settings.
 */
package com.sonyericsson.album.debug.amazon.server;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sonyericsson.album.amazon.debug.server.AmazonDebugServerError;

import java.util.ArrayList;
import java.util.List;

public class ServerErrorAdapter extends BaseAdapter {

    /**
     * Each value pairs the API text, which is both the row label and the settings key, with the
     * row layout kind it uses.
     */
    protected enum Action {
        UPLOAD("AmazonCloudDriveClient#uploadFile", ViewType.TEXT_VIEW),
        DOWNLOAD("AmazonCloudDriveClient#downloadFile", ViewType.TEXT_VIEW),
        AUTHORIZE("AmazonAuthorizationManager#authorization", ViewType.TEXT_VIEW),
        SIGNOUT("AuthorizationManager#signout", ViewType.TEXT_VIEW),
        GET_TOKEN("AuthorizationManager#getToken", ViewType.TEXT_VIEW),
        LIST_NODES("AmazonCloudDriveClient#listNodes", ViewType.TEXT_VIEW),
        LIST_NODES_IN_TRASH("AmazonCloudDriveClient#listNodesInTrash", ViewType.TEXT_VIEW),
        GET_CHANGES("AmazonCloudDriveClient#getChanges", ViewType.TEXT_VIEW),
        GET_ACCOUNT_QUOTA("AmazonCloudDriveClient#getAccountQuota", ViewType.TEXT_VIEW),
        CREATE_NODE("AmazonCloudDriveClient#createNode", ViewType.TEXT_VIEW),
        UPDATE_NODE("AmazonCloudDriveClient#updateNode", ViewType.TEXT_VIEW),
        GET_NODE("AmazonCloudDriveClient#getNode", ViewType.TEXT_VIEW),
        MOVE_TO_TRASH("AmazonCloudDriveClient#moveNodeToTrash", ViewType.TEXT_VIEW),
        GET_ACCOUNT_ENDPOINT("AmazonCloudDriveClient#getAccountEndpoint", ViewType.TEXT_VIEW);

        private final String mText;
        private final ViewType mViewType;

        private Action(final String text, final ViewType viewType) {
            mText = text;
            mViewType = viewType;
        }
    }

    /**
     * Row layout kinds. mType is the id returned from getItemViewType and must stay within 0 to
     * getViewTypeCount minus one, here 0 or 1.
     */
    private enum ViewType {
        TEXT_VIEW(0),
        CHECKED_TEXT_VIEW(1);

        private final int mType;

        private ViewType(final int type) {
            mType = type;
        }
    }

    private final List<Action> mList = new ArrayList<Action>();
    private Context mContext;
    private final LayoutInflater mLayoutInflater;

    /**
     * Creates an adapter listing every action.
     *
     * @param context the context used to inflate views and read the settings
     */
    public ServerErrorAdapter(final Context context) {
        // The order of this loop decides row order, so getItem(i) returns the i-th enum constant.
        for (Action action : Action.values()) {
            mList.add(action);
        }
        mContext = context;
        mLayoutInflater = (LayoutInflater)context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Action getItem(final int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public int getItemViewType(final int position) {
        return mList.get(position).mViewType.mType;
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {
        View view = convertView;
        Action action = mList.get(position);
        switch (action) {
            case UPLOAD:
            case DOWNLOAD:
            case AUTHORIZE:
            case SIGNOUT:
            case GET_TOKEN:
            case LIST_NODES:
            case LIST_NODES_IN_TRASH:
            case GET_CHANGES:
            case GET_ACCOUNT_QUOTA:
            case CREATE_NODE:
            case UPDATE_NODE:
            case GET_NODE:
            case MOVE_TO_TRASH:
            case GET_ACCOUNT_ENDPOINT:
                // Every Action uses TEXT_VIEW, and the list only recycles views of the same type,
                // so a non-null convertView here is a TextView from simple_list_item_1.
                if (view == null) {
                    view = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);
                }
                // Settings are read fresh for each row; UPLOAD, for example, shows
                // "AmazonCloudDriveClient#uploadFile" with the stored error text on the line
                // below.
                AmazonDebugServerError debugServerError = new AmazonDebugServerError(mContext);
                String error = debugServerError.getError(action.mText);
                ((TextView)view).setText(action.mText + "\n" + error);
                break;
            default:
                // Unreachable while every Action is listed above; a constant without a case here
                // fails when its row is drawn.
                throw new IllegalArgumentException("Did not recognize action: " + action);
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Counts both ViewType values, giving 2 even though rows use only type 0, so every
        // returned type id stays in range.
        return ViewType.values().length;
    }
}
