/*
 * Holds the state that screens share through the static getInstance: the connection token,
 * business and device, the loaded items, icons and survey, the selected item, and a flag for the
 * full-screen text editor. It also names the app's two preference files and its file folder, and
 * owns a Volley request queue created on first use. The fields are plain and unsynchronized. The
 * launcher's callbacks set most of them, and later screens read them.
 */
package com.obtatia.application;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.obtatia.R;
import com.obtatia.model.Business;
import com.obtatia.model.Device;
import com.obtatia.model.IconType;
import com.obtatia.model.Item;
import com.obtatia.model.Satisfaction;

import java.util.List;

/**
 * The app's state between screens, its settings and its one Volley request queue.
 */
public class MyApplication extends Application {
    /**
     * Set in onCreate, which runs before any activity is created, so getInstance is non-null in
     * every activity.
     */
    private static MyApplication mInstance;

    /**
     * Built from the application context on first use, so the queue is not tied to any activity.
     */
    private RequestQueue mRequestQueue;

    private String accessToken;
    private Business business;
    private Device device;
    private List<Item> items;
    private List<IconType> iconTypes;
    private Satisfaction satisfaction;
    private Item selectedItem;
    private boolean editTextMessageShowing;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static MyApplication getInstance() {
        return mInstance;
    }

    /**
     * The back end's base URL: the system property "api.hostname" where a run sets one, else the
     * api_hostname resource.
     */
    public String getAPIHostname() {
        // Setting the property points a run at another host without changing resources.
        return System.getProperty("api.hostname", getString(R.string.api_hostname));
    }

    public String getAPIKey() {
        return getString(R.string.api_key);
    }

    public String getAPISecret() {
        return getString(R.string.api_secret);
    }

    /**
     * Preference file that holds device_id, selected_item and authen_datetime.
     */
    public String getMyPreferenceName() {
        return getPackageName() + ".preferences";
    }

    /**
     * Separate preference file holding the offline_answer cache.
     */
    public String getPrefAnswerCachedName() {
        return getPackageName() + ".answers";
    }

    /**
     * The folder that downloaded survey files are stored in.
     */
    public String getCachePath() {
        // The app's internal files directory, which the system does not clear when it clears
        // caches.
        return getFilesDir().getAbsolutePath();
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // The tag groups requests under one name; all downloads, for example, share one tag.
        request.setTag(tag);
        addToRequestQueue(request);
    }

    public <T> void addToRequestQueue(Request<T> request) {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        mRequestQueue.add(request);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * With no item selected yet, the item saved as "selected_item" at an earlier sign-in is
     * selected again when it is among these.
     */
    public void setItems(List<Item> items) {
        this.items = items;
        // Runs only when nothing is selected, so an item already chosen in memory takes
        // precedence.
        if (selectedItem == null && items != null) {
            String uuid = getSharedPreferences(getMyPreferenceName(), Context.MODE_PRIVATE).getString("selected_item", null);
            for (Item item : items) {
                // When nothing is saved, uuid is null and equals matches no item.
                if (item.getUuid().equals(uuid)) {
                    selectedItem = item;
                    break;
                }
            }
        }
    }

    public List<IconType> getIconTypes() {
        return iconTypes;
    }

    public void setIconTypes(List<IconType> iconTypes) {
        this.iconTypes = iconTypes;
    }

    public Satisfaction getSatisfaction() {
        return satisfaction;
    }

    public void setSatisfaction(Satisfaction satisfaction) {
        this.satisfaction = satisfaction;
    }

    public Item getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(Item selectedItem) {
        this.selectedItem = selectedItem;
    }

    public boolean isEditTextMessageShowing() {
        return editTextMessageShowing;
    }

    public void setEditTextMessageShowing(boolean editTextMessageShowing) {
        // Read by MainActivity's keyboard listener to decide whether to close the full-screen
        // editor.
        this.editTextMessageShowing = editTextMessageShowing;
    }
}
