/*
 * Preference table columns: one string name and its string value.
 */
package com.sonyericsson.album.amazon.provider;

interface AmazonPrefColumns {

    String NAME = "name";

    String VALUE = "value";
}
