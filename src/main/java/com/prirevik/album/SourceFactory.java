package com.prirevik.album;

public interface SourceFactory {

    /**
     * Creates a Source from a uri.
     * @throws UnsupportedOperationException
     */
    Source create(String uri) throws UnsupportedOperationException;

    /**
     * Creates a Source from a uri with the given identifier.
     *
     * @param identifier the unique identifier
     */
    Source create(String sourceUri, long identifier);

    /**
     * Installs a generator that maps each uri to a long identifier, as its getIdentifier(uri)
     * declares.
     */
    SourceFactory setIdentifierGenerator(SourceIdentifierGenerator generator);

    public interface SourceIdentifierGenerator {

        /**
         * Generates an identifier for the source with the given uri.
         * @return the identifier
         */
        long getIdentifier(String uri);

    }

}
