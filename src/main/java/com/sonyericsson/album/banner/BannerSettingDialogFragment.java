/*
 * Shows a single-choice list of banner sources: recommend, favourites, random and off. On Apply,
 * it stores the chosen source's preference string under the banner-content key and tracks a
 * from/to setting event. The adapter builds its rows from the BannerType enum and drops FAVORITE
 * when rating is not supported, so the checked row is found by comparing preference strings
 * through the adapter. The stored preference, or the recommend value when none is stored, decides
 * which row starts checked. Cancel dismisses without writing anything.
 */
package com.sonyericsson.album.banner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.StringRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.banner.idd.IddBannerSettingsType;
import com.sonyericsson.album.banner.idd.IddBannerSlideshowSettingEvent;
import com.sonyericsson.album.rating.RatingHelper;

import java.util.EnumSet;

/**
 * DialogFragment for banner setting.
 */
public class BannerSettingDialogFragment extends DialogFragment {

    /**
     * Each type carries a title, a subtitle and the resource of the string written to preferences;
     * mIndex is read only by getFromIndex.
     */
    private enum BannerType {
        RECOMMEND(0, R.string.album_title_control_recommend_txt,
                R.string.album_control_sub_title_recommend_txt, R.string.prefs_banner_recommend),
        FAVORITE(1, R.string.album_control_title_favorites_txt,
                R.string.album_control_sub_title_favorites_txt, R.string.prefs_banner_favorites),
        RANDOM(2, R.string.album_title_control_random_txt,
                R.string.album_control_sub_title_random_txt, R.string.prefs_banner_random),
        OFF(3, R.string.album_off_txt, R.string.album_off_txt, R.string.prefs_banner_off);

        private final int mIndex;

        private final int mTextResId;

        private final int mSubTextResId;

        private final int mPrefsResId;

        BannerType(@StringRes int index, @StringRes int textResId, int subTextResId, int prefsResId)
        {
            mIndex = index;
            mTextResId = textResId;
            mSubTextResId = subTextResId;
            mPrefsResId = prefsResId;
        }

        @StringRes
        int getTextId() {
            return mTextResId;
        }

        @StringRes
        int getSubTextId() {
            return mSubTextResId;
        }

        String getPrefsText(Context context) {
            return context.getString(mPrefsResId);
        }

        /**
         * Linear search on mIndex; any index outside 0 to 3 returns null.
         */
        static BannerType getFromIndex(int index) {
            for (BannerType item : BannerType.values()) {
                if (item.mIndex == index) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * The ID string of this fragment.
     */
    public static final String BANNER_SETTING_FRAGMENT_ID = "banner_setting_fragment_id";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final Context context = builder.getContext();
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        // The same key that BannerController listens to, so applying a choice here makes that
        // controller rebuild when the value changes.
        final String prefsKey = context.getString(R.string.prefs_banner_contents_type);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.banner_setting_dialog, null);

        final CustomListAdapter adapter = new CustomListAdapter(context);

        final ListView listView = view.findViewById(R.id.dialog_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        String defPrefsText = context.getString(R.string.prefs_banner_recommend);
        // A missing value is treated as recommend, matching BannerController's default.
        String prefsText = sharedPrefs.getString(prefsKey, defPrefsText);
        // Positions in the list shift when some types are not shown
        for (int position = 0; position < adapter.getCount(); position++) {
            // When the stored value matches no shown row, for example favourites stored while
            // rating is unsupported, no row is checked.
            BannerType type = (BannerType) adapter.getItem(position);
            if (prefsText.equals(type.getPrefsText(context))) {
                listView.setItemChecked(position, true);
            }
        }

        builder.setTitle(getString(R.string.album_option_header_slideshow_setting_txt,
                getString(R.string.album_name_header_slideshow_txt)))
                .setView(view)
                .setPositiveButton(context.getString(R.string.album_dialog_button_apply_txt),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                int checkedItemPosition = listView.getCheckedItemPosition();
                                // getCheckedItemPosition returns a negative value when no row is
                                // checked; the dialog then closes without writing.
                                if (checkedItemPosition < 0) {
                                    return;
                                }
                                BannerType type = (BannerType) listView.getAdapter()
                                        .getItem(checkedItemPosition);
                                if (type != null) {
                                    // The old value is read before the write so the event records
                                    // the transition; it may be null when nothing was stored
                                    // before.
                                    IddBannerSettingsType from =
                                            IddBannerSettingsType.getType(context,
                                                    sharedPrefs.getString(prefsKey, null));
                                    IddBannerSettingsType to = IddBannerSettingsType.getType(
                                            context, type.getPrefsText(context));
                                    // apply persists the value asynchronously, but registered
                                    // preference listeners are notified of the change.
                                    sharedPrefs.edit().putString(prefsKey, type.getPrefsText(context))
                                            .apply();
                                    IddBannerSlideshowSettingEvent.trackEvent(from, to);
                                }
                            }
                        })
                .setNegativeButton(context.getString(R.string.gui_cancel_txt), null);

        return builder.create();
    }

    /**
     * Rows come from an EnumSet, whose order follows the enum's declaration order.
     */
    private static class CustomListAdapter extends BaseAdapter{

        private final EnumSet<BannerType> mBannerTypes;
        private final Context mContext;

        CustomListAdapter(Context context) {
            mContext = context;
            // With all types present, positions are RECOMMEND 0, FAVORITE 1, RANDOM 2 and OFF 3;
            // without FAVORITE they are RECOMMEND 0, RANDOM 1 and OFF 2.
            mBannerTypes = EnumSet.allOf(BannerType.class);
            if (!RatingHelper.isRatingSupported()) {
                mBannerTypes.remove(BannerType.FAVORITE);
            }
        }

        @Override
        public int getCount() {
            return mBannerTypes.size();
        }

        @Override
        public Object getItem(int position) {
            // Builds a new array on each call and indexes it in EnumSet order, so a position maps
            // to the same type as in getView.
            return mBannerTypes.toArray()[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = convertView;
            // Inflates only when there is no recycled view to reuse.
            if (view == null) {
               view = inflater.inflate(R.layout.banner_setting_preference_dialog_item, parent,
                       false);
            }
            BannerType bannerType = (BannerType) getItem(position);

            CheckedTextView text = view.findViewById(R.id.text);
            text.setText(bannerType.getTextId());

            TextView subText = view.findViewById(R.id.sub_text);
            // Hidden first because recycled rows may still show a subtitle; only the three content
            // types turn it back on, so OFF shows its title alone.
            subText.setVisibility(View.GONE);
            switch (bannerType) {
                case RECOMMEND:     /* fallthrough */
                case FAVORITE:      /* fallthrough */
                case RANDOM:
                    subText.setText(bannerType.getSubTextId());
                    subText.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }

            return view;
        }
    }
}
