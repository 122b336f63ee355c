package com.sonyericsson.scenic.obj.loader;

/**
 * ResourceParser defines an interface for the loading of Resources.
 */
public interface ResourceParser {

    /**
     * Parses the data of a DataReference.
     * 
     * @param ref DataReference connected to the loader.
     * @return The result of the parsing.
     */
    boolean parseData(DataReference ref);
}
