/*
 * Five toolbar modes: drawer, back with or without title, and single or multiple selection.
 */
package com.sonyericsson.album;

enum ToolbarState {

    DRAWER,

    BACK_TITLE,

    BACK_NO_TITLE,

    SELECT_MODE_MULTIPLE,

    SELECT_MODE_SINGLE

}
