/*
 * Declares three requirements together: a service identified by the credential-manager interface
 * name, and two static methods on the platform's hidden SystemProperties class. getResources
 * returns a new list with the service resource first, then the getBoolean and getInt method
 * resources, and getCacheCondition reports ALWAYS.
 */
package com.sonyericsson.album.util.dependency.dependencies;

import android.content.Context;

import com.sonyericsson.album.common.util.dependency.CachingRule;
import com.sonyericsson.album.common.util.dependency.DependencyDescriber;
import com.sonyericsson.album.common.util.dependency.ResourceFactory;
import com.sonyericsson.album.common.util.dependency.ResourceFactory.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Dependency descriptor for SwIQI.
 */
public class SwIQIDependency extends DependencyDescriber {
    private static final String CREDENTIAL_MANAGER_SERVICE =
            "com.sonyericsson.credentialmanagerservice.ICredentialManagerIpcService";

    private static final String SYSTEM_PROPERTIES_CLASS_NAME = "android.os.SystemProperties";
    private static final String SYSTEM_PROPERTIES_METHOD_NAME_GET_BOOLEAN = "getBoolean";
    private static final String SYSTEM_PROPERTIES_METHOD_NAME_GET_INT = "getInt";

    /**
     * Constructs the dependency described by this class.
     */
    public SwIQIDependency() {
        super(true);
    }

    @Override
    public List<Resource> getResources(Context context) {
        List<Resource> resources = new ArrayList<Resource>();
        // The service is identified by its fully qualified interface name, not by a component or
        // package.
        Resource resourceService = ResourceFactory.createServiceResource(CREDENTIAL_MANAGER_SERVICE);
        resources.add(resourceService);

        // The trailing class objects, String then boolean, give the parameter list to look for,
        // matching getBoolean(String, boolean).
        resources.add(ResourceFactory.createMethodResource(SYSTEM_PROPERTIES_CLASS_NAME,
                SYSTEM_PROPERTIES_METHOD_NAME_GET_BOOLEAN, String.class, boolean.class));

        // Same class, looked up with String then int for getInt(String, int).
        resources.add(ResourceFactory.createMethodResource(SYSTEM_PROPERTIES_CLASS_NAME,
                SYSTEM_PROPERTIES_METHOD_NAME_GET_INT, String.class, int.class));

        return resources;
    }

    @Override
    public CachingRule getCacheCondition() {
        return CachingRule.ALWAYS;
    }

}
