package com.obtatia.model;

import android.content.Context;

import com.google.gson.Gson;
import com.obtatia.application.MyApplication;
import com.obtatia.helper.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The record of one downloaded file: its source URL and the name it is stored under in
 * MyApplication.getCachePath(). The records are kept as JSON in the app's preferences.
 */
public class DownloadObject {
    private static final String PREF_KEY = "download_objects";

    private String url;
    private String local_path;

    public DownloadObject(String url, String localPath) {
        this.url = url;
        this.local_path = localPath;
    }

    public String getUrl() {
        return url;
    }

    public static List<DownloadObject> getAllCached(Context context) {
        String json = context.getSharedPreferences(MyApplication.getInstance().getMyPreferenceName(), Context.MODE_PRIVATE)
                .getString(PREF_KEY, "[]");
        return new ArrayList<>(Arrays.asList(new Gson().fromJson(json, DownloadObject[].class)));
    }

    /**
     * The recorded local name of the URL's file, or, before it is recorded, the name it is to be
     * stored under (the SHA-1 hex of the URL).
     */
    public static String getLocalPathBySourceURL(Context context, String url) {
        for (DownloadObject object : getAllCached(context)) {
            if (object.url.equals(url)) {
                return object.local_path;
            }
        }
        return StringHelper.SHA1(String.valueOf(url));
    }

    /**
     * Appends this record to the ones kept in the preferences.
     */
    public void save(Context context) {
        List<DownloadObject> list = getAllCached(context);
        list.add(this);
        context.getSharedPreferences(MyApplication.getInstance().getMyPreferenceName(), Context.MODE_PRIVATE)
                .edit().putString(PREF_KEY, new Gson().toJson(list)).apply();
    }
}
