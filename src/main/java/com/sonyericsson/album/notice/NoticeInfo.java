/*
 * Serializable description of one notice, passed in an intent to NoticeActivity. It holds the
 * screen mode, header and body text, body margin dimension resources, up to three buttons and an
 * optional activity-result handler. Instances are immutable and made only through Builder.
 * NoticeButtonInfo bundles one button's label, background drawable, click event and optional
 * minimum-width resource, and its create overloads fill in the defaults. The whole object is
 * serialized into the intent, so any state held by click or result event subclasses must be
 * serializable as well.
 */
package com.sonyericsson.album.notice;

import com.sonyericsson.album.R;

import java.io.Serializable;

public class NoticeInfo implements Serializable {
    /**
     * NoticeActivity shows DIALOG as an alert dialog fragment and every other value as the
     * full-screen layout.
     */
    enum ScreenMode {
        FULL_SCREEN, DIALOG
    }

    /**
     * Marks an unset minimum-width resource. NoticeActivity sets a minimum width only when the id
     * differs from this value.
     */
    public static final int INVALID_VALUE_INT = -1;

    private final ScreenMode mScreenMode;

    private final String mHeaderText;
    private final String mBodyText;
    /**
     * These are dimension resource ids, not pixel sizes. NoticeActivity resolves them only for the
     * full-screen body.
     */
    private final int mBodyTopMarginResId;
    private final int mBodyBottomMarginResId;

    /**
     * Buttons 1 and 2 serve both modes and become positive and negative in a dialog. Button 3
     * appears only in full screen. A null info hides its button in full screen.
     */
    private final NoticeButtonInfo mButton1Info;
    private final NoticeButtonInfo mButton2Info;
    private final NoticeButtonInfo mButton3Info;

    /**
     * May be null, in which case NoticeActivity ignores activity results.
     */
    private final NoticeActivityResultEvent mActivityResultEvent;

    ScreenMode getScreenMode() {
        return mScreenMode;
    }

    String getHeaderText() {
        return mHeaderText;
    }

    String getBodyText() {
        return mBodyText;
    }

    int getBodyTopMarginResId() {
        return mBodyTopMarginResId;
    }

    int getBodyBottomMarginResId() {
        return mBodyBottomMarginResId;
    }

    NoticeButtonInfo getButton1Info() {
        return mButton1Info;
    }

    NoticeButtonInfo getButton2Info() {
        return mButton2Info;
    }

    NoticeButtonInfo getButton3Info() {
        return mButton3Info;
    }

    NoticeActivityResultEvent getActivityResultEvent() {
        return mActivityResultEvent;
    }

    /**
     * Copies every builder field, so later setter calls on the builder do not change a notice that
     * is already built.
     */
    private NoticeInfo(Builder builder) {
        mScreenMode = builder.mScreenMode;

        mHeaderText = builder.mHeaderText;
        mBodyText = builder.mBodyText;
        mBodyTopMarginResId = builder.mBodyTopMarginResId;
        mBodyBottomMarginResId = builder.mBodyBottomMarginResId;

        mButton1Info = builder.mButton1Info;
        mButton2Info = builder.mButton2Info;
        mButton3Info = builder.mButton3Info;

        mActivityResultEvent = builder.mActivityResultEvent;
    }

    /**
     * Setters return the builder for chaining. Text, buttons and the result event default to null,
     * and the body margins default to the notice_body dimension resources.
     */
    public static class Builder {
        private final ScreenMode mScreenMode;

        private String mHeaderText;
        private String mBodyText;
        private int mBodyTopMarginResId = R.dimen.notice_body_top_margin;
        private int mBodyBottomMarginResId = R.dimen.notice_body_bottom_margin;

        private NoticeButtonInfo mButton1Info;
        private NoticeButtonInfo mButton2Info;
        private NoticeButtonInfo mButton3Info;

        private NoticeActivityResultEvent mActivityResultEvent;

        /**
         * Package-private, so only code in this package can start a builder and choose the screen
         * mode, which cannot be changed afterwards.
         */
        Builder(ScreenMode screenMode) {
            mScreenMode = screenMode;
        }

        public Builder setHeaderText(String headerText) {
            mHeaderText = headerText;
            return this;
        }

        public Builder setBodyText(String bodyText) {
            mBodyText = bodyText;
            return this;
        }

        /**
         * Takes a dimension resource id, not a pixel size.
         */
        public Builder setBodyTopMargin(int bodyTopMarginResId) {
            mBodyTopMarginResId = bodyTopMarginResId;
            return this;
        }

        public Builder setBodyBottomMargin(int bodyBottomMarginResId) {
            mBodyBottomMarginResId = bodyBottomMarginResId;
            return this;
        }

        public Builder setButton1Info(NoticeButtonInfo button1Info) {
            mButton1Info = button1Info;
            return this;
        }

        public Builder setButton2Info(NoticeButtonInfo button2Info) {
            mButton2Info = button2Info;
            return this;
        }

        public Builder setButton3Info(NoticeButtonInfo button3Info) {
            mButton3Info = button3Info;
            return this;
        }

        public Builder setActivityResultEvent(NoticeActivityResultEvent activityResultEvent) {
            mActivityResultEvent = activityResultEvent;
            return this;
        }

        /**
         * Performs no validation, so a notice with no text or buttons is still built.
         */
        public NoticeInfo build() {
            return new NoticeInfo(this);
        }
    }

    public static class NoticeButtonInfo implements Serializable {
        /**
         * A null or empty label hides the button in full screen. In a dialog it is passed on as
         * the button text as is.
         */
        private final String mButtonLabel;
        private final int mButtonBackgroundRes;
        private final NoticeButtonClickEvent mButtonClickEvent;
        private final int mMinWidthResId;

        /**
         * Uses the accent-colour background drawable and no minimum width.
         */
        public static NoticeButtonInfo create(String buttonLabel, NoticeButtonClickEvent buttonClickEvent) {
            return new NoticeButtonInfo(buttonLabel,
                    R.drawable.accent_color_button_background, buttonClickEvent, INVALID_VALUE_INT);
        }

        public static NoticeButtonInfo create(String buttonLabel, int buttonBackgroundRes,
                NoticeButtonClickEvent buttonClickEvent) {
            return new NoticeButtonInfo(buttonLabel, buttonBackgroundRes, buttonClickEvent, INVALID_VALUE_INT);
        }

        /**
         * Keeps the accent-colour background but sets a minimum-width dimension resource.
         */
        public static NoticeButtonInfo create(String buttonLabel, NoticeButtonClickEvent buttonClickEvent,
                int minWidthResId) {
            return new NoticeButtonInfo(buttonLabel,
                    R.drawable.accent_color_button_background, buttonClickEvent, minWidthResId);
        }

        /**
         * The fully specified form. The other overloads delegate to the same private constructor.
         */
        public static NoticeButtonInfo create(String buttonLabel, int buttonBackgroundRes,
                NoticeButtonClickEvent buttonClickEvent, int minWidthResId) {
            return new NoticeButtonInfo(buttonLabel, buttonBackgroundRes, buttonClickEvent, minWidthResId);
        }

        private NoticeButtonInfo(String buttonLabel, int buttonBackgroundRes,
                NoticeButtonClickEvent buttonClickEvent, int minWidthResId) {
            mButtonLabel = buttonLabel;
            mButtonBackgroundRes = buttonBackgroundRes;
            mButtonClickEvent = buttonClickEvent;
            mMinWidthResId = minWidthResId;
        }

        public String getLabel() {
            return mButtonLabel;
        }

        public int getBackgroundResId() {
            return mButtonBackgroundRes;
        }

        public NoticeButtonClickEvent getClickEvent() {
            return mButtonClickEvent;
        }

        public int getMinWidthResId() {
            return mMinWidthResId;
        }
    }
}
