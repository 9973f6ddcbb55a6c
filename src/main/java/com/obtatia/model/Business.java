package com.obtatia.model;

import org.json.JSONObject;

/**
 * The business a device is connected to.
 */
public class Business {
    private String uuid;
    private String name;

    /**
     * Null gives null, which the API callbacks pass on as a null business.
     */
    public static Business convertToObject(JSONObject json) {
        if (json == null) return null;

        Business business = new Business();
        business.uuid = json.optString("uuid");
        business.name = json.optString("name");
        return business;
    }
}
