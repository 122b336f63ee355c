package com.sonyericsson.album.adapter;

import com.sonyericsson.album.aggregator.Properties;
import com.sonyericsson.album.aggregator.ContentFlags;

import java.util.Set;

/**
 * An adapter whose properties and content flags can be replaced after it is created.
 */
public interface UpdatablePropertiesAdapter extends Adapter {

    void setProperties(Properties[] properties);

    void setFlags(Set<ContentFlags> flags);

    Properties[] getProperties();
}
