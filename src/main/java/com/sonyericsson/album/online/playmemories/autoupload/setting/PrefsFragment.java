/*
 * Builds the app's settings screen from an XML preference resource, then trims and wires it when
 * the view is created. General rows are kept or removed by device features and permissions, the
 * online-service category is dropped when the service is unavailable, and the about row shows the
 * app version. A shared-preferences listener registered in onCreate keeps the connect button and
 * its dependent rows in step with the stored enabled flag, whether that flag changes here or
 * elsewhere. Disconnecting may first request runtime permissions and sign out through
 * Npam3Manager, then clears the account on a background executor. Several choices are reported as
 * events through AlbumGaHelper.
 */
package com.sonyericsson.album.online.playmemories.autoupload.setting;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.draratro.snei.np.android.account.oauth.InsufficientApkCapabilityException;
import com.draratro.snei.np.android.account.oauth.InsufficientRuntimePermissionException;
import com.draratro.snei.np.android.account.oauth.InvalidSsoTypeException;
import com.sonyericsson.album.AlbumVersion;
import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.monkey.MonkeySetting;
import com.sonyericsson.album.debug.monkey.MonkeyUtils;
import com.sonyericsson.album.online.playmemories.PlayMemoriesState;
import com.sonyericsson.album.online.playmemories.common.AllSyncSetting;
import com.sonyericsson.album.online.playmemories.login.Npam3Manager;
import com.sonyericsson.album.online.playmemories.login.PlayMemoriesAuthManager;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.tracker.AlbumGaHelper;
import com.sonyericsson.album.tracker.Event;
import com.sonyericsson.album.tracker.Screen;
import com.sonyericsson.album.ui.banner.AllSyncPromotionSettings;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.MultiThreadedExecutor;
import com.sonyericsson.album.util.OnlineUtils;
import com.sonyericsson.album.util.PlayMemoriesAvailability;
import com.sonyericsson.album.util.dependency.Dependency;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.util.fragment.FragmentHandler;
import com.sonyericsson.album.util.permission.AlbumPermissions;
import com.sonyericsson.album.util.permission.AlbumRuntimePermissions;
import com.sonyericsson.album.util.permission.PermissionsRequest;
import com.sonyericsson.album.util.permission.PermissionsRequestHolder;
import com.sonyericsson.album.util.permission.PermissionsRequestResult;
import com.sonyericsson.album.util.preferences.AlbumPreferences;
import com.sonyericsson.album.common.util.preferences.Preferences;

/**
 * This fragment shows the preferences.
 */
public class PrefsFragment extends PreferenceFragment implements OnPreferenceChangeListener,
        OnSharedPreferenceChangeListener {

    public static final String FRAGMENT_TAG = PrefsFragment.class.getSimpleName();
    /**
     * Sub-texts for the cast image-quality dialog, compressed first and original second; they are
     * cloned before being handed over, so the receiving list cannot change this shared static
     * array.
     */
    private static final int[] CAST_DIALOG_SUBTEXT_RES_IDS = {
            R.string.cast_settings_dialog_compressed_sub_txt,
            R.string.cast_settings_dialog_original_sub_txt
    };
    /**
     * Shared listener that shows a preference's value as its summary. For a list it shows the
     * readable entry: a value found at index 1 shows entries[1], and a value not in the list
     * clears the summary. It returns true so the new value is always stored.
     */
    private static OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The value must be non-null because toString is called on every path.
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference)preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };

    /**
     * Created lazily on the first NPAM3 disconnect and released in onDestroy.
     */
    private Npam3Manager mNpam3Manager;
    private String mPmoEnabledKey;
    private String mRecallBannerEnabledKey;
    private String mThemeKey;
    private PlayMemoriesInfoPreference mPlayMemoriesQuotaPreference;
    private SharedPreferences mSharedPrefs;
    /**
     * Copy of the stored enabled flag. It is first read in setupPlayMemoriesCategory, then kept
     * current by onSharedPreferenceChanged, and it decides whether a button click connects or
     * disconnects.
     */
    private boolean mPmoEnabled;
    /**
     * Set in onViewCreated; when disconnected it picks the connect title if an account exists,
     * otherwise the get-started title.
     */
    private boolean mIsPMOAccountAvailable;
    private Preference mConnectionButton;
    private SwitchCompatPreference mAllSyncPreference;
    private CheckBoxPreference mRecallBannerEnabledCheckBox;
    /**
     * Computed at the start of onCreateView. When false, the online-category fields stay null and
     * the view setup and preference-change paths return early.
     */
    private boolean mIsPlayMemoriesAvailable;

    /**
     * Create a new instance of {@link PrefsFragment}.
     *
     * @return A new instance of {@link PrefsFragment}.
     */
    public static PrefsFragment newInstance() {
        return new PrefsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener stays registered until onDestroy, so changes can arrive while no view
        // exists; onSharedPreferenceChanged checks getView for that case.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);
        mPmoEnabledKey = getString(R.string.prefs_playmemories_enabled);
        mRecallBannerEnabledKey = getString(R.string.prefs_recall_banner_source_is_pmo);
        mThemeKey = getString(R.string.prefs_theme);

        // Reports the stored theme once each time the fragment is created.
        sendCurrentTheme();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        if (mNpam3Manager != null) {
            mNpam3Manager.destroy();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before setupPlayMemoriesCategory, which reads it to decide whether the
        // category stays.
        mIsPlayMemoriesAvailable = PlayMemoriesAvailability.isAvailable(getActivity());

        // Inflates the whole hierarchy; the setup calls below remove or wire its rows, so they
        // must run after this.
        addPreferencesFromResource(R.xml.application_settings);
        Activity activity = getActivity();

        setupGeneralCategory(activity);
        setupPlayMemoriesCategory(activity);
        setupAboutCategory(activity);

        ((AppCompatActivity)activity).getSupportActionBar().setTitle(R.string.album_options_settings_header);

        // The superclass builds the list view from the hierarchy that has just been prepared.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The fields used below were assigned in setupPlayMemoriesCategory only when the service
        // is available.
        if (mIsPlayMemoriesAvailable) {
            Context context = getActivity().getApplicationContext();

            String wifiOnly = getString(R.string.prefs_wifi_only);
            String uploadMethodPreferenceKey = getString(R.string.prefs_upload_method);
            // With no stored value the default is Wi-Fi only, so the summary reads Wi-Fi only; any
            // other stored value shows mobile network or Wi-Fi.
            String uploadMethod = mSharedPrefs.getString(uploadMethodPreferenceKey, wifiOnly);
            mAllSyncPreference.setChecked(AllSyncSetting.isTurnedOn(context));
            int uploadMethodRes = R.string.cam_strings_auto_upload_mobile_network_or_wifi_txt;
            if (uploadMethod.equals(wifiOnly)) {
                uploadMethodRes = R.string.cam_strings_auto_upload_wifi_only_txt;
            }
            mAllSyncPreference.setSummary(uploadMethodRes);
            // Must be assigned before updateDisconnectUI, which reads it to choose the button
            // title.
            mIsPMOAccountAvailable = PlayMemoriesAuthManager.isAccountAvailable(context);
            if (mPmoEnabled) {
                updateConnectUI();
            } else {
                updateDisconnectUI();
            }
            // The same listeners are also attached in onResume and detached in onPause.
            mAllSyncPreference.setOnPreferenceChangeListener(this);
            mRecallBannerEnabledCheckBox.setOnPreferenceChangeListener(this);
            // The button starts enabled for a fresh view, whatever state an earlier click left it
            // in.
            mConnectionButton.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null when the online category was removed because the service is unavailable.
        if (mAllSyncPreference != null) {
            mAllSyncPreference.setOnPreferenceChangeListener(this);
        }
        if (mRecallBannerEnabledCheckBox != null) {
            mRecallBannerEnabledCheckBox.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, changes to these rows are not tracked.
        if (mAllSyncPreference != null) {
            mAllSyncPreference.setOnPreferenceChangeListener(null);
        }
        if (mRecallBannerEnabledCheckBox != null) {
            mRecallBannerEnabledCheckBox.setOnPreferenceChangeListener(null);
        }
    }

    @Override
    public void onDestroyView() {
        // Every category is removed so that the next onCreateView, which calls
        // addPreferencesFromResource again, does not append a second copy; a category that is
        // already gone is skipped.
        super.onDestroyView();
        removePreferenceCategory(getString(R.string.preference_category_general));
        removePreferenceCategory(getString(R.string.preference_category_cast));
        removePreferenceCategory(getString(R.string.preference_category_assistance));
        removePreferenceCategory(getString(R.string.preference_category_playmemories));
        removePreferenceCategory(getString(R.string.preference_category_about));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // Only the highlights checkbox is tracked here; all-sync toggles are handled by the
        // checked-change listener. It returns true so the value is always saved.
        if (mRecallBannerEnabledKey.equals(preference.getKey())) {
            Event event = Event.DISABLE_HIGHLIGHTS;
            // The checkbox supplies a Boolean, and true is autoboxed for the comparison.
            if (value.equals(true)) {
                event = Event.ENABLE_HIGHLIGHTS;
            }
            AlbumGaHelper.trackEvent(event);
        }
        return true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Changes to any other key are ignored.
        if (mPmoEnabledKey.equals(key)) {
            // The flag is updated even without a view, so the next onViewCreated uses the current
            // value.
            mPmoEnabled = sharedPreferences.getBoolean(key, false);
            // Without a view, or with the category removed, the button and rows may be absent, so
            // the UI refresh is skipped.
            if (!mIsPlayMemoriesAvailable || getView() == null) {
                return;
            }
            // Re-enables the button that the click disabled, now that the flag has actually
            // changed.
            mConnectionButton.setEnabled(true);
            if (mPmoEnabled) {
                updateConnectUI();
            } else {
                updateDisconnectUI();
            }
        }
    }

    /**
     * NPAM2 disconnects at once. Otherwise the login permissions must be granted first; a pending
     * request continues in onRequestPermissionsResult, which calls disconnectWithNpam3 once
     * everything is granted.
     */
    private void disconnect() {
        Context context = getActivity().getApplicationContext();
        if (PlayMemoriesAuthManager.useNpam2(context)) {
            performDisconnect();
            return;
        }
        PermissionsRequest request = AlbumRuntimePermissions.getRequest(
                AlbumRuntimePermissions.REQUEST_PLAYMEMORIES_LOGIN);
        if (AlbumPermissions.isRequestRequired(context, request)) {
            AlbumPermissions.requestPermissions(this, request);
        } else {
            disconnectWithNpam3(context);
        }
    }

    /**
     * If building the manager fails for capability or SSO type, the code falls through to a local
     * disconnect. A missing runtime permission starts another request and stops here, leaving the
     * button disabled until the result arrives. Only web SSO needs an interactive sign-out before
     * the local disconnect.
     */
    private void disconnectWithNpam3(Context context) {
        if (mNpam3Manager == null) {
            try {
                mNpam3Manager = new Npam3Manager(context);
            } catch (InsufficientApkCapabilityException | InvalidSsoTypeException ignored) {
            } catch (InsufficientRuntimePermissionException e) {
                retryPermissionsRequest(context, e);
                return;
            }
        }
        // Still null here only when construction threw one of the ignored exceptions.
        if (mNpam3Manager == null) {
            performDisconnect();
            return;
        }
        if (!mNpam3Manager.isWebSSO()) {
            performDisconnect();
            return;
        }
        // The account is cleared only on success; cancel and failure keep it and re-enable the
        // button.
        mNpam3Manager.signOut(
                getActivity(),
                new Npam3Manager.SignOutListener() {
                    @Override
                    public void onSignOutSuccess() {
                        performDisconnect();
                    }

                    // On cancel the account stays connected; only the button is re-enabled.
                    @Override
                    public void onSignOutCancelled() {
                        mConnectionButton.setEnabled(true);
                    }

                    @Override
                    public void onSignOutFailure(String desc) {
                        // A failure also shows the returned description in a long toast.
                        mConnectionButton.setEnabled(true);
                        Toast.makeText(getActivity(), desc, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Asks only for the permissions the manager reported as revoked, using the login request code
     * so the result is routed back to disconnectWithNpam3.
     */
    private void retryPermissionsRequest(Context context, InsufficientRuntimePermissionException e) {
        String[] permissions = e.getRevokedPermissions();
        PermissionsRequest request = new PermissionsRequestHolder(permissions,
                AlbumRuntimePermissions.REQUEST_PLAYMEMORIES_LOGIN);
        if (AlbumPermissions.isRequestRequired(context, request)) {
            AlbumRuntimePermissions.requestPermissions(this, request);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Activity activity = getActivity();
        // The permission result is recorded through AlbumPermissions before the request code is
        // handled.
        AlbumPermissions.onRequestPermissionsResult(activity, permissions);
        PermissionsRequestResult result = new PermissionsRequestResult(requestCode, permissions, grantResults);
        switch (result.getRequestCode()) {
            case AlbumRuntimePermissions.REQUEST_PLAYMEMORIES_LOGIN:
                // With every permission granted the disconnect is retried; any denial re-enables
                // the button and leaves the account connected.
                if (!result.hasDeniedPermissions()) {
                    disconnectWithNpam3(activity);
                } else {
                    mConnectionButton.setEnabled(true);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Sent for every request code, including those passed on to the superclass.
        AlbumPermissions.sendEvent(activity, result);
    }

    /**
     * Tracks the disable event, then runs the account sign-out, the service disconnect and the
     * highlights write on MultiThreadedExecutor, off the main thread.
     */
    private void performDisconnect() {
        AlbumGaHelper.trackEvent(Event.DISABLE_ONLINE_SERVICE,
                "com.sonyericsson.album.online.playmemories.provider.playmemoriesprovider");
        final Context context = getActivity().getApplicationContext();
        Runnable bannerChangeTask = new Runnable() {
            @Override
            public void run() {
                PlayMemoriesAuthManager.signOut(context);

                OnlineUtils.disconnectService("com.sonyericsson.album.online.playmemories.provider.playmemoriesprovider",
                        context);
                boolean recallEnabled = mRecallBannerEnabledCheckBox.isChecked();
                // commit() writes synchronously, which is acceptable here because the task runs on
                // the executor rather than the main thread.
                mSharedPrefs.edit().putBoolean(mRecallBannerEnabledKey, recallEnabled).commit();
            }
        };
        MultiThreadedExecutor.INSTANCE.execute(bannerChangeTask);
    }

    /**
     * Enables the dependent rows. The title reads disconnect except in SIGNED_IN_UNAUTHORIZED,
     * where it reads connect and a click signs in again. The quota row, removed by
     * updateDisconnectUI, is added back and reloaded.
     */
    private void updateConnectUI() {
        Context context = getActivity().getApplicationContext();
        PlayMemoriesState state = PlayMemoriesState.getState(context);
        int connectionButtonTitleRes = R.string.pmo_options_disconnect;
        switch (state) {
            case SIGNED_IN_UNAUTHORIZED:
                connectionButtonTitleRes = R.string.pmo_options_connect;
                break;
            default:
                break;
        }
        mConnectionButton.setTitle(connectionButtonTitleRes);
        mRecallBannerEnabledCheckBox.setEnabled(true);

        mAllSyncPreference.setEnabled(true);

        // Null when the category was never set up.
        if (mPlayMemoriesQuotaPreference != null) {
            String categoryKey = getString(R.string.preference_category_playmemories);
            PreferenceCategory category = (PreferenceCategory)findPreference(categoryKey);
            String quotaPreferenceKey = getString(R.string.prefs_pmo_quota_info);
            Preference quotaPreference = category.findPreference(quotaPreferenceKey);
            // Adding and loading only when the row is missing avoids a duplicate row and a second
            // load.
            if (quotaPreference == null) {
                category.addPreference(mPlayMemoriesQuotaPreference);
                mPlayMemoriesQuotaPreference.loadData(getLoaderManager());
            }
        }
    }

    /**
     * Disables the dependent rows and removes the quota row. The field keeps its reference, so
     * updateConnectUI can add the same row back.
     */
    private void updateDisconnectUI() {
        mConnectionButton.setTitle(R.string.pmo_options_connect);
        mRecallBannerEnabledCheckBox.setEnabled(false);

        mAllSyncPreference.setEnabled(false);

        // With an account on the device the title stays connect; without one it reads get started,
        // and a click opens the welcome flow.
        if (mIsPMOAccountAvailable) {
            mConnectionButton.setTitle(R.string.pmo_options_connect);
        } else {
            mConnectionButton.setTitle(R.string.pmo_options_get_started);
        }

        removePreference(getString(R.string.preference_category_playmemories), getString(R.string.prefs_pmo_quota_info));
    }

    private void setupAboutCategory(Context context) {
        // Uses the formatted string resource with the version name from AlbumVersion as the row
        // title.
        Preference p = findPreference(getString(R.string.prefs_app_version));
        final String s = context.getString(R.string.album_options_app_version,
                AlbumVersion.getInstance(context).getVersionName());
        p.setTitle(s);
    }

    private void setupPlayMemoriesCategory(final Context context) {
        // When the service is unavailable the whole category is removed and every related field
        // stays null.
        if (!mIsPlayMemoriesAvailable) {
            String categoryKey = getString(R.string.preference_category_playmemories);
            removePreferenceCategory(categoryKey);
            return;
        }
        mPmoEnabled = mSharedPrefs.getBoolean(mPmoEnabledKey, false);

        String quotaPreferenceKey = getString(R.string.prefs_pmo_quota_info);
        // The reference is kept even when the row is later removed from the category.
        mPlayMemoriesQuotaPreference = (PlayMemoriesInfoPreference) findPreference(quotaPreferenceKey);

        // When disabled, nothing is loaded; onViewCreated then calls updateDisconnectUI, which
        // removes the row.
        if (mPmoEnabled) {
            mPlayMemoriesQuotaPreference.loadData(getLoaderManager());
        }

        // The connection button shares its key with the stored enabled flag.
        mConnectionButton = findPreference(mPmoEnabledKey);
        mConnectionButton.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // When enabled, an unauthorized sign-in is completed by signing in again; any
                // other state disconnects. When disabled, a known account signs in and no account
                // opens the welcome flow. The button is disabled until the resulting preference
                // change, or a cancelled or failed sign-out, re-enables it.
                if (mPmoEnabled) {
                    // Nothing happens when MonkeyUtils reports DISCONNECT_SERVICE as disabled.
                    if (!MonkeyUtils.isDisabled(MonkeySetting.DISCONNECT_SERVICE)) {
                        mConnectionButton.setEnabled(false);
                        PlayMemoriesState state = PlayMemoriesState.getState(context);
                        switch (state) {
                            case SIGNED_IN_UNAUTHORIZED:
                                PlayMemoriesAuthManager.signIn(getActivity());
                                break;
                            default:
                                disconnect();
                        }
                    }
                } else {
                    if (mIsPMOAccountAvailable) {
                        mConnectionButton.setEnabled(false);
                        PlayMemoriesAuthManager.signIn(getActivity());
                    } else {
                        // The button stays enabled here because no preference change is expected
                        // to re-enable it.
                        IntentHelper.startWelcomeActivity(getActivity());
                    }
                }
                return true;
            }
        });

        String syncPreferenceKey = getString(R.string.prefs_auto_upload_all);
        mAllSyncPreference = (SwitchCompatPreference)findPreference(syncPreferenceKey);

        // A click on the row opens AutoUploadFragment, reusing an existing instance found by tag
        // instead of creating a new one.
        mAllSyncPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fm = getFragmentManager();
                Fragment fragment = fm.findFragmentByTag(AutoUploadFragment.FRAGMENT_TAG);
                if (fragment == null) {
                    fragment = AutoUploadFragment.newInstance();
                }
                FragmentHandler.replaceFragment(fm, android.R.id.content, fragment, AutoUploadFragment.FRAGMENT_TAG,
                        true, false);
                return true;
            }
        });

        // Reading the old state first lets a callback that repeats the current state skip tracking
        // and storage. Turning the switch on always disables the all-sync promotion, even if it
        // was already on.
        mAllSyncPreference.setOnCheckedChangedListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                boolean oldValue = mAllSyncPreference.isChecked();
                if (checked) {
                    AllSyncPromotionSettings.disablePromotion(context);
                }
                if (oldValue != checked) {
                    Event event = Event.DISABLE_ALL_SYNC_FROM_SETTINGS;
                    if (checked) {
                        event = Event.ENABLE_ALL_SYNC_FROM_SETTINGS;
                    }
                    AlbumGaHelper.trackEvent(event);
                    mAllSyncPreference.setChecked(checked);
                    AllSyncSetting.set(context, checked);
                }
            }
        });

        // Its change listener is attached in onViewCreated and onResume.
        mRecallBannerEnabledCheckBox = (CheckBoxPreference)findPreference(mRecallBannerEnabledKey);

        String infoPreferenceKey = getString(R.string.prefs_playmemories_info);
        Preference infoPreference = findPreference(infoPreferenceKey);
        infoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Starts tracking the INFO screen, then opens the fixed info page in the browser.
                AlbumGaHelper.startTrackingScreen(Screen.INFO);

                Uri serviceUrl = Uri.parse("http://guide.playmemoriesonline.com/info/");
                IntentHelper.startBrowser(context, serviceUrl);
                return true;
            }
        });

        String helpPreferenceKey = getString(R.string.prefs_playmemories_help);
        Preference helpPreference = findPreference(helpPreferenceKey);
        helpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The help link comes from a string resource instead of a literal, unlike the info
                // page.
                AlbumGaHelper.startTrackingScreen(Screen.HELP);

                Uri helpUrl = Uri.parse(getString(R.string.link_help));
                IntentHelper.startBrowser(context, helpUrl);
                return true;
            }
        });
    }

    /**
     * Each optional row is wired only when its feature or authorization check passes; otherwise it
     * is removed from the general category so it does not appear.
     */
    private void setupGeneralCategory(final Context context) {
        String generalCategory = getString(R.string.preference_category_general);

        // Setup Media Server
        String mediaServerPreferenceKey = getString(R.string.prefs_option_media_server);
        if (DependencyManager.isAvailable(context, Dependency.DLNA_MEDIA_SERVER)) {
            Preference mediaServerPreference = findPreference(mediaServerPreferenceKey);
            mediaServerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    IntentHelper.startMediaServerActivity(context);
                    return true;
                }
            });
        } else {
            removePreference(generalCategory, mediaServerPreferenceKey);
        }

        // Setup App Permission
        String appPermissionPreferenceKey = getString(R.string.prefs_option_app_permission);
        // The app-permission row exists only when this dependency is available, and its click
        // opens AppPermissionPrefsFragment, reusing any instance found by tag.
        if (DependencyManager.isAvailable(context, Dependency.CHINA_TYPE_APPROVAL)) {
            Preference appPermissionPreference = findPreference(appPermissionPreferenceKey);
            appPermissionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentManager fm = getFragmentManager();
                    Fragment fragment = fm.findFragmentByTag(AppPermissionPrefsFragment.FRAGMENT_TAG);
                    if (fragment == null) {
                        fragment = AppPermissionPrefsFragment.newInstance();
                    }
                    FragmentHandler.replaceFragment(fm, android.R.id.content, fragment,
                            AppPermissionPrefsFragment.FRAGMENT_TAG, true, false);
                    return true;
                }
            });
        } else {
            removePreference(generalCategory, appPermissionPreferenceKey);
        }

        // Setup Drawer settings
        String drawerPreferenceKey = getString(R.string.prefs_option_drawer);
        // The drawer row depends on WIFI_MOBILE_DATA being authorized, not on a device dependency.
        if (AppPermissionSettings.isAuthorized(context, Permission.WIFI_MOBILE_DATA)) {
            Preference drawerPreference = findPreference(drawerPreferenceKey);
            drawerPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    FragmentManager fm = getFragmentManager();
                    Fragment fragment = fm.findFragmentByTag(DrawerPrefsFragment.FRAGMENT_TAG);
                    if (fragment == null) {
                        fragment = DrawerPrefsFragment.newInstance();
                    }
                    FragmentHandler.replaceFragment(fm, android.R.id.content, fragment,
                            DrawerPrefsFragment.FRAGMENT_TAG, true, false);
                    return true;
                }
            });
        } else {
            removePreference(generalCategory, drawerPreferenceKey);
        }

        // Setup Playback settings
        Preference videoSettingsPreference = findPreference(getString(R.string.prefs_option_video_settings));
        videoSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Uses the video module's IntentHelper rather than the one imported at the top.
                com.sonyericsson.album.video.common.IntentHelper.startSettings(getActivity());
                return true;
            }
        });

        // Setup Cast settings
        CustomListPreference castPreference = (CustomListPreference)findPreference(getString(R.string.prefs_cast_image_quality));
        // The clone hands the list its own copy of the shared static array.
        castPreference.setSubTextResIds(CAST_DIALOG_SUBTEXT_RES_IDS.clone());
        // With resize support the summary follows the selected quality; otherwise a fixed
        // description is shown.
        if (DependencyManager.isAvailable(context, Dependency.DLNA_IMAGE_RESIZE_SUPPORT)) {
            bindPreferenceSummaryToValue(castPreference);
        } else {
            castPreference.setSummary(getString(R.string.cast_settings_list_image_quality_sub_txt));
        }

        // Setup Find and Fix Settings
        Preference findAndFixProblemsPreference = findPreference(getString(R.string.prefs_find_and_fix_problems));
        findAndFixProblemsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlbumGaHelper.trackEvent(Event.RECOVERY_LAUNCH);
                IntentHelper.startRecoveryActivity(getActivity());
                return true;
            }
        });

        // Setup Theme Settings
        ListPreference themePreference = (ListPreference)findPreference(mThemeKey);
        Preferences preferences = AlbumPreferences.getPreferences(getActivity());
        // The summary is read from the album Preferences store, not the default shared
        // preferences; a value with no match gives a null summary.
        int index = themePreference.findIndexOfValue(preferences.getString(mThemeKey, ""));
        themePreference.setSummary(index >= 0 ? themePreference.getEntries()[index] : null);
        // Stores the new theme in the album Preferences store itself and returns true, so the
        // list's own value is saved too. An unchanged value is not tracked or stored again, while
        // a missing key is always tracked.
        themePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Preferences preferences = AlbumPreferences.getPreferences(getActivity());
                String newThemeValue = newValue.toString();
                if (preferences.contains(mThemeKey)) {
                    String currentThemeValue = preferences.getString(mThemeKey, "");
                    if (currentThemeValue.equals(newThemeValue)) {
                        return true;
                    }
                }
                AlbumGaHelper.trackEvent(Event.THEME_CHANGED, newThemeValue);
                Preferences.Editor editor = preferences.edit();
                editor.putString(mThemeKey, newThemeValue).apply();
                return true;
            }
        });
    }

    /**
     * A missing category is ignored.
     */
    private void removePreferenceCategory(String key) {
        PreferenceCategory category = (PreferenceCategory)findPreference(key);
        if (category != null) {
            getPreferenceScreen().removePreference(category);
        }
    }

    /**
     * A missing preference is ignored; the parent category is looked up on the screen by its key.
     */
    private void removePreference(String category, String key) {
        PreferenceCategory parent = (PreferenceCategory)findPreference(category);
        Preference preference = findPreference(key);
        if (preference != null) {
            parent.removePreference(preference);
        }
    }

    /**
     * Falls back to the light theme value when no theme has been stored.
     */
    private void sendCurrentTheme() {
        Preferences preferences = AlbumPreferences.getPreferences(getActivity());
        String theme = preferences.getString(getString(R.string.prefs_theme),
                getString(R.string.prefs_theme_value_light));
        AlbumGaHelper.trackEvent(Event.CURRENT_THEME, theme);
    }

    /**
     * Binds the summary listener and fires it once with the value stored in the default shared
     * preferences, so the summary is correct before any change.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        // Trigger the listener immediately with the preference's current value.
        sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
    }
}
