package com.obtatia.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One item that a visitor evaluates. The passcode is the SHA-1 hex of the plain passcode and the
 * app's salt, as AuthenticationActivity compares it.
 */
public class Item {
    private String uuid;
    private String name;
    private String passcode;
    private CustomImage image;

    public static Item convertToObject(JSONObject json) {
        if (json == null) return null;

        Item item = new Item();
        item.uuid = json.optString("uuid");
        item.name = json.optString("name");
        item.passcode = json.optString("passcode");
        if (json.has("image") && !json.isNull("image")) {
            item.image = CustomImage.convertToObject(json.optJSONObject("image"));
        }
        return item;
    }

    /**
     * A null array gives an empty list; entries that are not objects are skipped.
     */
    public static List<Item> convertToList(JSONArray jsonArray) {
        List<Item> list = new ArrayList<>();
        if (jsonArray == null) return list;

        for (int i = 0; i < jsonArray.length(); i++) {
            Item item = convertToObject(jsonArray.optJSONObject(i));
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getPasscode() {
        return passcode;
    }

    public CustomImage getImage() {
        return image;
    }
}
