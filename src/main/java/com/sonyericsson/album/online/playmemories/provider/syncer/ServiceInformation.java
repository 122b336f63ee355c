/*
 * Carries one online service's description, name, guide URL and premium and availability flags.
 * Every setter returns this instance, so a value can be built in one chained expression. Nothing
 * is validated, and unset fields stay null or false.
 */
package com.sonyericsson.album.online.playmemories.provider.syncer;

/**
 * Holds the information about a PlayMemories Online service.
 */
public class ServiceInformation {
    private String mDescription;
    private String mServiceName;
    private boolean mIsPremium;
    private String mGuideUrl;
    private boolean mIsAvailable;

    public ServiceInformation() {
        // Constructor with no arguments.
    }

    public String getDescription() {
        return mDescription;
    }

    public ServiceInformation setDescription(String description) {
        mDescription = description;
        return this;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public ServiceInformation setServiceName(String serviceName) {
        mServiceName = serviceName;
        return this;
    }

    public boolean isPremium() {
        return mIsPremium;
    }

    /**
     * Both flags default to false until set, so a freshly created instance reports a non-premium,
     * unavailable service.
     */
    public ServiceInformation setIsPremium(boolean isPremium) {
        mIsPremium = isPremium;
        return this;
    }

    public String getGuideUrl() {
        return mGuideUrl;
    }

    public ServiceInformation setGuideUrl(String guideUrl) {
        mGuideUrl = guideUrl;
        return this;
    }

    public boolean isAvailable() {
        return mIsAvailable;
    }

    public ServiceInformation setIsAvailable(boolean isAvailable) {
        mIsAvailable = isAvailable;
        return this;
    }
}
