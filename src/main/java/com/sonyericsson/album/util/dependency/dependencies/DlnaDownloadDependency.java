/*
 * Reports download support as a ready-made validation result. getResources asks the package
 * manager for a named package's metadata and wraps VALID or INVALID in a result resource. Its
 * caching rule is NEVER, unlike the other describers in this package, which return ALWAYS.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ValidationResult;

import java.util.ArrayList;
import java.util.List;

public class DlnaDownloadDependency extends DependencyDescriber {

    private static final String DLNA_PACKAGE_NAME = "com.velnenor.dlna";
    private static final String DLNA_METADATA_DISABLE_DOWNLOAD =
            "com.velnenor.dlna.disable.download";

    public DlnaDownloadDependency() {
        super(true);
    }

    @Override
    public List<ResourceFactory.Resource> getResources(final Context context) {
        final List<ResourceFactory.Resource> resources = new ArrayList<ResourceFactory.Resource>();
        resources.add(ResourceFactory.createResultResource(
                isDownloadSupported(context) ? ValidationResult.VALID : ValidationResult.INVALID));
        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.NEVER;
    }

    /**
     * Support is true only when the package is installed and its metadata is either absent or
     * lacks the disable key. The key's value is never read, so the key's presence alone turns
     * download off. For example, null metadata gives true, while metadata holding the key mapped
     * to false gives false.
     */
    private boolean isDownloadSupported(final Context context) {
        boolean isDownloadSupported = false;

        final PackageManager packageManager = context.getPackageManager();
        // A missing package throws NameNotFoundException. The catch block leaves the result false.
        try {
            // GET_META_DATA is needed for the returned ApplicationInfo to have its metaData bundle
            // filled in.
            final ApplicationInfo dlnaApp = packageManager.getApplicationInfo(
                    DLNA_PACKAGE_NAME, PackageManager.GET_META_DATA);
            if (dlnaApp != null) {
                isDownloadSupported = dlnaApp.metaData == null
                        || !dlnaApp.metaData.containsKey(DLNA_METADATA_DISABLE_DOWNLOAD);
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // Cannot find app info, so download should be disabled.
        }

        return isDownloadSupported;
    }

}
