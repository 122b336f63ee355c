/*
 * Checks that the account package named by the string literal is installed, enabled and at least
 * as new as a requested API revision. Each failed step throws an AccountManagerException with its
 * own code. verifyMinSupportedVersion gets the PackageManager, then the package's ApplicationInfo,
 * then compares the version of the package that owns that application's uid.
 */
package com.draratro.snei.np.android.account;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.draratro.snei.np.android.account.api.APKVersion;
import com.draratro.snei.np.android.account.exception.AccountManagerException;

public class APKVersionValidator {
	private final Context mContext;

	public APKVersionValidator(final Context context) {
		mContext = context;
	}

	/**
	 * Returns true when any package sharing the uid is the account package and its versionCode
	 * reaches the threshold APKVersion gives for the revision. A null manager or a uid of -1 skips
	 * the check and yields false, which the caller turns into an exception.
	 */
	private static boolean isSupportedApiVersion(final PackageManager pm, final int uid, final int minimum_supported_api_revision) throws AccountManagerException {
		boolean target_api = false;
		if (pm != null && uid != -1) {
			try {
				final String[] packages_for_uid = pm.getPackagesForUid(uid);
				if (packages_for_uid != null) {
					for(String pkg: packages_for_uid) {
						if ("com.draratro.snei.np.android.account".equals(pkg)) {
							final PackageInfo packageInfo = pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
							if (packageInfo.versionCode >= APKVersion.getInitialVersionCode(minimum_supported_api_revision)) {
								target_api = true;
							}
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				throw new AccountManagerException(-2013134844);
			}
		}
		return target_api;
	}
	private static PackageManager getPackageManager(Context context) throws AccountManagerException {
		if (context == null) {
			throw new AccountManagerException(-2013134719);
		}

		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			throw new AccountManagerException(-2013134719);
		}
		return pm;
	}

	private static ApplicationInfo getApkApplicationInfo(PackageManager pm) throws AccountManagerException {
		// Check if account apk is exists.
		ApplicationInfo info = null;
		try {
			info = pm.getApplicationInfo("com.draratro.snei.np.android.account", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			throw new AccountManagerException(-2013134844);
		}
		if (info == null) {
			throw new AccountManagerException(-2013134719);
		}
		// Check if account apk is enabled.
		if (!info.enabled) {
			throw new AccountManagerException(-2013134843);
		}
		return info;
	}

	/**
	 * The order matters: the uid tested by isSupportedApiVersion comes from the ApplicationInfo,
	 * so a missing or disabled package fails before the version test runs.
	 */
	public void verifyMinSupportedVersion(int support_api_ver) throws AccountManagerException {
		final PackageManager pm = getPackageManager(mContext);
		final ApplicationInfo app_info = getApkApplicationInfo(pm);

		// Check APK Version.
		if (!isSupportedApiVersion(pm, app_info.uid, support_api_ver)) {
			throw new AccountManagerException(-2013134842);
		}
	}
}
