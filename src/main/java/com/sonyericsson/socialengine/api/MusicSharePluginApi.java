package com.sonyericsson.socialengine.api;

import com.sonyericsson.socialengine.api.metadata.Api;
import com.sonyericsson.socialengine.api.metadata.Path;
import com.sonyericsson.socialengine.api.metadata.RootPath;

/**
 * The share API definition that defines share api as a path.
 */
@Api
public interface MusicSharePluginApi {

    // The root path, used in the uri when querying
    @RootPath(api = MusicSharePluginApi.class)
    @Path(cardinality = Path.ONE,
            operations = Path.NO_OPERATION,
            fromApiVersion = 1,
            table = ShareBase.class)
    public static final String MUSIC_SHARE = "music_share";
}
