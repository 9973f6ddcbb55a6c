package com.obtatia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of answer icons (smileys). A question names its set by id; a smiley layer with seq n
 * shows icons[n - 1].
 */
public class IconType {
    private int id;
    private String[] icons;

    public static IconType convertToObject(JSONObject json) {
        if (json == null) return null;

        IconType iconType = new IconType();
        iconType.id = json.optInt("id");
        JSONArray array = json.optJSONArray("icons");
        iconType.icons = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < iconType.icons.length; i++) {
            iconType.icons[i] = array.optString(i);
        }
        return iconType;
    }

    /**
     * A null array gives an empty list; entries that are not objects are skipped.
     */
    public static List<IconType> convertToList(JSONArray jsonArray) {
        List<IconType> list = new ArrayList<>();
        if (jsonArray == null) return list;

        for (int i = 0; i < jsonArray.length(); i++) {
            IconType iconType = convertToObject(jsonArray.optJSONObject(i));
            if (iconType != null) {
                list.add(iconType);
            }
        }
        return list;
    }

    public int getId() {
        return id;
    }

    public String[] getIcons() {
        return icons;
    }
}
