package com.velnenor.album.cinema.common.os;

import android.os.Bundle;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * {@link Bundle}に関するヘルパークラス。
 */
public class Bundles {

    /**
     * 指定したキーの{@code boolean}値を{@code Bundle}から取得する。
     *
     * @param bundle 値を取得する{@code Bundle}。{@code null}の場合はデフォルト値が返される。
     * @param key キー。
     * @return キーに指定された値。値が設定されていない場合は{@code false}、{@code bundle}が
     * {@code null}の場合は{@code false}が返される。
     * @see Bundle#getBoolean(String)
     */
    public static boolean getBoolean(Bundle bundle, String key) {
        return getBoolean(bundle, key, false);
    }

    /**
     * 指定したキーの{@code boolean}値を{@code Bundle}から取得する。
     *
     * @param bundle 値を取得する{@code Bundle}。{@code null}の場合はデフォルト値が返される。
     * @param key キー。
     * @param defaultValue デフォルト値。
     * @return キーに指定された値。値が設定されていない場合、
     * {@code bundle}が{@code null}の場合は、{@code defaultValue}が返される。
     * @see Bundle#getBoolean(String, boolean)
     */
    public static boolean getBoolean(Bundle bundle, String key, boolean defaultValue) {
        // Bundle.getBoolean also returns defaultValue when the key holds a value of another type,
        // so a mistyped entry reads the same as a missing one.
        return bundle != null ? bundle.getBoolean(key, defaultValue) : defaultValue;
    }

    /**
     * 指定したキーの{@code int}値を{@code Bundle}から取得する。
     *
     * @param bundle 値を取得する{@code Bundle}。{@code null}の場合はデフォルト値が返される。
     * @param key キー。
     * @return キーに指定された値。値が設定されていない場合は{@code 0}、{@code bundle}が{@code null}の場合は{@code 0}が返される。
     * @see Bundle#getInt(String)
     */
    public static int getInt(Bundle bundle, String key) {
        return getInt(bundle, key, 0);
    }

    /**
     * 指定したキーの{@code int}値を{@code Bundle}から取得する。
     *
     * @param bundle 値を取得する{@code Bundle}。{@code null}の場合はデフォルト値が返される。
     * @param key キー。
     * @param defaultValue デフォルト値。
     * @return キーに指定された値。値が設定されていない場合、{@code bundle}が{@code null}の場合は、{@code defaultValue}が返される。
     * @see Bundle#getInt(String, int)
     */
    public static int getInt(Bundle bundle, String key, int defaultValue) {
        return bundle != null ? bundle.getInt(key, defaultValue) : defaultValue;
    }

    /**
     * 指定したキーの{@code String}値を{@code Bundle}から取得する。
     *
     * @param bundle 値を取得する{@code Bundle}。{@code null}の場合はデフォルト値が返される。
     * @param key キー。
     * @return キーに指定された文字列。値が設定されていない場合は{@code null}、{@code bundle}が{@code null}の場合は{@code null}が返される。
     * @see Bundle#getString(String)
     */
    public static String getString(Bundle bundle, String key) {
        return getString(bundle, key, null);
    }

    /**
     * 指定したキーの{@code String}値を{@code Bundle}から取得する。
     *
     * @param bundle 値を取得する{@code Bundle}。{@code null}の場合はデフォルト値が返される。
     * @param key キー。
     * @param defaultValue デフォルト値。
     * @return キーに指定された文字列。値が設定されていない場合、{@code bundle}が{@code null}の場合は、{@code defaultValue}が返される。
     * @see Bundle#getString(String, String)
     */
    public static String getString(Bundle bundle, String key, String defaultValue) {
        // Bundle.getString returns defaultValue both for a missing key and for a key explicitly
        // mapped to null.
        return bundle != null ? bundle.getString(key, defaultValue) : defaultValue;
    }

    /**
     * 指定したキーの{@code int[]}値を{@code Bundle}から取得する。
     *
     * @param bundle 値を取得する{@code Bundle}。{@code null}の場合は空の配列が返される。
     * @param key キー。
     * @return キーに指定された配列。値が設定されていない場合、{@code bundle}が{@code null}の場合は空の配列が返される。
     * @see Bundle#getIntArray(String)
     */
    public static int[] getIntArray(Bundle bundle, String key) {
        // Never returns null; a new empty array is created on each call.
        return getIntArray(bundle, key, new int[0]);
    }

    /**
     * 指定したキーの{@code int[]}値を{@code Bundle}から取得する。
     *
     * @param bundle 値を取得する{@code Bundle}。{@code null}の場合はデフォルト値が返される。
     * @param key キー。
     * @param defaultValue デフォルト値。
     * @return キーに指定された配列。値が設定されていない場合、{@code bundle}が{@code null}の場合は、{@code defaultValue}が返される。
     * @see Bundle#getIntArray(String)
     */
    public static int[] getIntArray(Bundle bundle, String key, int[] defaultValue) {
        // Bundle.getIntArray yields null for a missing key, a null value or a value that is not an
        // int[], and each of these falls back to defaultValue. The lookup runs twice.
        return bundle != null && bundle.getIntArray(key) != null ? bundle.getIntArray(key) : defaultValue;
    }

    /**
     * 指定したキーの{@code String}のリストを{@code Bundle}から取得する。
     *
     * @param bundle 値を取得する{@code Bundle}。{@code null}の場合は空のリストが返される。
     * @param key キー。
     * @return キーに指定された文字列のリスト。
     * 値が設定されていない場合、{@code bundle}が{@code null}の場合は空のリストが返される。
     * @see Bundle#getStringArrayList(String)
     */
    public static ArrayList<String> getStringArrayList(Bundle bundle, String key) {
        // Never returns null. The fallback list is new on each call, so adding to it leaves the
        // bundle unchanged.
        return bundle != null && bundle.getStringArrayList(key) != null ? bundle.getStringArrayList(key) : new ArrayList<String>();
    }

    /**
     * {@code Bundle}を指定されたクラスのインスタンスにアンパックする。
     *
     * @param bundle アンパックする値を保持する{@code Bundle}。{@code null}の場合はデフォルト値が返される。
     * @param key {@link Bundle}を指定されたクラスに変換した値に関連するキー。
     * @param defaultValue デフォルト値。
     * @param <T> 変換のクラスを強制するクラス名。
     * @return アンパックされたインスタンス。キーに値が設定されていない場合、
     * {@code bundle}が{@code null}の場合は、{@code defaultValue}が返される。
     * @see Bundle#getParcelable(String)
     */
    public static <T extends Parcelable> T getParcelable(Bundle bundle, String key, T defaultValue) {
        // The type argument is not checked at runtime. A stored Parcelable of another class passes
        // through here and fails with ClassCastException only where the caller uses it as T.
        return bundle != null && bundle.getParcelable(key) != null ? bundle.<T>getParcelable(key) : defaultValue;
    }

    /**
     * {@link ArrayList}として{@code Bundle}を指定したクラスの要素にアンパックする。
     *
     * @param bundle アンパックする値を保持する{@code Bundle}。{@code null}の場合は空のリストが返される。
     * @param key {@link Bundle}を指定されたクラスに変換した値に関連するキー。
     * @param <T> {@link Bundle}から変換する{@link ArrayList}の型。
     * @return アンパックされたインスタンス。キーに値が設定されていない場合、
     * 及び{@code bundle}が{@code null}の場合は空のリストが返される。
     * @see Bundle#getParcelableArrayList(String)
     */
    public static <T extends Parcelable> ArrayList<T> getParcelableArrayList(Bundle bundle, String key) {
        // As with getParcelable, element types are not checked, and a list holding other
        // Parcelable classes is returned as is.
        return bundle != null && bundle.<T>getParcelableArrayList(key) != null ? bundle.<T>getParcelableArrayList(key) : new ArrayList<T>();
    }

}
