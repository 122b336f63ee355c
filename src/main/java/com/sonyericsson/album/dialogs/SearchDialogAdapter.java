package com.sonyericsson.album.dialogs;

import android.content.Context;
import android.location.Address;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sonyericsson.album.R;

import java.util.List;

/**
 * Adapter to display addresses in a list. The layout is defined in search_dialog_puppy.xml
 */
public class SearchDialogAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Kept as given; count and items are read from it on every call.
     */
    private final List<Address> mAddresses;
    private OnClickListener mListener;

    /**
     * A listener interface to track when an Address has been clicked.
     */
    public interface OnClickListener {
        /**
         * Called when an item has been clicked.
         *
         * @param position The position in the adapter data set
         */
        void onClick(int position);
    }

    /**
     * Create a new adapter.
     *
     * @param context The context
     * @param addresses The addresses to show
     */
    public SearchDialogAdapter(final Context context, final List<Address> addresses) {
        mContext = context;
        mAddresses = addresses;
    }

    @Override
    public int getCount() {
        return mAddresses.size();
    }

    @Override
    public Address getItem(final int position) {
        return mAddresses.get(position);
    }

    /**
     * Specifies an Address click listener.
     *
     * @param listener The listener
     */
    public void setOnClickListener(final OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public long getItemId(final int position) {
        // Ids equal positions, so an id stays tied to an address only while the list is unchanged.
        return position; // constant ids.
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view;
        // Reuses a recycled row when one is passed in, inflating only otherwise.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = li.inflate(R.layout.search_dialog_puppy, null);
        } else {
            view = convertView;
        }
        TextView textView = (TextView)view.findViewById(R.id.search_dialog_text);

        Address address = mAddresses.get(position);
        // Search for interesting address parts that may be empty
        StringBuilder sb = new StringBuilder();
        // Parts are joined in this fixed order and null parts are skipped, e.g. "A", null, "B",
        // null, null, "C" gives "A, B, C".
        addAddress(address.getThoroughfare(), sb, false);
        addAddress(address.getFeatureName(), sb, false);
        addAddress(address.getAdminArea(), sb, false);
        addAddress(address.getSubLocality(), sb, false);
        addAddress(address.getLocality(), sb, false);
        addAddress(address.getCountryName(), sb, true);

        textView.setText(sb.toString());
        // The position travels in the tag and is read back in mClickListener; it is set on every
        // bind because rows are recycled.
        textView.setTag(position);
        textView.setOnClickListener(mClickListener);
        return view;
    }

    /**
     * Adds an address.
     *
     * @param addressPart What to add
     * @param sb The string builder to store the parts into
     * @param last Whether the part is the last one
     * @return True if anything was added
     */
    protected boolean addAddress(final String addressPart,
                                 final StringBuilder sb, final boolean last) {
        if (addressPart != null) {
            sb.append(addressPart);
            if (!last) {
                sb.append(", ");
            }
            return true;
        } else if (last) {
            // When the last part is null the trailing ", " of the previous part is trimmed, e.g.
            // "A, B, " becomes "A, B"; an empty builder stays empty.
            if (sb.length() > 2) {
                sb.replace(sb.length() - 2, sb.length(), "");
            }
        }
        return false;
    }

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The tag is always an Integer, set in getView.
            int position = (Integer)v.getTag();
            alertListener(position);
        }
    };

    private void alertListener(final int position) {
        // Clicks are ignored until a listener is set.
        if (mListener != null) {
            mListener.onClick(position);
        }
    }

}
