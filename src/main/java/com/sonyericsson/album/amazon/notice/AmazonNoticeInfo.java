package com.sonyericsson.album.amazon.notice;

import com.sonyericsson.album.R;

import java.io.Serializable;

/**
 * Contains all the information that {@link AmazonNoticeActivity} needs to
 * show an important notice to the user.
 */
public class AmazonNoticeInfo implements Serializable {
    /**
     * Sentinel for "no min width resource". setupButton skips the min width when it sees this
     * value.
     */
    public static final int INVALID_VALUE_INT = -1;

    /**
     * The button data for {@link AmazonNoticeActivity}.
     */
    public static class AmazonNoticeButtonInfo implements Serializable {
        /**
         * All fields hold resource ids, not resolved values. The activity resolves them with its
         * own resources and theme. The whole object travels as a Serializable intent extra.
         */
        private final int mButtonLabel;
        private final int mButtonBackgroundRes;
        /**
         * Serialized along with the info, so implementations and everything they reference must be
         * serializable. May be null, which leaves the button inert.
         */
        private final AmazonNoticeButtonClickEvent mButtonClickEvent;
        private final int mMinWidthResId;

        /**
         * Creates an AmazonNoticeButtonInfo object with an ordinary button.
         * AmazonNoticeActivity element that is clickable. This will create a button with the accent color.
         *
         * @param labelRes     The string resource to use as the label of the button.
         * @param clickHandler An event handler that will be called when the button is clicked.
         * @return The created Info object.
         */
        public static AmazonNoticeButtonInfo create(int labelRes,
                                                    AmazonNoticeButtonClickEvent clickHandler) {
            // Short form: accent background and no min width.
            return new AmazonNoticeButtonInfo(labelRes, R.drawable.accent_color_button_background, clickHandler, INVALID_VALUE_INT);
        }

        /**
         * Creates an AmazonNoticeButtonInfo object with an ordinary button.
         * AmazonNoticeActivity element that is clickable
         *
         * @param labelRes            The string resource to use as the label of the button.
         * @param buttonBackgroundRes The drawable resource to use as the background of the button.
         * @param clickHandler        An event handler that will be called when the button is clicked.
         * @return The created Info object.
         */
        public static AmazonNoticeButtonInfo create(int labelRes, int buttonBackgroundRes,
                                                    AmazonNoticeButtonClickEvent clickHandler) {
            // Custom background, no min width.
            return new AmazonNoticeButtonInfo(labelRes, buttonBackgroundRes, clickHandler, INVALID_VALUE_INT);
        }

        /**
         * Creates an AmazonNoticeButtonInfo object with an ordinary button.
         * AmazonNoticeActivity element that is clickable. This will create a button with the accent color.
         *
         * @param labelRes     The string resource to use as the label of the button.
         * @param clickHandler An event handler that will be called when the button is clicked.
         * @param minWidthRes  The dimension resource specifying the min width of the button
         * @return The created Info object.
         */
        public static AmazonNoticeButtonInfo create(int labelRes,
                                                    AmazonNoticeButtonClickEvent clickHandler, int minWidthRes) {
            // Accent background with a min width resource.
            return new AmazonNoticeButtonInfo(labelRes, R.drawable.accent_color_button_background, clickHandler, minWidthRes);
        }

        /**
         * Creates an AmazonNoticeButtonInfo object with an ordinary button.
         * AmazonNoticeActivity element that is clickable
         *
         * @param labelRes            The string resource to use as the label of the button.
         * @param buttonBackgroundRes The drawable resource to use as the background of the button.
         * @param clickHandler        An event handler that will be called when the button is clicked.
         * @param minWidthRes         The dimension resource specifying the min width of the button
         * @return The created Info object.
         */
        public static AmazonNoticeButtonInfo create(int labelRes, int buttonBackgroundRes,
                                                    AmazonNoticeButtonClickEvent clickHandler, int minWidthRes) {
            // All values given explicitly; none are validated.
            return new AmazonNoticeButtonInfo(labelRes, buttonBackgroundRes, clickHandler, minWidthRes);
        }

        /**
         * Constructs an AmazonNoticeButtonInfo object.
         *
         * @param labelRes        The string resource to use as the label of the button.
         * @param backgroundRes   The drawable resource to use as the background of the button.
         * @param clickEvent      An event handler that will be called when the button is clicked.
         * @param buttonMinWidRes The dimension resource specifying the min width of the button
         */
        private AmazonNoticeButtonInfo(int labelRes, int backgroundRes,
                                       AmazonNoticeButtonClickEvent clickEvent, int buttonMinWidRes) {
            // Stored as given. A label whose string is empty makes the activity hide the button.
            mButtonLabel = labelRes;
            mButtonBackgroundRes = backgroundRes;
            mButtonClickEvent = clickEvent;
            mMinWidthResId = buttonMinWidRes;
        }

        public int getLabel() {
            return mButtonLabel;
        }

        public int getBackgroundResId() {
            return mButtonBackgroundRes;
        }

        public AmazonNoticeButtonClickEvent getClickEvent() {
            return mButtonClickEvent;
        }

        public int getMinWidthResId() {
            return mMinWidthResId;
        }
    }

    /**
     * The builder for {@link AmazonNoticeInfo}.
     */
    public static class Builder {
        /**
         * Header and body text stay 0 until set, and getString on 0 throws
         * Resources.NotFoundException, so both must be set before showing.
         */
        private int mHeaderText;
        private int mBodyText;
        private int mBodyTopMarginResId;
        private int mBodyBottomMarginResId;
        /**
         * Buttons left null are hidden by the activity.
         */
        private AmazonNoticeButtonInfo mButton1Info;
        private AmazonNoticeButtonInfo mButton2Info;

        /**
         * Body margins default to the standard notice dimensions, so setting them is optional.
         */
        public Builder() {
            mBodyTopMarginResId = R.dimen.notice_body_top_margin;
            mBodyBottomMarginResId = R.dimen.notice_body_bottom_margin;
        }

        /**
         * Sets the header text ID for the notice.
         *
         * @param headerText The string resource ID.
         * @return The builder, for chaining.
         */
        public Builder setHeaderText(int headerText) {
            mHeaderText = headerText;
            return this;
        }

        /**
         * Sets the body text ID for the notice.
         *
         * @param bodyText The string resource ID.
         * @return The builder, for chaining.
         */
        public Builder setBodyText(int bodyText) {
            mBodyText = bodyText;
            return this;
        }

        /**
         * Sets the dimension resource ID that define the top margin for the notice.
         *
         * @param marginResId The dimension resource ID of the top margin.
         * @return The builder, for chaining.
         */
        public Builder setBodyTopMargin(int marginResId) {
            mBodyTopMarginResId = marginResId;
            return this;
        }

        /**
         * Sets the dimension resource ID that define the bottom margin for the notice.
         *
         * @param marginResId The dimension resource ID of the bottom margin.
         * @return The builder, for chaining.
         */
        public Builder setBodyBottomMargin(int marginResId) {
            mBodyBottomMarginResId = marginResId;
            return this;
        }

        /**
         * Sets the data for the button 1 in the notice.
         *
         * @param buttonInfo The button information.
         * @return The builder, for chaining.
         */
        public Builder setButton1Info(AmazonNoticeButtonInfo buttonInfo) {
            mButton1Info = buttonInfo;
            return this;
        }

        /**
         * Sets the data for the button 2 in the notice.
         *
         * @param buttonInfo The button information.
         * @return The builder, for chaining.
         */
        public Builder setButton2Info(AmazonNoticeButtonInfo buttonInfo) {
            mButton2Info = buttonInfo;
            return this;
        }

        /**
         * Creates an AmazonNoticeInfo object with the builder's settings. It
         * is possible to use the same AmazonNoticeInfo multiple times to show
         * multiple card.
         *
         * @return The created AmazonNoticeInfo object.
         */
        public AmazonNoticeInfo build() {
            // Values are copied at build time, so later builder calls do not change an info
            // already built. Button infos are shared by reference.
            return new AmazonNoticeInfo(this);
        }
    }

    int getHeaderText() {
        return mHeaderText;
    }

    int getBodyText() {
        return mBodyText;
    }

    int getBodyTopMarginResId() {
        return mBodyTopMarginResId;
    }

    int getBodyBottomMarginResId() {
        return mBodyBottomMarginResId;
    }

    AmazonNoticeButtonInfo getButton1Info() {
        return mButton1Info;
    }

    AmazonNoticeButtonInfo getButton2Info() {
        return mButton2Info;
    }

    /**
     * Copies every builder field. A new builder field needs a matching copy here and a final field
     * below.
     */
    private AmazonNoticeInfo(Builder builder) {
        mHeaderText = builder.mHeaderText;
        mBodyText = builder.mBodyText;
        mBodyTopMarginResId = builder.mBodyTopMarginResId;
        mBodyBottomMarginResId = builder.mBodyBottomMarginResId;
        mButton1Info = builder.mButton1Info;
        mButton2Info = builder.mButton2Info;
    }

    /**
     * All final, so a built info cannot change and can be reused for several notices.
     */
    private final int mHeaderText, mBodyText, mBodyTopMarginResId, mBodyBottomMarginResId;
    private final AmazonNoticeButtonInfo mButton1Info, mButton2Info;
}
