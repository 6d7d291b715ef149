/*
 * Static helpers over the app's private SharedPreferences file named after the package, including
 * loading a Gson-encoded list of cached message strings.
 */
package com.pelnonix.society.societyserviceprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

public final class Utils {
    static List<String> loadCachedMessages(Context context) {
        String json = getPrefs(context).getString("cached-messages", "");
        // A missing or empty value gives an immutable empty list; the JSON literal null would
        // parse to null.
        if (TextUtils.isEmpty(json)) {
            return Collections.emptyList();
        }
        Type type = new TypeToken<List<String>>() {
        }.getType();
        List<String> messages = new Gson().fromJson(json, type);
        return messages;
    }

    static SharedPreferences getPrefs(Context context) {
        // Uses the application context's package name, so every caller reaches the same
        // preferences file.
        String name = context.getApplicationContext().getPackageName();
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
