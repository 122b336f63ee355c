package com.sonyericsson.album.video.common;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.sonyericsson.album.video.common.SubtitleConstants.Color;
import com.sonyericsson.album.video.common.SubtitleConstants.EdgeType;
import com.sonyericsson.album.video.common.SubtitleConstants.Font;
import com.sonyericsson.album.video.common.SubtitleConstants.Opacity;
import com.sonyericsson.album.video.common.SubtitleConstants.PenSize;

/**
 * A class which is the container of SubtitleSetting.
 */
public class SubtitleSetting implements Parcelable {

    /**
     * The flag of enable.
     */
    private final boolean mIsEnabled;

    /**
     * The color of foreground.
     */
    private final Color mForegroundColor;

    /**
     * The color of background.
     */
    private final Color mBackgroundColor;

    /**
     * The opacity of foreground.
     */
    private final Opacity mForegroundOpacity;

    /**
     * The opacity of background.
     */
    private final Opacity mBackgroundOpacity;

    /**
     * The pen size.
     */
    private final PenSize mPenSize;

    /**
     * The edge type.
     */
    private final EdgeType mEdgeType;

    /**
     * The edge color.
     */
    private final Color mEdgeColor;

    /**
     * The font.
     */
    private final Font mFont;

    /**
     * Constructor.
     *
     * @param builder Builder which has settings.
     */
    private SubtitleSetting(Builder builder) {
        // All fields are final, so an instance never changes after construction.
        mIsEnabled = builder.mIsEnabled;
        mForegroundColor = builder.mForegroundColor;
        mBackgroundColor = builder.mBackgroundColor;
        mForegroundOpacity = builder.mForegroundOpacity;
        mBackgroundOpacity = builder.mBackgroundOpacity;
        mPenSize = builder.mPenSize;
        mEdgeType = builder.mEdgeType;
        mEdgeColor = builder.mEdgeColor;
        mFont = builder.mFont;
    }

    /**
     * Checks whether supported or not.
     *
     * @param key The key of item.
     * @return true if supported, false if not.
     */
    public boolean isUpdate(final String key) {
        // Returns true for any of the nine subtitle keys, whatever the value type. The matching
        // update overload still throws for a key of another type, e.g. "subtitle_font" passed with
        // a boolean. A null key gives false.
        return "is_enabled_subtitle_custom_values_prefs".equals(key)
                || "subtitle_fg_color".equals(key)
                || "subtitle_bg_color".equals(key)
                || "subtitle_edge_color".equals(key)
                || "subtitle_fg_opacity".equals(key)
                || "subtitle_bg_opacity".equals(key)
                || "subtitle_pensize".equals(key)
                || "subtitle_font".equals(key)
                || "subtitle_edge_type".equals(key);
    }

    /**
     * Gets newest setting.
     *
     * @param key The key of item.
     * @param value The value of item.
     * @return newest setting.
     * @throws IllegalArgumentException when the key is not supported.
     */
    public SubtitleSetting update(final String key, final boolean value) {
        final SubtitleSetting setting;
        // Only the enable key takes a boolean. Returns a new instance and leaves this one
        // unchanged.
        if ("is_enabled_subtitle_custom_values_prefs".equals(key)) {
            setting = buildUpon().setEnable(value).build();
        } else {
            throw new IllegalArgumentException("update(" + key + ") does not supported!");
        }
        return setting;
    }

    /**
     * Gets newest setting.
     *
     * @param key The key of item.
     * @param value The value of item.
     * @return newest setting.
     * @throws IllegalArgumentException when the key is not supported.
     */
    public SubtitleSetting update(final String key, final Color value) {
        final SubtitleSetting setting;
        // Only the three color keys are accepted here. Any other key throws, even one isUpdate
        // accepts.
        if ("subtitle_fg_color".equals(key)) {
            setting = buildUpon().setFgColor(value).build();
        } else if ("subtitle_bg_color".equals(key)) {
            setting = buildUpon().setBgColor(value).build();
        } else if ("subtitle_edge_color".equals(key)) {
            setting = buildUpon().setEdgeColor(value).build();
        } else {
            throw new IllegalArgumentException("update(" + key + ") does not supported!");
        }
        return setting;
    }

    /**
     * Gets newest setting.
     *
     * @param key The key of item.
     * @param value The value of item.
     * @return newest setting.
     * @throws IllegalArgumentException when the key is not supported.
     */
    public SubtitleSetting update(final String key, final Opacity value) {
        final SubtitleSetting setting;
        // A null opacity is allowed and stored as is, which means unset.
        if ("subtitle_fg_opacity".equals(key)) {
            setting = buildUpon().setFgOpacity(value).build();
        } else if ("subtitle_bg_opacity".equals(key)) {
            setting = buildUpon().setBgOpacity(value).build();
        } else {
            throw new IllegalArgumentException("update(" + key + ") does not supported!");
        }
        return setting;
    }

    /**
     * Gets newest setting.
     *
     * @param key The key of item.
     * @param value The value of item.
     * @return newest setting.
     * @throws IllegalArgumentException when the key is not supported.
     */
    public SubtitleSetting update(final String key, final PenSize value) {
        final SubtitleSetting setting;
        if ("subtitle_pensize".equals(key)) {
            setting = buildUpon().setPenSize(value).build();
        } else {
            throw new IllegalArgumentException("update(" + key + ") does not supported!");
        }
        return setting;
    }

    /**
     * Gets newest setting.
     *
     * @param key The key of item.
     * @param value The value of item.
     * @return newest setting.
     * @throws IllegalArgumentException when the key is not supported.
     */
    public SubtitleSetting update(final String key, final Font value) {
        final SubtitleSetting setting;
        if ("subtitle_font".equals(key)) {
            setting = buildUpon().setFont(value).build();
        } else {
            throw new IllegalArgumentException("update(" + key + ") does not supported!");
        }
        return setting;
    }

    /**
     * Gets newest setting.
     *
     * @param key The key of item.
     * @param value The value of item.
     * @return newest setting.
     * @throws IllegalArgumentException when the key is not supported.
     */
    public SubtitleSetting update(final String key, final EdgeType value) {
        final SubtitleSetting setting;
        if ("subtitle_edge_type".equals(key)) {
            setting = buildUpon().setEdgeType(value).build();
        } else {
            throw new IllegalArgumentException("update(" + key + ") does not supported!");
        }
        return setting;
    }

    /**
     * Gets the flag of enable.
     *
     * @return the flag of enable.
     */
    public boolean isEnabled() {
        return mIsEnabled;
    }

    /**
     * Gets the color of foreground.
     *
     * @return the color of foreground.
     */
    public Color getFgColor() {
        return mForegroundColor;
    }

    /**
     * Gets the color of background.
     *
     * @return the color of background.
     */
    public Color getBgColor() {
        return mBackgroundColor;
    }

    /**
     * Gets the opacity of foreground.
     *
     * @return the opacity of foreground.
     */
    public Opacity getFgOpacity() {
        return mForegroundOpacity;
    }

    /**
     * Gets the opacity of background.
     *
     * @return the opacity of background.
     */
    public Opacity getBgOpacity() {
        return mBackgroundOpacity;
    }

    /**
     * Gets the pen size.
     *
     * @return the pen size.
     */
    public PenSize getPenSize() {
        return mPenSize;
    }

    /**
     * Gets the edge type.
     *
     * @return the edge type.
     */
    public EdgeType getEdgeType() {
        return mEdgeType;
    }

    /**
     * Gets the edge color.
     *
     * @return the edge color.
     */
    public Color getEdgeColor() {
        return mEdgeColor;
    }

    /**
     * Gets the font.
     *
     * @return the font.
     */
    public Font getFont() {
        return mFont;
    }

    /**
     * Return builder.
     *
     * @return the builder.
     */
    public Builder buildUpon() {
        // Copies every field, so changing one setter on the result and building gives a modified
        // copy. setPenSize, setEdgeType and setFont cannot throw here, because those fields are
        // never null.
        Builder builder = new Builder();
        builder.setEnable(mIsEnabled);
        builder.setFgColor(mForegroundColor);
        builder.setBgColor(mBackgroundColor);
        builder.setFgOpacity(mForegroundOpacity);
        builder.setBgOpacity(mBackgroundOpacity);
        builder.setPenSize(mPenSize);
        builder.setEdgeType(mEdgeType);
        builder.setEdgeColor(mEdgeColor);
        builder.setFont(mFont);
        return builder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any change to one side must
     * be mirrored on the other or every later field is misread.
     */
    private SubtitleSetting(final Parcel src) {
        // Stored as an int: 1 for true, 0 for false.
        mIsEnabled = (src.readInt() != 0);
        mForegroundColor = Color.valueOf(src.readString());
        mBackgroundColor = Color.valueOf(src.readString());
        String tmpStr = src.readString();
        // A null opacity is written as a null string, and TextUtils.isEmpty treats null as empty,
        // so it comes back as null rather than going through valueOf.
        mForegroundOpacity = TextUtils.isEmpty(tmpStr) ? null : Opacity.valueOf(tmpStr);
        tmpStr = src.readString();
        mBackgroundOpacity = TextUtils.isEmpty(tmpStr) ? null : Opacity.valueOf(tmpStr);
        mPenSize = PenSize.valueOf(src.readString());
        mEdgeType = EdgeType.valueOf(src.readString());
        mEdgeColor = Color.valueOf(src.readString());
        mFont = Font.valueOf(src.readString());
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // This field order must match the Parcel constructor.
        dest.writeInt(mIsEnabled ? 1 : 0);
        // name() is called unconditionally on the colors, pen size, edge type and font, so those
        // must be non-null here.
        dest.writeString(mForegroundColor.name());
        dest.writeString(mBackgroundColor.name());
        // Opacity is the only field that may be null, since the Builder leaves it unset by
        // default, so null is written instead of calling name().
        dest.writeString(mForegroundOpacity != null ? mForegroundOpacity.name() : null);
        dest.writeString(mBackgroundOpacity != null ? mBackgroundOpacity.name() : null);
        dest.writeString(mPenSize.name());
        dest.writeString(mEdgeType.name());
        dest.writeString(mEdgeColor.name());
        dest.writeString(mFont.name());
    }

    public static final Parcelable.Creator<SubtitleSetting> CREATOR =
            new Parcelable.Creator<SubtitleSetting>() {

                @Override
                public SubtitleSetting createFromParcel(final Parcel source) {
                    return new SubtitleSetting(source);
                }

                @Override
                public SubtitleSetting[] newArray(final int size) {
                    return new SubtitleSetting[size];
                }
            };

    /**
     * Handle creation of multiple SubtitleSetting instances via a common builder instance.
     */
    public static class Builder {

        /**
         * These defaults serve both new Builder().build() and the fallbacks in read. The read
         * helpers repeat the same values, so change both together. The opacities default to null.
         */
        private boolean mIsEnabled = false;
        private Color mForegroundColor = Color.WHITE;
        private Color mBackgroundColor = Color.BLACK;
        private Opacity mForegroundOpacity;
        private Opacity mBackgroundOpacity;
        private Color mEdgeColor = Color.RED;
        private PenSize mPenSize = PenSize.STANDARD;
        private EdgeType mEdgeType = EdgeType.NONE;
        private Font mFont = Font.DEFAULT;

        /**
         * Sets the flag of enable.
         *
         * @param enable the flag of enable.
         * @return the builder.
         */
        public Builder setEnable(boolean enable) {
            mIsEnabled = enable;
            return this;
        }

        /**
         * Sets the color of foreground.
         *
         * @param color the color of foreground.
         * @return the builder.
         */
        public Builder setFgColor(Color color) {
            mForegroundColor = color;
            return this;
        }

        /**
         * Sets the color of background.
         *
         * @param color the color of background.
         * @return the builder.
         */
        public Builder setBgColor(Color color) {
            mBackgroundColor = color;
            return this;
        }

        /**
         * Sets the opacity of foreground.
         *
         * @param opacity the opacity of foreground.
         * @return the builder.
         */
        public Builder setFgOpacity(Opacity opacity) {
            mForegroundOpacity = opacity;
            return this;
        }

        /**
         * Sets the opacity of background.
         *
         * @param opacity the opacity of background.
         * @return the builder.
         */
        public Builder setBgOpacity(Opacity opacity) {
            mBackgroundOpacity = opacity;
            return this;
        }

        /**
         * Sets the pen size.
         *
         * @param penSize the pen size. May not be null.
         * @return the builder.
         * @throws IllegalArgumentException if the penSize is null.
         */
        public Builder setPenSize(PenSize penSize) {
            // Keeps the field non-null, which writeToParcel and buildUpon rely on.
            if (penSize == null) {
                throw new IllegalArgumentException("PenSize cannot be null!");
            }
            mPenSize = penSize;
            return this;
        }

        /**
         * Sets the edge color.
         *
         * @param color the edge color.
         * @return the builder.
         */
        public Builder setEdgeColor(Color color) {
            mEdgeColor = color;
            return this;
        }

        /**
         * Sets the edge type.
         *
         * @param type The edge type. May not be null.
         * @return the builder.
         */
        public Builder setEdgeType(EdgeType type) {
            // Rejected for the same reason as a null pen size.
            if (type == null) {
                throw new IllegalArgumentException("EdgeType cannot be null!");
            }
            mEdgeType = type;
            return this;
        }

        /**
         * Sets the font.
         *
         * @param font the font. May not be null.
         * @return the builder.
         * @throws IllegalArgumentException if the font is null.
         */
        public Builder setFont(Font font) {
            // Rejected for the same reason as a null pen size.
            if (font == null) {
                throw new IllegalArgumentException("Font cannot be null!");
            }
            mFont = font;
            return this;
        }

        /**
         * read settings from SharedPreferences.</br>
         * If settings don't exist, use the default settings.
         *
         * @param prefs The SharedPreferences.
         * @return the builder.
         */
        public Builder read(SharedPreferences prefs) {
            // Every field is overwritten. A missing, empty or unrecognised stored value falls back
            // to the fixed default, not to the value already in the builder.
            setEnable(prefs.getBoolean(
                    "is_enabled_subtitle_custom_values_prefs", false));
            setFgColor(readFgColor(prefs, "subtitle_fg_color"));
            setBgColor(readBgColor(prefs, "subtitle_bg_color"));
            setFgOpacity(readOpacity(prefs, "subtitle_fg_opacity"));
            setBgOpacity(readOpacity(prefs, "subtitle_bg_opacity"));
            setEdgeColor(readEdgeColor(prefs, "subtitle_edge_color"));
            setEdgeType(readEdgeType(prefs));
            setPenSize(readPenSize(prefs));
            setFont(readFont(prefs));
            return this;
        }

        /**
         * The null default keeps an absent opacity unset.
         */
        private Opacity readOpacity(SharedPreferences prefs, String key) {
            return readEnum(prefs, key, Opacity.class, null);
        }

        private Color readFgColor(SharedPreferences prefs, String key) {
            return readEnum(prefs, key, Color.class, Color.WHITE);
        }

        private Color readBgColor(SharedPreferences prefs, String key) {
            return readEnum(prefs, key, Color.class, Color.BLACK);
        }

        private Color readEdgeColor(SharedPreferences prefs, String key) {
            return readEnum(prefs, key, Color.class, Color.RED);
        }

        private EdgeType readEdgeType(SharedPreferences prefs) {
            return readEnum(
                    prefs,
                    "subtitle_edge_type",
                    EdgeType.class,
                    EdgeType.NONE);
        }

        private PenSize readPenSize(SharedPreferences prefs) {
            return readEnum(
                    prefs,
                    "subtitle_pensize",
                    PenSize.class,
                    PenSize.STANDARD);
        }

        private Font readFont(SharedPreferences prefs) {
            return readEnum(prefs, "subtitle_font", Font.class, Font.DEFAULT);
        }

        private <T extends Enum<T>> T readEnum(SharedPreferences prefs, String key,
                Class<T> classOfT, T defaultValue) {
            // read setting from SharedPreferences.
            T value = defaultValue;
            // Values are stored as enum constant names. They must match exactly, including case.
            String tmpStr = prefs.getString(key, null);
            if (!TextUtils.isEmpty(tmpStr)) {
                try {
                    // An unknown name, such as one no longer among the enum constants, throws here
                    // and is caught, so the default is used instead.
                    value = Enum.valueOf(classOfT, tmpStr);
                } catch (IllegalArgumentException e) {
                    // ignore it
                }
            }
            return value;
        }

        /**
         * Creates the built SubtitleSetting instance.
         *
         * @return the built SubtitleSetting instance.
         */
        public SubtitleSetting build() {
            // Copies the current values, so the builder can be changed and built again without
            // affecting this instance.
            return new SubtitleSetting(this);
        }
    }
}
