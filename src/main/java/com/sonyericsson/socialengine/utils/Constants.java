/*
 * Shared string constants: a preferences file name and two event keys for account removal and
 * addition.
 */
package com.sonyericsson.socialengine.utils;

/**
 * Constant class. Containing constant values.
 */
public class Constants {

  public static final String PREF_NAME = "core-lib-prefs";

  public static final String ACCOUNT_REMOVED_EVENT = "social:core-lib:account_removed";

  public static final String ACCOUNT_ADDED_EVENT = "social:core-lib:account_added";

}
