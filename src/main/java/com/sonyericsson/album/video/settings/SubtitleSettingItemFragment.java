/*
 * Lets the user pick one value for a single subtitle style property from a single-choice list, and
 * draws a live preview onto a transparent SurfaceView that sits over a background view.
 * newInstance puts the setting type into the arguments, and onCreate takes the working
 * SubtitleSetting from saved state or from the UserSetting store and builds the matching
 * PreferenceAdapter. Clicking a list row or the semi-transparency checkbox replaces
 * mSubtitleSetting with a changed copy and renders the preview again. In two-pane mode each change
 * is written at once; otherwise only the OK button writes it. The renderer and preview data exist
 * only between surfaceCreated and clearRenderer or surfaceDestroyed, and a UserSetting listener
 * reloads the list whenever stored preferences change.
 */
package com.sonyericsson.album.video.settings;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.common.Config;
import com.sonyericsson.album.video.common.Logger;
import com.sonyericsson.album.video.common.SubtitleConstants;
import com.sonyericsson.album.video.common.SubtitleSetting;
import com.sonyericsson.album.video.common.UserSetting;
import com.sonyericsson.album.video.common.WindowSizeChangeNotifier;
import com.sonyericsson.album.video.common.WindowUtils;
import com.sonyericsson.album.video.player.subtitle.SubtitleData;
import com.sonyericsson.album.video.player.subtitle.TimedTextData;
import com.sonyericsson.album.video.player.subtitle.TimedTextRenderer;
import com.sonyericsson.album.video.player.subtitle.model.ContentText;
import com.sonyericsson.album.video.player.subtitle.model.DisplayAlign;
import com.sonyericsson.album.video.player.subtitle.model.Ref;
import com.sonyericsson.album.video.player.subtitle.model.Region;
import com.sonyericsson.album.video.player.subtitle.model.Style;
import com.sonyericsson.album.video.player.subtitle.model.TextAlign;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextContents;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextHead;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextItem;
import com.sonyericsson.album.video.player.subtitle.model.TimedTextRoot;
import com.sonyericsson.album.video.player.subtitle.model.Timing;

import java.util.List;

public class SubtitleSettingItemFragment extends Fragment implements
        SurfaceHolder.Callback {
    public static final String FRAGMENT_TAG = "SubitleSettingsItemFragment";

    /**
     * Scale applied in surfaceCreated to the ratio of window size to frame height, which gives the
     * preview font size in cell ("c") units.
     */
    private static final float PREVIEW_FONT_SIZE = 0.75f;

    /**
     * Bundle key for the working SubtitleSetting parcelable, written in onSaveInstanceState and
     * read back in onCreate, so unsaved edits survive recreation.
     */
    private static final String KEY_SUBTITLE_SETTING = "key_subtitle_setting";

    private static final String KEY_TWO_PANE_MODE = "key_two_pane_mode";

    /**
     * Key holding the SettingType enum name, used both in the arguments bundle and in saved state;
     * saved state wins when present.
     */
    public static final String KEY_SETTING_TYPE = "setting_type";

    /**
     * The same id names the sample region and the div's region reference, so the sample paragraph
     * is laid out in that centred region.
     */
    private static final String REGION_ID = "region_id";

    private UserSetting mUserSetting;

    /**
     * Preview subtitle data, built in surfaceCreated and set to null in surfaceDestroyed; render
     * calls check it for null first.
     */
    private SubtitleData mInfo;

    /**
     * Renderer bound to the preview SurfaceHolder; it is non-null only from surfaceCreated until
     * clearRenderer runs.
     */
    private TimedTextRenderer mRenderer;

    private SurfaceView mSurfaceView;

    private View mBgView;

    /**
     * Working copy that the user edits; stored preferences change only when writeSubtitleSettings
     * or writeOpacitySetting runs.
     */
    private SubtitleSetting mSubtitleSetting;

    private ListView mListView;

    private View mRootView;

    private TextView mItemText;

    /**
     * Adapter for the current mType; it is rebuilt whenever the type or the stored preferences
     * change.
     */
    private PreferenceAdapter<?> mAdapter;

    private CheckBox mCheckBox;

    private boolean mTwoPaneMode;

    private SettingType mType;

    /**
     * Created only when Config enables window size notifications; otherwise it stays null, and
     * onDestroyView checks for that.
     */
    private WindowSizeChangeNotifier mWindowSizeChangeNotifier;

    private WindowSizeChangeNotifier.OnWindowSizeChangeListener mOnWindowSizeChangeListener =
            new WindowSizeChangeNotifier.OnWindowSizeChangeListener() {
                @Override
                public void onWindowSizeChanged(int width, int height) {
                    // Keeps the surface the same size as the background view, then renders the
                    // preview again at time 0, the only time the sample text is shown.
                    ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
                    layoutParams.height = mBgView.getHeight();
                    layoutParams.width = mBgView.getWidth();
                    mSurfaceView.setLayoutParams(layoutParams);

                    if (mRenderer != null && mInfo != null) {
                        mRenderer.render(mInfo, 0, mSubtitleSetting);
                    }
                }
            };

    /**
     * The types of subtitle setting items.
     */
    public enum SettingType {
        FONT,
        FONT_SIZE,
        CHARACTOR_COLOR,
        EDGE_TYPE,
        EDGE_COLOR,
        BACKGROUND_COLOR,
    }

    /**
     * The type is stored by its enum name, so it must not be null; onCreate turns the name back
     * with SettingType.valueOf.
     */
    public static SubtitleSettingItemFragment newInstance(SettingType type,
            boolean isTwoPaneMode) {
        SubtitleSettingItemFragment fragment = new SubtitleSettingItemFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_SETTING_TYPE, type.name());
        bundle.putBoolean(KEY_TWO_PANE_MODE, isTwoPaneMode);
        fragment.setArguments(bundle);
        return fragment;
    }

    public SubtitleSettingItemFragment() {
    }

    public SettingType getSettingType() {
        return mType;
    }

    /**
     * Switches an existing fragment to another type. Each view update runs only if that view
     * exists, so before onViewCreated only mType changes. Once the list exists, the adapter is
     * rebuilt and the stored choice is checked again.
     */
    public void setSettingType(SettingType type) {
        mType = type;
        if (mRootView != null) {
            setUpTransparencySetting(mRootView);
        }
        if (mItemText != null) {
            mItemText.setText(getActivity().getString(getTitleStringId(mType)));
        }
        if (mListView != null) {
            mAdapter = getAdapterByType(getActivity(), mType);
            mListView.setAdapter(mAdapter);
            // Converts the adapter's initial index into a list position by adding the header
            // count; a negative result means nothing gets checked.
            int initialPosition = getAdjustedInitialPosition();
            if (initialPosition >= 0) {
                mListView.setItemChecked(initialPosition, true);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state is preferred, so a type changed later through setSettingType survives
        // recreation; the pane mode is always read from the arguments.
        if (savedInstanceState != null) {
            mType = SettingType.valueOf(savedInstanceState.getString(KEY_SETTING_TYPE));
        } else {
            mType = SettingType.valueOf(getArguments().getString(KEY_SETTING_TYPE));
        }
        mTwoPaneMode = getArguments().getBoolean(KEY_TWO_PANE_MODE);
        mUserSetting = UserSetting.getInstance(getActivity());
        // Restores edits that had not been written; with no saved state, or no setting in it, the
        // stored user setting is used.
        if (savedInstanceState != null) {
            mSubtitleSetting =
                    (SubtitleSetting)savedInstanceState.get(KEY_SUBTITLE_SETTING);
        }
        if (mSubtitleSetting == null) {
            mSubtitleSetting = mUserSetting.getSubtitleSetting();
        }
        mAdapter = getAdapterByType(getActivity(), mType);
    }

    /**
     * Maps each type to its factory-built adapter; the default branch throws and only guards
     * against constants not listed here.
     */
    private PreferenceAdapter<?> getAdapterByType (Context context, SettingType type) {
        PreferenceAdapter<?> adapter;
        switch (type) {
            case FONT:
                adapter = SubtitleSettingAdapterFactory.createFontAdapter(context);
                break;

            case FONT_SIZE:
                adapter = SubtitleSettingAdapterFactory.createAdapterForPenSize(context);
                break;

            case CHARACTOR_COLOR:
                adapter = SubtitleSettingAdapterFactory.createAdapterForFgColor(context);
                break;

            case EDGE_TYPE:
                adapter = SubtitleSettingAdapterFactory.createAdapterForEdgeType(context);
                break;

            case EDGE_COLOR:
                adapter = SubtitleSettingAdapterFactory.createAdapterForEdgeColor(context);
                break;

            case BACKGROUND_COLOR:
                adapter = SubtitleSettingAdapterFactory.createAdapterForBgColor(context);
                break;

            default:
                throw new IllegalArgumentException("Type[" + type.name() +
                        "] does not have display string!");
        }
        return adapter;
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // In two-pane mode the action bar shows the shared settings title from
        // SubtitleSettingsUtils; in single-pane mode it shows this item's own title.
        setActionBarTitle(mTwoPaneMode ? SubtitleSettingsUtils
                .getTitleStringId() : getTitleStringId(mType));
        return inflater.inflate(R.layout.subtitle_settings_items_fragment,
                container, false);
    }

    /** {@inheritDoc} */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRootView = view;

        mListView = (ListView)view.findViewById(R.id.subtitle_selection_list);
        setUpTransparencySetting(view);
        mListView.setAdapter(mAdapter);
        // Single choice mode lets getCheckedItemPosition report the one selection that
        // writeSubtitleSettings persists.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        //Set up preview

        mSurfaceView = (SurfaceView)view.findViewById(R.id.subtitle_text_view);
        // The surface is drawn above the window with a transparent pixel format, so only the
        // rendered subtitle covers the background view.
        mSurfaceView.setZOrderOnTop(true);
        mSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        //By setting this, holder's callback will be invoked. don't remove.
        mSurfaceView.getHolder().addCallback(this);

        mBgView = view.findViewById(R.id.subtitle_background);

        // getInitialSelectedIndex gives -1 when the stored item is not in the list; with no header
        // views the sum stays negative and no row is checked.
        int initialPosition = getAdjustedInitialPosition();
        if (initialPosition >= 0) {
            mListView.setItemChecked(initialPosition, true);
        }

        // The item title TextView is used only in two-pane mode; single-pane mode gets OK and
        // Cancel buttons instead.
        if (mTwoPaneMode) {
            mItemText = (TextView)view.findViewById(R.id.subtitle_setting_item_text);
            if (mItemText != null) {
                mItemText.setText(getTitleStringId(mType));
            }
        } else {
            setUpButtonBar(view);
        }
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Clicks have no effect until the surface has created the renderer. The position
                // is converted back to an adapter index before the setting is changed.
                if (mAdapter != null && mRenderer != null) {
                    mSubtitleSetting = mAdapter.getChangedSettingByIndex(mSubtitleSetting,
                                                   getAdjustedSelectPosition(position));
                    mRenderer.render(mInfo, 0, mSubtitleSetting);
                    if (mTwoPaneMode) {
                        writeSubtitleSettings();
                    }
                }
            }
        });
        // Paired with removeListener in onDestroyView; setUpEnabledViewVisibility then applies the
        // current enabled flag to the new views.
        mUserSetting.addListener(mUserSettingListener);
        setUpEnabledViewVisibility();

        if (Config.isEnableWindowSizeChangeNotifier()) {
            mWindowSizeChangeNotifier = new WindowSizeChangeNotifier(
                    mRootView.getRootView(), mOnWindowSizeChangeListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SETTING_TYPE, mType.name());
        outState.putParcelable(KEY_SUBTITLE_SETTING, mSubtitleSetting);
        // The renderer is released when state is saved; the next surfaceCreated makes a new one.
        clearRenderer();
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUserSetting.removeListener(mUserSettingListener);

        if (mWindowSizeChangeNotifier != null) {
            mWindowSizeChangeNotifier.destroy();
        }
        // Releasing the renderer here, after the listener and the notifier are gone, leaves
        // nothing drawing into a view that is being torn down.
        clearRenderer();
    }

    /* Implements for SurfaceHolder.Callbacks */

    /* (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceCreated(
     * android.view.SurfaceHolder)
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Sizes the surface to the background view, the same way the window size listener does,
        // before the preview is built.
        if (holder == null) {
            throw new IllegalArgumentException("SurfaceHolder not allowed to be null");
        }
        ViewGroup.LayoutParams layoutParams = mSurfaceView.getLayoutParams();
        layoutParams.height = mBgView.getHeight();
        layoutParams.width = mBgView.getWidth();
        mSurfaceView.setLayoutParams(layoutParams);
        Point size = WindowUtils.getWindowSize(getActivity());
        float ratio = 1.f;
        if (size != null) {
            //ratio of window/ frame is same to the one of subtitle/font.
            ratio = size.x > size.y ? ((float)size.y / layoutParams.height) :
                    ((float)size.x / layoutParams.height);
        }
        ratio = PREVIEW_FONT_SIZE * ratio;
        // The "c" suffix makes the font size a cell-based timed-text length, so the preview scales
        // with the frame.
        String dispFontSize = ratio + "c";
        String message = SubtitleSettingsUtils.getPreviewString(getActivity());
        TimedTextRoot rootNode = createSampleTimedText(message, dispFontSize);
        TimedTextData data = new TimedTextData(rootNode, null);
        // The preview covers the whole background view from its origin and is typed as TIMED_TEXT,
        // so the renderer takes the timed-text path.
        mInfo = new SubtitleData.Builder(0, 0, mBgView.getWidth(),
                mBgView.getHeight(), SubtitleData.Type.TIMED_TEXT).setTimedTextData(data).build();
        // The renderer is created last, so the render calls guarded by mRenderer never see mInfo
        // unset during this callback.
        mRenderer = new TimedTextRenderer(getActivity(), holder);
    }

    /* (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(
     * android.view.SurfaceHolder, int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // Renders only when the surface size matches the background view, that is, once the layout
        // params set in surfaceCreated have taken effect; other sizes are skipped.
        if (mRenderer != null && mBgView.getHeight() == height && mBgView.getWidth() == width) {
            mRenderer.render(mInfo, 0, mSubtitleSetting);
        }
    }

    /* (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(
     * android.view.SurfaceHolder)
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Both the renderer and the preview data are dropped, so later clicks and listener calls
        // skip rendering until the surface comes back.
        clearRenderer();
        mInfo = null;
    }

    /**
     * Pops this fragment off the back stack; does nothing if the fragment is not attached to a
     * manager.
     */
    private void back() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            fm.popBackStack();
        }
    }

    /**
     * Adapter indices and ListView positions differ by the number of header views; this method and
     * the next convert between them.
     */
    private int getAdjustedInitialPosition() {
        return mAdapter.getInitialSelectedIndex() + mListView.getHeaderViewsCount();
    }

    private int getAdjustedSelectPosition(int position) {
        return position - mListView.getHeaderViewsCount();
    }

    /**
     * Only the character and background colour screens offer the semi-transparency checkbox and
     * write an opacity.
     */
    private boolean isTransparencyRequired() {
        return SettingType.BACKGROUND_COLOR.equals(mType)
                || SettingType.CHARACTOR_COLOR.equals(mType);
    }

    /**
     * Title string for each type; the default branch throws for constants not listed here.
     */
    private int getTitleStringId(SettingType type) {
        int resId;
        switch (type) {
            case FONT:
                resId = R.string.mv_settings_sbt_font_style_txt;
                break;
            case FONT_SIZE:
                resId = R.string.mv_settings_sbt_font_size_txt;
                break;
            case CHARACTOR_COLOR:
                resId = R.string.mv_settings_sbt_font_color_txt;
                break;
            case EDGE_TYPE:
                resId = R.string.mv_settings_sbt_edge_type_txt;
                break;
            case EDGE_COLOR:
                resId = R.string.mv_settings_sbt_edge_color_txt;
                break;
            case BACKGROUND_COLOR:
                resId = R.string.mv_settings_sbt_back_color_txt;
                break;
            default:
                throw new IllegalArgumentException("Type[" + type.name() +
                        "] does not have display string!");
        }
        return resId;
    }

    /**
     * Builds the smallest timed-text tree the renderer can draw: a head with one centred region,
     * and body, div, paragraph and text nodes beneath it. The div refers to the region by id, and
     * the paragraph carries the font size and keeps whitespace. Every node is timed from 0 to 1,
     * so the text shows at time 0, the time all render calls here use.
     */
    private TimedTextRoot createSampleTimedText(String sampleText, String fontSize) {
        TimedTextRoot rootNode = new TimedTextRoot(0, 0, 0, 0f);
        rootNode.head = new TimedTextHead(rootNode);
        Region region = new Region(rootNode.head);
        region.id = REGION_ID;
        region.style = new Style(region);
        region.style.textAlign = TextAlign.Center;
        region.style.displayAlign = DisplayAlign.Center;
        region.setTiming(new Timing(0, 1));
        rootNode.head.add(region);

        rootNode.body = new TimedTextContents(rootNode, TimedTextContents.Type.Body);
        TimedTextContents div = new TimedTextContents(rootNode.body, TimedTextContents.Type.Div);
        div.regionRef = new Ref<Region>(REGION_ID, Region.class);
        div.setTiming(new Timing(0, 1));
        rootNode.body.add(div);

        TimedTextContents paragraph = new TimedTextContents(div, TimedTextContents.Type.Paragraph);
        paragraph.style = new Style(paragraph);
        paragraph.style.getFont().size = fontSize;
        paragraph.space = TimedTextItem.Space.Preserve;
        paragraph.setTiming(new Timing(0, 1));
        div.add(paragraph);

        ContentText contentText = new ContentText(paragraph, sampleText);
        contentText.setTiming(new Timing(0, 1));
        paragraph.add(contentText);

        return rootNode;
    }

    /**
     * Writes only the opacity that belongs to the current type, asynchronously, to its own
     * preference key; every other type does nothing here.
     */
    private void writeOpacitySetting() {
        switch (mType) {
            case CHARACTOR_COLOR:
                mUserSetting.writeOpacityAsync("subtitle_fg_opacity",
                        mSubtitleSetting.getFgOpacity());
                break;
            case BACKGROUND_COLOR:
                mUserSetting.writeOpacityAsync("subtitle_bg_opacity",
                        mSubtitleSetting.getBgOpacity());
                break;
            default:
                break;
        }
    }

    /**
     * A checked box means TRANSLUCENT and an unchecked one means SOLID. The builder changes only
     * the opacity for the current type; for other types the result is null, and this is only
     * reached from the checkbox shown for the two colour types.
     */
    private SubtitleSetting getChangedOpacitySetting(SubtitleSetting orig,
            SettingType type, boolean translucent) {
        SubtitleConstants.Opacity newOpacity = SubtitleConstants.Opacity.SOLID;
        if (translucent) {
            newOpacity = SubtitleConstants.Opacity.TRANSLUCENT;
        }
        SubtitleSetting newSetting = null;
        switch (mType) {
            case CHARACTOR_COLOR:
                newSetting = orig.buildUpon().setFgOpacity(newOpacity).build();
                break;
            case BACKGROUND_COLOR:
                newSetting = orig.buildUpon().setBgOpacity(newOpacity).build();
                break;
            default:
                break;
        }
        return newSetting;
    }

    /**
     * Shows the semi-transparency row only for the colour types and only when the layout has both
     * the row and its checkbox; otherwise the row is hidden. The checkbox state comes from the
     * working setting, and it is set before this call attaches its listener.
     */
    private void setUpTransparencySetting(View view) {
        View semiTransparency = view.findViewById(R.id.semitransparency_layout);
        if (semiTransparency == null) {
            Logger.d("no semitrasparency item. just return.");
            return;
        }
        if (!isTransparencyRequired()) {
            semiTransparency.setVisibility(View.GONE);
            return;
        }
        semiTransparency.setVisibility(View.VISIBLE);
        semiTransparency.setFocusable(true);

        mCheckBox = (CheckBox)view.findViewById(R.id.semitransparency_checkbox);
        if (mCheckBox == null) {
            Logger.d("no semitrasparency checkbox in item. just return.");
            semiTransparency.setVisibility(View.GONE);
            return;
        }
        switch (mType) {
            case CHARACTOR_COLOR:
                mCheckBox.setChecked(SubtitleConstants.Opacity.TRANSLUCENT.equals(
                        mSubtitleSetting.getFgOpacity()));
                break;
            case BACKGROUND_COLOR:
                mCheckBox.setChecked(SubtitleConstants.Opacity.TRANSLUCENT.equals(
                        mSubtitleSetting.getBgOpacity()));
                break;
            default:
                break;
        }
        // Clicking anywhere on the row toggles the checkbox, which fires the checked-change
        // listener below.
        semiTransparency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCheckBox.toggle();
            }
        });

        mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Ignored until the preview exists. In two-pane mode the opacity is written at
                // once; in single-pane mode it waits for OK.
                if (mRenderer != null && mInfo != null) {
                    mSubtitleSetting = getChangedOpacitySetting(mSubtitleSetting,
                                 mType, isChecked);
                    mRenderer.render(mInfo, 0, mSubtitleSetting);
                    if (mTwoPaneMode) {
                        writeOpacitySetting();
                    }
                }
            }
        });
    }

    /**
     * Used in single-pane mode only; either missing button is skipped.
     */
    private void setUpButtonBar(View view) {
        View okBtn = view.findViewById(R.id.ok_button);
        if (okBtn != null) {
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The listener is removed before writing, so a preference callback caused by
                    // the write cannot reload the list or reset the working setting before back()
                    // runs.
                    mUserSetting.removeListener(mUserSettingListener);
                    writeSubtitleSettings();
                    back();
                }
            });
        }

        View cancelBtn = view.findViewById(R.id.cancel_button);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel writes nothing; the working copy is discarded along with the
                    // fragment.
                    back();
                }
            });
        }
    }

    /**
     * Persists the checked row through the adapter's onItemSelected hook, and the opacity too for
     * the colour types. With nothing checked, getCheckedItemPosition returns -1; with no header
     * views the position stays -1 and nothing is written.
     */
    private void writeSubtitleSettings() {
        if (mAdapter != null) {
            int postion = -1;
            if (mListView != null) {
                postion = getAdjustedSelectPosition(mListView.getCheckedItemPosition());
            }

            if (postion != -1) {
                mAdapter.invokeOnSelected(postion);
                if (isTransparencyRequired()) {
                    writeOpacitySetting();
                }
            }
        }
    }

    private void setActionBarTitle(int resId) {
        SubtitleSettingsUtils.setActionBarTitle(getActivity(), resId);
    }

    /**
     * Follows the stored enabled flag, not the working copy. INVISIBLE keeps the layout space, so
     * switching back does not move the views around. Nothing happens if any of the three views is
     * missing.
     */
    private void setUpEnabledViewVisibility() {
        if (mRootView != null) {
            View settingBody = mRootView.findViewById(R.id.fragment_body);
            View subtitleDisableText = mRootView.findViewById(R.id.subtitle_disable_text);
            if (settingBody != null && subtitleDisableText != null && mSurfaceView != null) {
                 if (mUserSetting.getSubtitleSetting().isEnabled()) {
                     settingBody.setVisibility(View.VISIBLE);
                     subtitleDisableText.setVisibility(View.INVISIBLE);
                     mSurfaceView.setVisibility(View.VISIBLE);
                 } else {
                    settingBody.setVisibility(View.INVISIBLE);
                    subtitleDisableText.setVisibility(View.VISIBLE);
                    mSurfaceView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Clears the renderer's drawing and sets the field to null, so every render call guarded by
     * the null check stops.
     */
    private void clearRenderer() {
        if (mRenderer != null) {
            mRenderer.clear();
            mRenderer = null;
        }
    }

    private final UserSetting.UserSettingListener mUserSettingListener =
            new UserSetting.UserSettingListener() {
                @Override
                public void onSharedPreferenceChanged(String key) {
                    // The enable key only switches visibility. Any other key reloads the working
                    // setting from storage and discards unsaved edits, then refreshes the checkbox
                    // row, rebuilds the adapter, checks the stored choice again and renders the
                    // preview again.
                    if ("is_enabled_subtitle_custom_values_prefs".equals(key)) {
                        setUpEnabledViewVisibility();
                    } else {
                        mSubtitleSetting = mUserSetting.getSubtitleSetting();
                        if (mRootView != null) {
                            setUpTransparencySetting(mRootView);
                        }
                        if (mListView != null) {
                            mAdapter = getAdapterByType(getActivity(), mType);
                            mListView.setAdapter(mAdapter);
                            int initialPosition = getAdjustedInitialPosition();
                            if (initialPosition >= 0) {
                                mListView.setItemChecked(initialPosition, true);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        if (mRenderer != null && mInfo != null) {
                            mRenderer.render(mInfo, 0, mSubtitleSetting);
                        }
                    }
                }
            };

    /**
     * Row container that passes the Checkable calls on to the inflated text1 view, so the
     * ListView's single-choice checking reaches that inner view. With no target set, isChecked
     * returns false and the other calls do nothing.
     */
    private static class CheckableProxy extends LinearLayout implements Checkable {
        private Checkable mCheckable;

        public CheckableProxy(Context context) {
            super(context);
        }

        private void setCheckable(Checkable checkable) {
            mCheckable = checkable;
        }

        @Override
        public boolean isChecked() {
            boolean ret = false;
            if (mCheckable != null) {
                ret = mCheckable.isChecked();
            }
            return ret;
        }

        @Override
        public void setChecked(boolean checked) {
            if (mCheckable != null) {
                mCheckable.setChecked(checked);
            }
        }

        @Override
        public void toggle() {
            if (mCheckable != null) {
                mCheckable.toggle();
            }
        }
    }

    /**
     * Base list adapter over a fixed item list. Subclasses supply the row text, how an item
     * changes a setting, how a selection is persisted, and which item is selected at first.
     */
    static abstract class PreferenceAdapter<T> extends BaseAdapter {
        private final Context mContext;

        private final List<T> mItems;

        private final int mResource;

        private final LayoutInflater mInflater;

        PreferenceAdapter(Context context, int resource, List<T> items) {
            super();
            // Both the context and the item list are required; the resource id is not checked
            // here.
            if (context == null || items == null) {
                throw new IllegalArgumentException("parameters cannot be null!");
            }
            mContext = context;
            mResource = resource;
            mItems = items;
            mInflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public T getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, since items have no other stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent);
        }

        /**
         * Text shown in the row's text1 view for an item.
         */
        abstract String getItemText(Context context, T item);

        /**
         * Returns a copy of orig with this item's value applied; the fragment uses it for the
         * preview only.
         */
        abstract SubtitleSetting buildChangedSettingWithItem(
                SubtitleSetting orig, T item);

        /**
         * Persists the chosen item; called only from invokeOnSelected.
         */
        abstract void onItemSelected(T item);

        /**
         * The item matching the stored setting, or null when there is none; matching uses equals.
         */
        abstract T getInitialSelectedItem();

        /**
         * Optional hook for extra binding after the text is set; by default it does nothing.
         */
        void onViewBound(View view, T item) {

        }

        /**
         * Negative indices are ignored; an index past the end makes the list's get throw.
         */
        private void invokeOnSelected(int index) {
            if (index > -1) {
                T item = getItem(index);
                onItemSelected(item);
            }
        }

        /**
         * indexOf uses equals and returns the first match, so with duplicate items the earliest
         * one is checked; a null or absent item gives -1.
         */
        private int getInitialSelectedIndex() {
            int index = -1;
            T item = getInitialSelectedItem();
            if (item != null) {
                index = mItems.indexOf(item);
            }
            return index;
        }

        /**
         * The index must already be adjusted for header views; getItem throws when it is out of
         * range.
         */
        private SubtitleSetting getChangedSettingByIndex(
                SubtitleSetting orig, int index) {
            T item = getItem(index);
            return buildChangedSettingWithItem(orig, item);
        }

        private View createViewFromResource(int position, View convertView,
                ViewGroup parent) {
            View view;
            TextView text;

            // A new row inflates the resource into a proxy and attaches it (true), and the text1
            // view must implement Checkable for the cast to succeed. Recycled rows are reused as
            // they are.
            if (convertView == null) {
                CheckableProxy proxy = new CheckableProxy(mContext);
                view = proxy;
                proxy.setCheckable((Checkable)mInflater.inflate(mResource, proxy, true)
                        .findViewById(android.R.id.text1));
            } else {
                view = convertView;
            }

            // A text1 view that is not a TextView is reported as an IllegalStateException rather
            // than a ClassCastException.
            try {
                text = (TextView)view.findViewById(android.R.id.text1);
            } catch (ClassCastException e) {
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            T item = getItem(position);
            text.setText(getItemText(mContext, item));
            // The hook runs after the text is set, so subclasses can adjust a row that is already
            // filled in.
            onViewBound(view, item);
            return view;
        }

    }
}
