package com.sonyericsson.album.online.docs;

/**
 * Builds and parses the document ids of the album's documents provider. An id is the document
 * type, a colon and the object id ("pmo_collection:12"); a bare type ("pmo_root") names the one
 * document of that type.
 */
public final class IdentityHelper {

    private static final char SEPARATOR = ':';

    private IdentityHelper() {
    }

    /**
     * @param type the document type
     * @param id the object id
     * @return the document id
     */
    public static String getDocIdForType(String type, String id) {
        return type + SEPARATOR + id;
    }

    /**
     * @param docId a document id
     * @return its type
     */
    public static String parseType(String docId) {
        int separator = docId.indexOf(SEPARATOR);
        return separator < 0 ? docId : docId.substring(0, separator);
    }

    /**
     * @param docId a document id
     * @return its type and object id
     */
    public static Identity newIdentity(String docId) {
        int separator = docId.indexOf(SEPARATOR);
        if (separator < 0) {
            return new Identity(docId, "");
        }
        return new Identity(docId.substring(0, separator), docId.substring(separator + 1));
    }
}
