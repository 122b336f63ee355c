/*
 * Shows a modal list popup anchored to a view, with rows built from an AlbumPopupMenuItems object.
 * The adapter inflates each row and fills its title and tinted icon from that item's resource ids.
 * It widens the popup when a row measures wider than the current width. A click on row i runs item
 * i's listener and then dismisses the popup.
 */
package com.sonyericsson.album.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.util.Utils;

/**
 * A {@link ListPopupWindow} with a custom adapter.
 */
public class AlbumPopupMenu extends ListPopupWindow {

    /**
     * The position i indexes straight into the menu items, matching getItem and getItemId, which
     * both return the position itself.
     */
    private final AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The listener runs before dismiss, so its work happens while the popup is still
            // showing.
            mMenuItems.getClickListener(i).onItemClick();
            dismiss();
        }
    };

    private final AlbumPopupMenuItems mMenuItems;
    private final Activity mActivity;

    public AlbumPopupMenu(@NonNull Activity activity,
            @NonNull View anchorView,
            int maxWidth,
            @NonNull AlbumPopupMenuItems menuItems) {
        super(activity);
        setAnchorView(anchorView);
        setModal(true);
        // maxWidth is only the starting width; resizePopup can widen the content past it when a
        // row measures wider.
        setWidth(maxWidth);
        setAdapter(new MenuItemAdapter());
        setOnItemClickListener(mClickListener);
        mMenuItems = menuItems;
        mActivity = activity;
    }

    private void setColorFilter(Context context, Drawable drawable) {
        // Tints with the theme's iconFilterColor attribute; SRC_IN keeps the icon's shape from its
        // alpha and paints it in that single color.
        int color = Utils.getAttrColor(context, R.attr.iconFilterColor);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Internal Adapter for wrapping icon image and title string.
     */
    private class MenuItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMenuItems.getCount();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View existingView;
            // Only newly inflated rows look up their views and cache them in a ViewHolder tag;
            // recycled rows reuse that tag.
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                existingView = mActivity.getLayoutInflater().inflate(
                        R.layout.icon_popup_menu_item_layout, viewGroup, false);
                holder.mText = (TextView) existingView.findViewById(R.id.title);
                holder.mIcon = (ImageView) existingView.findViewById(R.id.icon);
                existingView.setTag(holder);
            } else {
                existingView = convertView;
            }

            ViewHolder holder = (ViewHolder) existingView.getTag();
            String title = mActivity.getResources().getString(mMenuItems.getTitleResId(position));
            holder.mText.setText(title);
            Drawable drawable = mActivity.getResources().getDrawable(mMenuItems.getIconResId(position));
            setColorFilter(mActivity,drawable);
            holder.mIcon.setImageDrawable(drawable);

            resizePopup(existingView);
            return existingView;
        }

        private void resizePopup(View view) {
            // UNSPECIFIED in both directions gives the row's natural size, unconstrained by the
            // popup's current width.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int width = view.getMeasuredWidth();
            // For example, with width 300 a row measuring 340 sets the content width to 340, while
            // a row measuring 280 changes nothing.
            if (width > getWidth()) {
                AlbumPopupMenu.this.setContentWidth(width);
            }
        }

    }

    /**
     * Cached child views of one row, stored as that row's tag.
     */
    private static class ViewHolder {
        ImageView mIcon;
        TextView mText;
    }

}
