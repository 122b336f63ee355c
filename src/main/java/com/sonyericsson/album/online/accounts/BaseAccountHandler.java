package com.sonyericsson.album.online.accounts;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.common.ServiceTokenHandler;
import com.sonyericsson.album.online.common.ServiceTokenHandlerFactory;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.online.socialcloud.syncer.SocialCloudSyncHelper;
import com.sonyericsson.album.online.socialcloud.syncer.composer.PrefsManagedTimerLoaderFactory;
import com.sonyericsson.album.util.OnlineUtils;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.ResourcesNotLoadedException;

/**
 * Super class for online account handling.
 */
public class BaseAccountHandler implements AccountHandler {

    protected final Context mContext;

    protected final String mServiceName;

    protected final ServiceTokenHandler mTokenHandler;

    protected final String mAccountType;

    /**
     * Initializes a new account handler for the named service and account type.
     * @param context The context
     * @param serviceNameId Resource string key of the service name
     * @param accountType The account type used by the service; must not be empty.
     * @throws ResourcesNotLoadedException Thrown if resources can't be loaded.
     */
    public BaseAccountHandler(Context context, int serviceNameId, String accountType)
            throws ResourcesNotLoadedException {
        // A null context or null resources surface as ResourcesNotLoadedException rather than a
        // NullPointerException.
        mContext = Preconditions.checkNotNull(context, ResourcesNotLoadedException.class);
        Resources res = Preconditions.checkNotNull(mContext.getResources(),
                ResourcesNotLoadedException.class);
        // The resolved service name text, not the resource id, is what keys the sync setting and
        // the token handler.
        mServiceName = Preconditions.checkNotEmpty(res.getString(serviceNameId));
        mAccountType = Preconditions.checkNotEmpty(accountType);
        // One token handler is created per account handler and reused for every account change.
        mTokenHandler = ServiceTokenHandlerFactory.create(mServiceName, mContext);
    }

    @Override
    public void onAccountChanged() {
        boolean isSyncEnabled = OnlineUtils.isSyncEnabled(mServiceName, mContext);
        // When sync is disabled, getToken is not called and hasToken is false.
        boolean hasToken = isSyncEnabled && mTokenHandler.getToken() != null;
        // For web-login handlers, "account present" simply means "token present". Otherwise the
        // device AccountManager lookup decides.
        boolean isAccount = mTokenHandler.hasWebLogin() ? hasToken : mTokenHandler.accountExists();
        // Without a token nothing is done, even if the account is gone. Data for a service with
        // sync disabled or no token is left untouched.
        if (hasToken) {
            invalidate(isAccount);
        }

    }

    /**
     * Invalidates repository.
     * If an account linked to the service is no longer available, the sync time is cleared,
     * all data for the service is deleted and the token is reset.
     * Otherwise the repository is synchronized, provided the token handler listens for
     * account changes.
     *
     * @param isAccount When <code>true</code>, an account is available on the device for the
     *            service name
     */
    public void invalidate(boolean isAccount) {
        if (isAccount) {
            // BaseTokenHandler returns false here, so a token handler only triggers a content sync
            // on account change if it overrides this.
            if (mTokenHandler.isAccountsChangedListener()) {
                Logger.d(LogCat.SOCIAL_CLOUD_SYNC, "Syncing service: " + mServiceName);
                sync();
            }
        } else {
            Logger.d(LogCat.SOCIAL_CLOUD_SYNC, "Deleting service data for service: " + mServiceName);
            // Removal runs in this order: sync time first, then the service data, then the tokens.
            clearSyncTime();
            deleteService();
            resetToken();
        }
    }

    private void clearSyncTime() {
        PrefsManagedTimerLoaderFactory.create(mContext, mServiceName).reset();
    }

    private void deleteService() {
        SocialCloudProviderFacade.deleteDataFromService(mContext.getContentResolver(), mServiceName);
    }

    private void resetToken() {
        // The AccountManager token is invalidated before the stored copy is cleared, the same
        // order renewToken uses.
        mTokenHandler.invalidateAccountManagerToken();
        mTokenHandler.resetToken();
    }

    /**
     * Synchronizes the repository.
     */
    private void sync() {
        String token = mTokenHandler.getToken();
        // Both a null and an empty token only log; no sync is launched for either.
        if (TextUtils.isEmpty(token)) {
            Logger.d(LogCat.SOCIAL_CLOUD_SYNC, "Token was empty for service " + mServiceName);
        } else {
            SocialCloudSyncHelper.launchContentSync(mContext, mServiceName, token, false);
        }
    }
}
