/*
 * Turns a snapshot map of preferences into an array of key/value rows sorted by key, and shows
 * each as "key: value" in a simple_list_item_1 TextView. setPrefs only swaps the array, so the
 * caller must call notifyDataSetChanged afterwards for the list to redraw.
 */
package com.sonyericsson.album.debug.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Adapter for {@link DebugPrefsFragment}.
 */
public class DebugPrefsAdapter extends BaseAdapter {

    private final Context mContext;
    private Pref[] mPrefs;

    /**
     * Creates new instance of {@link DebugPrefsAdapter}.
     *
     * @param context the context.
     */
    public DebugPrefsAdapter(Context context) {
        mContext = context;
        // Starts with an empty array so getCount returns 0 before the first setPrefs call.
        mPrefs = new Pref[0];
    }

    /**
     * Sets the SharedPrefs to represent.
     *
     * @param prefs a map containing the preferences
     */
    public void setPrefs(Map<String, ?> prefs) {
        Pref[] newPrefs = new Pref[prefs.size()];
        int i = 0;
        // A TreeSet orders keys by String natural order, which is case-sensitive; e.g. keys b, A
        // and a come out as A, a, b.
        Set<String> sortedKeys = new TreeSet<>(prefs.keySet());
        for (String key : sortedKeys) {
            Object object = prefs.get(key);
            newPrefs[i] = new Pref(key, object);
            i++;
        }
        // The array is replaced as a whole, so rows never mix old and new entries.
        mPrefs = newPrefs;
    }

    @Override
    public int getCount() {
        return mPrefs.length;
    }

    @Override
    public Pref getItem(int position) {
        return mPrefs[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pref pref = mPrefs[position];
        // A recycled row is reused as a bare TextView and its text is reset each time; a null
        // value prints as "null" through string concatenation, and e.g. key x with value 3 shows
        // "x: 3".
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView).setText(pref.mKey + ": " + pref.mObject);
        return convertView;
    }

    /**
     * Class describing a key/value pair for a preference.
     */
    public static class Pref {
        private final String mKey;
        private final Object mObject;

        private Pref(String key, Object object) {
            mKey = key;
            mObject = object;
        }

        /**
         * Gets the preference key.
         *
         * @return the key.
         */
        public String getKey() {
            return mKey;
        }
    }
}
