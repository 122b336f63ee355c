package com.sonyericsson.album.fullscreen.iqi.parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * A list containing an arbitrary number of <code>IQIMapping</code> objects.
 * This list is non-persistent.
 * @see IQIMapping
 */
public class IQIMappingList {

    /**
     * Insertion order is kept, and findMatch depends on it.
     */
    private final List<IQIMapping> mMappings = new ArrayList<>();

    /**
     * Adds an IQIMapping to the list.
     * @param mapping The IQIMapping.
     */
    void addMapping(final IQIMapping mapping) {
        mMappings.add(mapping);
    }

    /**
     * Gets the number of mappings in the list.
     * @return The number of mappings.
     */
    public int getNumMappings() {
        return mMappings.size();
    }

    /**
     * Gets the mapping at the specified index.
     * <p>
     * The order of mappings is the order in which they were added
     * to the list. Use the {@link #findMatch} for
     * finding a suitable mapping for a given image.
     * @param index The index
     * @return The mapping.
     * @throws IndexOutOfBoundsException If the index is not in
     *         the range [0, getNumMappings()-1]
     */
    public IQIMapping getMapping(final int index) {
        return mMappings.get(index);
    }

    /**
     * Finds the first matching IQIMapping for the image using the given parameters.
     * @param productName The product name of the target platform.
     * @param iso The ISO value of the image.
     * @param flash The state of the flash, true if the flash fired, false otherwise.
     * @param vivid Whether the image has vivid effect applied.
     * @return The first matching IQIMapping for the parameters, or null if none matches.
     */
    public IQIMapping findMatch(
            final String productName,
            final Integer iso,
            final Boolean flash,
            final boolean vivid) {
        // The first match wins. More specific mappings must be added before general ones that
        // would also match. A mapping with no parameters set matches everything and hides all
        // mappings after it.
        for (final IQIMapping mapping : mMappings) {
            if (mapping.matchesProductName(productName) &&
                    mapping.matchesISO(iso) &&
                    mapping.matchesFlash(flash) &&
                    mapping.matchesVivid(vivid)) {
                return mapping;
            }
        }
        return null;
    }

}
