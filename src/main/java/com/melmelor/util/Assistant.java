/*
 * Hands out SharedPreferences and their editors by file name, opening each private preferences
 * file once and caching it in a map; calls without a name use "Config_Info".
 */
package com.melmelor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class Assistant {
    private Context mContext;
    private Map<String, SharedPreferences> map;

    public Assistant(Context context) {
        mContext = context;
        map = new HashMap<>();
    }

    /**
     * Repeat calls with the same tag return the cached object rather than asking the Context
     * again.
     */
    public SharedPreferences getConfig(String tag) {
        SharedPreferences pf = map.get(tag);
        if (pf == null) {
            pf = mContext.getSharedPreferences(tag, Context.MODE_PRIVATE);
            map.put(tag, pf);
        }
        return pf;
    }

    public SharedPreferences getConfig() {
        return getConfig("Config_Info");
    }

    /**
     * Each call returns a new Editor, and its changes persist only once the caller applies or
     * commits it.
     */
    public SharedPreferences.Editor getEditor(String tag) {
        return getConfig(tag).edit();
    }

    public SharedPreferences.Editor getEditor() {
        return getEditor("Config_Info");
    }

}
