package com.sonyericsson.album.drawer;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

/**
 * Container class for drawer items.
 */
public class DrawerItem {

    /**
     * Final and used by DrawerHighlight to find this item's list position, so it must stay fixed
     * for the item's lifetime.
     */
    private final DrawerType mType;
    private final DrawerViewType mViewType;
    /**
     * Resource ids default to 0 until their setter is called.
     */
    private int mIconRes;
    private int mTitleRes;
    /**
     * Null until set; the title string is meant to be used instead of mTitleRes when given.
     */
    private String mTitle;
    private String mSubtitle;
    private int mSubtitleRes;
    /**
     * The fields here only store values; which of icon URI, drawable or resource id is shown is
     * decided by the code that reads them.
     */
    private String mIconUri;
    private ComponentName mComponent;
    private boolean mIsVisible;
    private boolean mHasContextMenu;
    private String mServiceName;
    private int mSubIconRes;
    /**
     * Held by reference as passed in, so the item keeps the drawable alive.
     */
    private Drawable mIconDrawable;

    /**
     * This constructor is subclasses to avoid having to manage the long list of the class fields.
     * This constructor will default the {@link #getViewType()} to {@link DrawerViewType#ONE_ROW}.
     *
     * @param type the {@link DrawerType} this item represents.
     */
    public DrawerItem(DrawerType type) {
        // Defaults the view type to ONE_ROW.
        this(type, DrawerViewType.ONE_ROW);
    }

    /**
     * Create a drawer item that corresponds to an item in the drawer list view.
     *
     * @param type the {@link DrawerType} this item represents.
     * @param viewType the {@link DrawerViewType} for this drawer item.
     */
    public DrawerItem(DrawerType type, DrawerViewType viewType) {
        mType = type;
        mViewType = viewType;
        // Only visibility gets a non-default value; every other field stays 0, null or false until
        // its setter runs.
        mIsVisible = true;
    }

    @Override
    public String toString() {
        // Only the type is printed, so two items of the same type look alike in logs.
        return "type = " + mType;
    }

    /**
     * Gets the {@link DrawerType} for this drawer item.
     *
     * @return the {@link DrawerType} for this drawer item.
     */
    public DrawerType getType() {
        return mType;
    }

    /**
     * Gets the {@link DrawerViewType} for this drawer item.
     *
     * @return DrawerViewType for this item.
     */
    public DrawerViewType getViewType() {
        return mViewType;
    }

    /**
     * Gets the resource id for the icon image drawable.
     *
     * @return the icon drawable resource id.
     */
    public int getIconRes() {
        return mIconRes;
    }

    /**
     * Sets the icon resource id on the receiver.
     *
     * @param iconRes the icon drawable resource id.
     * @return the receiver.
     */
    public DrawerItem setIconRes(int iconRes) {
        // Setters return the receiver so calls can be chained while building an item.
        mIconRes = iconRes;
        return this;
    }

    /**
     * Gets the resource id of the title string.
     *
     * @return the title string resource id.
     */
    public int getTitleRes() {
        return mTitleRes;
    }

    /**
     * Sets the title resource id on the receiver.
     *
     * @param titleRes the title string resource id.
     * @return the receiver.
     */
    public DrawerItem setTitleRes(int titleRes) {
        mTitleRes = titleRes;
        return this;
    }

    /**
     * Gets the resource id of the subtitle string.
     *
     * @return the subtitle string resource id.
     */
    public int getSubtitleRes() {
        return mSubtitleRes;
    }

    /**
     * Sets the subtitle resource id on the receiver.
     *
     * @param subtitleRes the subtitle string resource id.
     * @return the receiver.
     */
    public DrawerItem setSubtitleRes(int subtitleRes) {
        mSubtitleRes = subtitleRes;
        return this;
    }

    /**
     * Gets the title to display.
     *
     * @return the title string.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets the title string to be used instead of using title resource id.
     *
     * @param title the title string.
     * @return the receiver.
     */
    public DrawerItem setTitle(String title) {
        mTitle = title;
        return this;
    }

    /**
     * Gets the icon drawable URI, e.g. path to a icon drawable. This is used instead of {@link
     * #getIconRes} if this is set to a non-null string.
     *
     * @return the icon path as a string. null if it is not set.
     */
    public String getIconUri() {
        // Null unless setIconUri() was called.
        return mIconUri;
    }

    /**
     * Sets the icon drawable uri.
     *
     * @param iconUri the icon drawable URI string.
     * @return the receiver.
     */
    public DrawerItem setIconUri(String iconUri) {
        mIconUri = iconUri;
        return this;
    }

    /**
     * Gets the subtitle string to display.
     *
     * @return the subtitle string.
     */
    public String getSubtitle() {
        return mSubtitle;
    }

    /**
     * Sets the subtitle string.
     *
     * @param subtitle the subtitle string.
     * @return the receiver.
     */
    public DrawerItem setSubtitle(String subtitle) {
        mSubtitle = subtitle;
        return this;
    }

    /**
     * Sets the service name.
     *
     * @param serviceName the service name.
     * @return the receiver.
     */
    public DrawerItem setServiceName(String serviceName) {
        mServiceName = serviceName;
        return this;
    }

    /**
     * Returns the service name.
     *
     * @return serviceName.
     */
    public String getServiceName() {
        return mServiceName;
    }

    /**
     * Gets the component.
     *
     * @return the component.
     */
    public ComponentName getComponent() {
        return mComponent;
    }

    /**
     * Sets the component to start when the corresponding drawer item is selected.
     *
     * @param component the component.
     * @return the receiver.
     */
    public DrawerItem setComponent(ComponentName component) {
        mComponent = component;
        return this;
    }

    /**
     * Checks if the drawer item view should be capable of displaying a context menu.
     *
     * @return true if the drawer item view should have a context menu.
     */
    public boolean hasContextMenu() {
        return mHasContextMenu;
    }

    /**
     * Sets whether the drawer item view should be capable of displaying a context menu.
     *
     * @param hasMenu is true if the drawer item view should have a context menu.
     * @return the receiver.
     */
    public DrawerItem setHasContextMenu(boolean hasMenu) {
        mHasContextMenu = hasMenu;
        return this;
    }

    /**
     * Checks if the drawer item associated with the receiver should be shown in the drawer list
     * view.
     *
     * @return true if the drawer item should be shown in the list.
     */
    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * Sets whether the drawer item associated with the receiver should be visible in the drawer
     * list view.
     *
     * @param isVisible is true if the drawer item associated with the receiver should be visible in
     *            the list.
     */
    public void setVisible(boolean isVisible) {
        // Returns void, unlike the other setters, so it cannot be part of a setter chain.
        mIsVisible = isVisible;
    }

    /**
     * Gets the resource id for the icon image drawable used as a badge or as a decoration on the
     * receiver.
     *
     * @return the icon drawable resource id.
     */
    public int getSubIconRes() {
        return mSubIconRes;
    }

    /**
     * Sets the sub-icon resource id on the receiver.
     *
     * @param subIconRes the icon drawable resource id.
     * @return the receiver.
     */
    public DrawerItem setSubIconRes(int subIconRes) {
        mSubIconRes = subIconRes;
        return this;
    }

    /**
     * Gets the icon drawable directly instead of using a resource id or uri.
     *
     * @return the icon drawable.
     */
    public Drawable getIconDrawable() {
        return mIconDrawable;
    }

    /**
     * Sets the icon drawable directly instead of using a resource id or uri.
     *
     * @param iconDrawable the icon drawable.
     * @return the receiver.
     */
    public DrawerItem setIconDrawable(Drawable iconDrawable) {
        mIconDrawable = iconDrawable;
        return this;
    }
}
