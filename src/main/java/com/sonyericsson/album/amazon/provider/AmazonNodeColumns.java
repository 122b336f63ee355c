/*
 * Column names for the node table, one row per Drive node with its metadata, trash flags and
 * temporary link. NODE_ID comes from the base interface, so the node, label and property tables
 * can be matched on the same column name.
 */
package com.sonyericsson.album.amazon.provider;

interface AmazonNodeColumns extends AmazonNodeBaseColumns {

    String NAME = "name";

    String DESCRIPTION = "description";

    String CREATED_DATE = "created_date";

    String MODIFIED_DATE = "modified_date";

    String CREATED_BY = "created_by";

    String KIND = "kind";

    String VERSION = "version";

    String STATUS = "status";

    String IS_SHARED = "is_shared";

    String TEMP_LINK = "temp_link";

    String IS_ROOT = "is_root";

    String EXCLUSIVELY_TRASHED = "exclusively_trashed";

    String RECURSIVELY_TRASHED = "recursively_trashed";
}
