package com.sonyericsson.album.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.Preference;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.sonyericsson.album.common.R;

/**
 * Preference whose title can be shown on a single line or on several lines,
 * controlled by the singleLineTitle attribute.
 *
 */
public class CompatPreference extends Preference {
    /**
     * Holds one entry. ATTR_INDEX_SINGLE_LINE_TITLE must match its position in this array.
     */
    private static final int[] ATTRIBUTE_NAMES = { R.attr.singleLineTitle };
    private static final int ATTR_INDEX_SINGLE_LINE_TITLE = 0;

    private final boolean mIsSingleLineTitle;

    /**
     * Constructor
     *
     * @param context
     *        The Context this is associated with.
     * @param attrs
     *        The attributes of the XML tag that is inflating the preference.
     * @param defStyle
     *        An attribute in the current theme that contains a reference to a
     *        style resource that supplies default values.
     * @param defStyleRes
     *        A resource identifier of a style resource that supplies default values.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CompatPreference(final Context context, final AttributeSet attrs,
            final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        // Only the XML tag and the theme can supply singleLineTitle; defStyle is not passed here.
        // If the attribute is absent, the title is single line.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRIBUTE_NAMES);
        mIsSingleLineTitle = a.getBoolean(ATTR_INDEX_SINGLE_LINE_TITLE, true);
        // The TypedArray must be recycled once the value has been read.
        a.recycle();
    }

    /**
     * Constructor
     *
     * @param context
     *        The Context this is associated with.
     * @param attrs
     *        The attributes of the XML tag that is inflating the preference.
     * @param defStyle
     *        An attribute in the current theme that contains a reference to a
     *        style resource that supplies default values.
     */
    public CompatPreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // Only the XML tag and the theme can supply singleLineTitle; defStyle is not passed here.
        // If the attribute is absent, the title is single line.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRIBUTE_NAMES);
        mIsSingleLineTitle = a.getBoolean(ATTR_INDEX_SINGLE_LINE_TITLE, true);
        a.recycle();
    }

    /**
     * Constructor
     *
     * @param context
     *        The Context this is associated with.
     * @param attrs
     *        The attributes of the XML tag that is inflating the preference.
     */
    public CompatPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // If the attribute is absent, the title is single line.
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRIBUTE_NAMES);
        mIsSingleLineTitle = a.getBoolean(ATTR_INDEX_SINGLE_LINE_TITLE, true);
        a.recycle();
    }

    /**
     * Constructor
     *
     * @param context
     *        The Context this is associated with.
     */
    public CompatPreference(final Context context) {
        super(context);
        // With no attributes, the title is always single line.
        mIsSingleLineTitle = true;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        if (titleView != null) {
            // Set on every bind because a row view reused from another preference may have a
            // different line setting.
            titleView.setSingleLine(mIsSingleLineTitle);
        }
    }
}
