package com.draratro.snei.np.android.account.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.draratro.snei.np.android.account.APKSignatureValidator;
import com.draratro.snei.np.android.account.api.APIResults;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

/**
 * Utility class, the methods of which are to create Intent objects for the NP account application.
 */
public class NpAccountIntentCreator {

    /**
     * Store listing URI for the account app, opened by createIntentForGooglePlay.
     */
    private static final String NPAM_STRING = "market://details?id=com.draratro.snei.np.android.account";

    /**
     * Every factory except createIntentForGooglePlay goes through here. A null context fails with
     * NPAM_ERROR_CLIENT_INVALID_ARGS, and the signature check runs before any caller argument is
     * examined.
     */
    private static Intent createIntent(Context context, int requestType) throws AccountManagerException {
        if (context == null) {
            throw new AccountManagerException(APIResults.NPAM_ERROR_CLIENT_INVALID_ARGS);
        }

        APKSignatureValidator apkSignatureValidator = new APKSignatureValidator(context);
        // If this throws, no intent is built or returned.
        apkSignatureValidator.checkSignatures();

        // The action and extra keys are exact strings that the receiving app reads, so renaming
        // one changes what is sent. "request" selects the operation: 2, 3, 4, 5 or 6 in this
        // class.
        Intent intent = new Intent("com.draratro.snei.np.android.account.ACTION");
        intent.setPackage("com.draratro.snei.np.android.account");
        intent.putExtra("request", requestType);
        intent.putExtra("DUh", 7);
        return intent;
    }

    /**
     * Create an Intent object for adding an account.
     *
     * @param context
     * @param serviceEntity
     * @param serviceId A service identifier.
     * @param consoleId
     * @return
     * @throws AccountManagerException
     */
    public static Intent createIntentForAddAccount(
            Context context,
            String serviceEntity,
            String serviceId,
            String consoleId) throws AccountManagerException {

        // request type 3: add account
        Intent intent = createIntent(context, 3);

        // TextUtils.isEmpty treats null and "" alike, so either one leaves the extra out instead
        // of sending an empty value. All three strings are optional when adding an account.
        if (!TextUtils.isEmpty(serviceEntity)) {
            intent.putExtra("mbi", serviceEntity);
        }

        if (!TextUtils.isEmpty(serviceId)) {
            intent.putExtra("dXu", serviceId);
        }

        if (!TextUtils.isEmpty(consoleId)) {
            intent.putExtra("uob", consoleId);
        }

        return intent;
    }

    /**
     * Create an Intent object for adding an account.
     *
     * @param context
     * @param serviceEntity
     * @param serviceId A service identifier.
     * @param consoleId
     * @param ticketVersion
     * @param acceptLanguages
     * @return
     * @throws AccountManagerException
     */
    public static Intent createIntentForAddAccount(
            Context context,
            String serviceEntity,
            String serviceId,
            String consoleId,
            String ticketVersion,
            String acceptLanguages) throws AccountManagerException {
        // Same as the four-argument overload, plus ticketVersion and acceptLanguages. Each is also
        // left out when null or empty.
        Intent intent = createIntent(context, 3);

        if (!TextUtils.isEmpty(serviceEntity)) {
            intent.putExtra("mbi", serviceEntity);
        }

        if (!TextUtils.isEmpty(serviceId)) {
            intent.putExtra("dXu", serviceId);
        }

        if (!TextUtils.isEmpty(consoleId)) {
            intent.putExtra("uob", consoleId);
        }

        if (!TextUtils.isEmpty(ticketVersion)) {
            intent.putExtra("IsQ", ticketVersion);
        }

        if (!TextUtils.isEmpty(acceptLanguages)) {
            intent.putExtra("cNU", acceptLanguages);
        }

        return intent;
    }

    /**
     * Create an Intent object for adding an account.
     *
     * @param context
     * @param serviceEntity
     * @param serviceId A service identifier.
     * @param consoleId
     * @param ticketVersion
     * @param acceptLanguages
     * @param visibilityFlags
     * @return
     * @throws AccountManagerException
     */
    public static Intent createIntentForAddAccount(
            Context context,
            String serviceEntity,
            String serviceId,
            String consoleId,
            String ticketVersion,
            String acceptLanguages,
            int visibilityFlags) throws AccountManagerException {
        Intent intent = createIntent(context, 3);

        if (!TextUtils.isEmpty(serviceEntity)) {
            intent.putExtra("mbi", serviceEntity);
        }

        if (!TextUtils.isEmpty(serviceId)) {
            intent.putExtra("dXu", serviceId);
        }

        if (!TextUtils.isEmpty(consoleId)) {
            intent.putExtra("uob", consoleId);
        }

        if (!TextUtils.isEmpty(ticketVersion)) {
            intent.putExtra("IsQ", ticketVersion);
        }

        if (!TextUtils.isEmpty(acceptLanguages)) {
            intent.putExtra("cNU", acceptLanguages);
        }

        // Always added, even when zero, unlike the string extras.
        intent.putExtra("Cfd", visibilityFlags);

        return intent;
    }

    /**
     * Create an Intent object for authentication.
     *
     * @param context
     * @param serviceEntity
     * @param serviceId A service identifier.
     * @param consoleId
     * @param isSaveAccount
     * @return
     * @throws AccountManagerException
     */
    public static Intent createIntentForAuthenticate(
            Context context,
            String serviceEntity,
            String serviceId,
            String consoleId,
            boolean isSaveAccount) throws AccountManagerException {
        // request type 5: authenticate
        Intent intent = createIntent(context, 5);

        // Checked only after createIntent, so a null context or a failed signature check is
        // reported before missing arguments. Unlike add account, serviceEntity and serviceId are
        // required here.
        if (TextUtils.isEmpty(serviceEntity) || TextUtils.isEmpty(serviceId)) {
            throw new AccountManagerException(APIResults.NPAM_ERROR_CLIENT_INVALID_ARGS);
        }
        intent.putExtra("mbi", serviceEntity);
        intent.putExtra("dXu", serviceId);
        // Always sent, so false arrives as an explicit value rather than as a missing key.
        intent.putExtra("Lgv", isSaveAccount);
        if (!TextUtils.isEmpty(consoleId)) {
            intent.putExtra("uob", consoleId);
        }
        return intent;
    }

    /**
     * Create an Intent object for authentication.
     *
     * @param context
     * @param serviceEntity
     * @param serviceId A service identifier.
     * @param consoleId
     * @param isSaveAccount
     * @param ticketVersion
     * @param acceptLanguages
     * @return
     * @throws AccountManagerException
     */
    public static Intent createIntentForAuthenticate(
            Context context,
            String serviceEntity,
            String serviceId,
            String consoleId,
            boolean isSaveAccount,
            String ticketVersion,
            String acceptLanguages) throws AccountManagerException {
        // Same as the five-argument overload, plus ticketVersion and acceptLanguages, each left
        // out when null or empty.
        Intent intent = createIntent(context, 5);

        if (TextUtils.isEmpty(serviceEntity) || TextUtils.isEmpty(serviceId)) {
            throw new AccountManagerException(APIResults.NPAM_ERROR_CLIENT_INVALID_ARGS);
        }
        intent.putExtra("mbi", serviceEntity);
        intent.putExtra("dXu", serviceId);
        intent.putExtra("Lgv", isSaveAccount);
        if (!TextUtils.isEmpty(consoleId)) {
            intent.putExtra("uob", consoleId);
        }
        if (!TextUtils.isEmpty(ticketVersion)) {
            intent.putExtra("IsQ", ticketVersion);
        }
        if (!TextUtils.isEmpty(acceptLanguages)) {
            intent.putExtra("cNU", acceptLanguages);
        }

        return intent;
    }

    /**
     * Create an Intent object for authentication.
     *
     * @param context
     * @param serviceEntity
     * @param serviceId A service identifier.
     * @param consoleId
     * @param isSaveAccount
     * @param ticketVersion
     * @param acceptLanguages
     * @param visibilityFlags
     * @return
     * @throws AccountManagerException
     */
    public static Intent createIntentForAuthenticate(
            Context context,
            String serviceEntity,
            String serviceId,
            String consoleId,
            boolean isSaveAccount,
            String ticketVersion,
            String acceptLanguages,
            int visibilityFlags) throws AccountManagerException {
        // Same as the seven-argument overload, plus visibilityFlags, which is always sent.
        Intent intent = createIntent(context, 5);

        if (TextUtils.isEmpty(serviceEntity) || TextUtils.isEmpty(serviceId)) {
            throw new AccountManagerException(APIResults.NPAM_ERROR_CLIENT_INVALID_ARGS);
        }
        intent.putExtra("mbi", serviceEntity);
        intent.putExtra("dXu", serviceId);
        intent.putExtra("Lgv", isSaveAccount);
        if (!TextUtils.isEmpty(consoleId)) {
            intent.putExtra("uob", consoleId);
        }
        if (!TextUtils.isEmpty(ticketVersion)) {
            intent.putExtra("IsQ", ticketVersion);
        }
        if (!TextUtils.isEmpty(acceptLanguages)) {
            intent.putExtra("cNU", acceptLanguages);
        }
        intent.putExtra("Cfd", visibilityFlags);

        return intent;
    }

    /**
     * Create an Intent object for creating an account.
     *
     * @param context
     * @param serviceEntity
     * @param serviceId A service identifier.
     * @param consoleId
     * @return
     * @throws AccountManagerException
     */
    public static Intent createIntentForCreateAccount(
            Context context,
            String serviceEntity,
            String serviceId,
            String consoleId) throws AccountManagerException {

        // request type 4: create account
        Intent intent = createIntent(context, 4);

        // Requires serviceEntity and serviceId, like authenticate, but sends no isSaveAccount
        // extra.
        if (TextUtils.isEmpty(serviceEntity) || TextUtils.isEmpty(serviceId)) {
            throw new AccountManagerException(APIResults.NPAM_ERROR_CLIENT_INVALID_ARGS);
        }
        intent.putExtra("mbi", serviceEntity);
        intent.putExtra("dXu", serviceId);

        if (!TextUtils.isEmpty(consoleId)) {
            intent.putExtra("uob", consoleId);
        }

        return intent;
    }

    /**
     * Create an Intent object for creating an account.
     *
     * @param context
     * @param serviceEntity
     * @param serviceId A service identifier.
     * @param consoleId
     * @param ticketVersion
     * @param acceptLanguages
     * @return
     * @throws AccountManagerException
     */
    public static Intent createIntentForCreateAccount(
            Context context,
            String serviceEntity,
            String serviceId,
            String consoleId,
            String ticketVersion,
            String acceptLanguages) throws AccountManagerException {

        // Same as the four-argument overload, plus ticketVersion and acceptLanguages. No
        // create-account overload takes visibilityFlags.
        Intent intent = createIntent(context, 4);

        if (TextUtils.isEmpty(serviceEntity) || TextUtils.isEmpty(serviceId)) {
            throw new AccountManagerException(APIResults.NPAM_ERROR_CLIENT_INVALID_ARGS);
        }
        intent.putExtra("mbi", serviceEntity);
        intent.putExtra("dXu", serviceId);

        if (!TextUtils.isEmpty(consoleId)) {
            intent.putExtra("uob", consoleId);
        }

        if (!TextUtils.isEmpty(ticketVersion)) {
            intent.putExtra("IsQ", ticketVersion);
        }

        if (!TextUtils.isEmpty(acceptLanguages)) {
            intent.putExtra("cNU", acceptLanguages);
        }

        return intent;
    }

    /**
     * Create an Intent object for showing a GRC page.
     *
     * @param context
     * @param pageID
     * @return
     * @throws AccountManagerException
     */
    public static Intent createIntentForGRCBrowser(
            Context context,
            final int pageID) throws AccountManagerException {

        // request type 6: GRC browser
        Intent intent = createIntent(context, 6);
        // The page ID is forwarded as given, with no range check here.
        intent.putExtra("yyh", pageID);
        return intent;
    }

    /**
     * Create an Intent object for the update confirmation.
     *
     * @param context
     * @return
     * @throws AccountManagerException
     */
    public static Intent createIntentForUpdateConfirm(
            Context context) throws AccountManagerException {
        // request type 2: update confirmation
        return createIntent(context, 2);
    }

    /**
     * Create an Intent object for opening Google Play for NPAccountManager APK.
     *
     * @return
     */
    public static Intent createIntentForGooglePlay() {
        // Needs no context and skips the signature check, because it targets the store listing and
        // not the account app.
        Uri uri = Uri.parse(NPAM_STRING);
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
