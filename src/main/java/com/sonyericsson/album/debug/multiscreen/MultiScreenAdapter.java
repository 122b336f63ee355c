/*
 * Shows the multi-screen debug options as checkable rows whose state is kept in
 * DebugOptionsStore.MultiScreen rather than in the adapter. The two forcing rows map onto a single
 * stored presentation mode, so at most one of them is checked and choosing one replaces the other.
 * The 4k row is an independent boolean. toggle writes the new value to the store and getView reads
 * it back on each bind, so a caller refreshes the list by notifying the adapter after toggling.
 */
package com.sonyericsson.album.debug.multiscreen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.DebugOptionsStore.MultiScreen;
import com.sonyericsson.album.debug.DebugOptionsStore.MultiScreen.PresentationMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the Multi Screen tab.
 */
public final class MultiScreenAdapter extends BaseAdapter {

    private enum ViewType {
        CHECKED_TEXTVIEW
    }

    /**
     * Each constant carries its row text and the ordinal of its view type, which getItemViewType
     * returns directly; all three use CHECKED_TEXTVIEW, so getViewTypeCount is 1.
     */
    protected enum Action {
        FORCE_PRESENTATION("Force presentation in fullscreen (mirroring disabled)"
                , ViewType.CHECKED_TEXTVIEW),
        FORCE_MIRRORING("Force mirroring in fullscreen (presentation disabled)"
                , ViewType.CHECKED_TEXTVIEW),
        FORCE_4K("Force 4k presentation resolution when connected to external display"
                , ViewType.CHECKED_TEXTVIEW);

        private Action(String text, ViewType viewType) {
            mText = text;
            mViewType = viewType.ordinal();
        }

        private final String mText;
        private final int mViewType;
    }

    private final List<Action> mList;

    private final Context mContext;

    /**
     * Creates a new instance of MultiScreenAdapter.
     *
     * @param context The context.
     */
    public MultiScreenAdapter(Context context) {
        mList = new ArrayList<>();
        mContext = context;
        for (Action action : Action.values()) {
            mList.add(action);
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Action getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).mViewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Action action = mList.get(position);

        switch (action) {
            case FORCE_PRESENTATION:
            case FORCE_MIRRORING: {
                CheckedTextView title = getCheckedTextView(convertView, action, parent);
                MultiScreen.PresentationMode mode;
                if (action == Action.FORCE_PRESENTATION) {
                    mode = MultiScreen.PresentationMode.FORCE_PRESENTATION;
                } else {
                    mode = MultiScreen.PresentationMode.FORCE_MIRRORING;
                }
                // A row is checked only when the stored mode is exactly its own mode; in AUTO both
                // rows are unchecked.
                title.setChecked(MultiScreen.getPresentationMode(mContext) == mode);
                return title;
            }
            case FORCE_4K: {
                CheckedTextView title = getCheckedTextView(convertView, action, parent);
                title.setChecked(MultiScreen.getForce4k(mContext));
                return title;
            }
            default:
                // Reached only if a constant is added to Action without a matching case here.
                throw new IllegalArgumentException("Did not recognize action: " + action);

        }
    }

    /**
     * Reuses convertView when given, otherwise inflates the shared debug row layout, and sets the
     * text every time because a recycled row may have shown another action.
     */
    private CheckedTextView getCheckedTextView(View convertView, Action action, ViewGroup parent) {
        View viewToUse = convertView;
        if (viewToUse == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            viewToUse = inflater.inflate(R.layout.list_item_debug_details_row, parent, false);
        }
        CheckedTextView title = (CheckedTextView)viewToUse.findViewById(R.id.list_item_row_title);
        title.setText(action.mText);
        return title;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    /**
     * Call when user selects debug option.
     *
     * @param position The position that changed.
     */
    public void toggle(int position) {
        // Out-of-range positions are ignored and change nothing.
        if (position < 0 || position >= mList.size()) {
            return;
        }
        Action action = mList.get(position);
        switch (action) {
            case FORCE_PRESENTATION:
                toggleMode(MultiScreen.PresentationMode.FORCE_PRESENTATION);
                break;
            case FORCE_MIRRORING:
                toggleMode(MultiScreen.PresentationMode.FORCE_MIRRORING);
                break;
            case FORCE_4K:
                // Flips the stored 4k flag without touching the presentation mode.
                MultiScreen.setForce4k(mContext, !MultiScreen.getForce4k(mContext));
                break;
            default:
                break;
        }
    }

    /**
     * Example: with the stored mode FORCE_MIRRORING, toggling FORCE_PRESENTATION stores
     * FORCE_PRESENTATION and unchecks the mirroring row. Toggling FORCE_PRESENTATION again stores
     * AUTO, leaving both rows unchecked.
     */
    private void toggleMode(PresentationMode mode) {
        PresentationMode currentMode = MultiScreen.getPresentationMode(mContext);
        if (mode != currentMode) {
            MultiScreen.setPresentationMode(mContext, mode);
        } else {
            MultiScreen.setPresentationMode(mContext, PresentationMode.AUTO);
        }
    }
}
