/*
 * Holds the device configuration record the server sends and offers static calls that talk to the
 * server about the device. A Device is built from a JSON object by convertToObject, written back
 * to JSON by getJSONString, and carried between Android components as a Parcelable. The parcel
 * constructor must read fields in the same order writeToParcel writes them. Each API method builds
 * a POST StringRequest against MyApplication's host and adds it to the shared Volley queue with
 * caching off. On reply it reads the JSON envelope's status and data and calls a listener: parsed
 * objects and a null ServerResponse on success, or nulls or false plus a ServerResponse on
 * failure.
 */
package com.obtatia.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obtatia.R;
import com.obtatia.activity.SplashScreenActivity;
import com.obtatia.application.MyApplication;
import com.obtatia.helper.Utility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each property below has its own JSON key of the same spelling, and these keys are shared by
 * convertToObject and getJSONString.
 */
public class Device implements Parcelable {

	/**
	 * Constants defined here
	 */
	public static final String SELECT_BY_ENDUSER = "select_by_enduser";
	public static final String ITEM_AUTHENTICATION = "item_authentication";

	/**
	 * Named values for object_selector_layout. convertToObject stores whatever integer the server
	 * sends and never checks it against these.
	 */
	public static final int OBJECT_SELECTOR_LAYOUT_STANDARD = 0;
	public static final int OBJECT_SELECTOR_LAYOUT_AUTO_ADJUSTED = 1;
	/**
	 * Named values for session_style. A device JSON without the key yields 0, which matches
	 * neither constant.
	 */
	public static final int SESSION_STYLE_BY_DURATION = 1;
	public static final int SESSION_STYLE_AUTOMATIC_SIGNOUT_AFTER_EVALUATED = 2;

	/**
	 * Shared by verifyDeviceID, connectDevice and scanAndConnectDevice. On success the first three
	 * arguments come from the response and response is null. On any failure the first three are
	 * null and response carries the error.
	 */
	public interface OnConnectDeviceResponseListener {
		void onEvent(Business business, Device device, String accessToken, ServerResponse response);
	}

	/**
	 * On failure deviceID is null, the flag is false and response carries the error. On success
	 * response is null.
	 */
	public interface OnGetNewDeviceIDResponseListener {
		void onEvent(String deviceID, boolean isEmbeddedLicense, ServerResponse response);
	}

	/**
	 * As with the other listeners, a null response means success and a non-null one means every
	 * other argument is null.
	 */
	public interface OnGetDeviceConfigResponseListener {
		void onEvent(Business business, Device device, List<Item> items, List<IconType> iconTypes, Satisfaction satisfaction, ServerResponse response);
	}

	/**
	 * Used by the three download notifications. Failure always reports false with a
	 * ServerResponse, so false alone does not tell a server "no" from an error.
	 */
	public interface OnBooleanResponseListener {
		void onEvent(boolean value, ServerResponse response);
	}

	/**
	 * Android calls createFromParcel to rebuild a Device that was passed in an Intent or Bundle.
	 * It goes through the protected parcel constructor below.
	 */
	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>()
	{
		public Device createFromParcel(Parcel in)
		{
			return new Device(in);
		}

		public Device[] newArray(int size)
		{
			return new Device[size];
		}
	};

	/**
	 * Property
	 */
	private int id;
	private String uuid;
	private String name;
	private String updated;
	private int orientation;
	private String selected_object;
	/**
	 * Read from the server as a plain string. convertToObject gives "" when the key is missing.
	 */
	private String exit_passcode;
	private String evaluation_method;
	private int session_style;
	private int object_selector_layout;
	private int object_selector_num_column;
	private String default_font;
	/**
	 * Null means the server sent no default_font_url key. An empty string means the key was
	 * present, so callers can tell the two apart.
	 */
	private String default_font_url;
	/**
	 * Held as an int rather than a boolean. convertToObject defaults it to 1 when the key is
	 * absent.
	 */
	private int object_selector_grid_show;
	private int object_selector_font_scale_size;
	private String object_selector_bg_color_page;
	private String object_selector_bg_color;
	private String object_selector_font_color;

	/**
	 * Constructor
	 */
	public Device() {
	}
	
	/**
	 * Constructor
	 * @param in
	 */
	protected Device(Parcel in) {
		// Reads must follow writeToParcel's order and types exactly. If one field is added in only
		// one place, or at a different position, every later value shifts into the wrong field or
		// is read with the wrong type.
		id = in.readInt();
		uuid = in.readString();
		name = in.readString();
		updated = in.readString();
		orientation = in.readInt();
		selected_object = in.readString();
		exit_passcode = in.readString();
		evaluation_method = in.readString();
		session_style = in.readInt();
		object_selector_layout = in.readInt();
		object_selector_num_column = in.readInt();
		default_font = in.readString();
		default_font_url = in.readString();
		object_selector_grid_show = in.readInt();
		object_selector_font_scale_size = in.readInt();
		object_selector_bg_color_page = in.readString();
		object_selector_bg_color = in.readString();
		object_selector_font_color = in.readString();
	}

	/**
	 * Override this method from the interface 'Parcelable'
	 */
	@Override
	public int describeContents() {
		// 0 tells Android the parcel holds no file descriptors, which fits since only ints and
		// strings are written.
		return 0;
	}

	/**
	 * Override this method from the interface 'Parcelable'
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the order the parcel constructor reads. Any new field must go in the same
		// position in both methods.
		dest.writeInt(id);
		dest.writeString(uuid);
		dest.writeString(name);
		dest.writeString(updated);
		dest.writeInt(orientation);
		dest.writeString(selected_object);
		dest.writeString(exit_passcode);
		dest.writeString(evaluation_method);
		dest.writeInt(session_style);
		dest.writeInt(object_selector_layout);
		dest.writeInt(object_selector_num_column);
		dest.writeString(default_font);
		dest.writeString(default_font_url);
		dest.writeInt(object_selector_grid_show);
		dest.writeInt(object_selector_font_scale_size);
		dest.writeString(object_selector_bg_color_page);
		dest.writeString(object_selector_bg_color);
		dest.writeString(object_selector_font_color);
	}

	/**
	 * Returns null for a null object. Otherwise it copies each key with opt methods. A missing int
	 * key becomes 0 and a missing string key becomes "", never null. For example {"id":5} gives id
	 * 5, name "" and orientation 0, while grid show is still 1 through the defaults below.
	 */
	public static Device convertToObject(JSONObject obj) {

		if (obj == null) {
			return null;
		}

		Device device = new Device();
		device.setId(obj.optInt("id"));
		device.setUuid(obj.optString("uuid"));
		device.setName(obj.optString("name"));
		device.setUpdated(obj.optString("updated"));
		device.setOrientation(obj.optInt("orientation"));
		device.setSelectedObject(obj.optString("selected_object"));
		device.setExitPasscode(obj.optString("exit_passcode"));
		device.setEvaluationMethod(obj.optString("evaluation_method"));
		device.setSessionStyle(obj.optInt("session_style"));
		device.setObjectSelectorLayout(obj.optInt("object_selector_layout"));
		device.setObjectSelectorNumColumn(obj.optInt("object_selector_num_column"));
		device.setDefaultFont(obj.optString("default_font"));

		// has() separates an absent key, stored as null, from a present one, read with optString
		// and an empty fallback.
		if(obj.has("default_font_url"))
		{
			device.setDefaultFontURL(obj.optString("default_font_url", ""));
		}
		else
		{
			device.setDefaultFontURL(null);
		}

		// Unlike the fields above, these fall back to non-zero defaults when the key is absent.
		// Grid show and font scale become 1, and the colours become "#RRGGBB" strings, the form
		// the item selectors hand to Color.parseColor.
		device.setObjectSelectorGridShow(obj.optInt("object_selector_grid_show", 1));
		device.setObjectSelectorFontScaleSize(obj.optInt("object_selector_font_scale_size", 1));
		device.setObjectSelectorBGColorPage(obj.optString("object_selector_bg_color_page", "#FFFFFF"));
		device.setObjectSelectorBGColor(obj.optString("object_selector_bg_color", "#FAFAFA"));
		device.setObjectSelectorFontColor(obj.optString("object_selector_font_color", "#000000"));

		return device;
	}

	/**
	 * Builds a Gson tree with the same keys convertToObject reads, so the output can be parsed
	 * back into an equal Device. With Gson's default settings a null string property, such as a
	 * null default_font_url, is left out of the output. convertToObject then sees the key missing
	 * and restores null.
	 */
	public static String getJSONString(Device obj) {
		JsonObject jsonObj = new JsonObject();
		jsonObj.addProperty("id", obj.getId());
		jsonObj.addProperty("uuid", obj.getUuid());
		jsonObj.addProperty("name", obj.getName());
		jsonObj.addProperty("updated", obj.getUpdated());
		jsonObj.addProperty("orientation", obj.getOrientation());
		jsonObj.addProperty("selected_object", obj.getSelectedObject());
		jsonObj.addProperty("exit_passcode", obj.getExitPasscode());
		jsonObj.addProperty("evaluation_method", obj.getEvaluationMethod());
		jsonObj.addProperty("session_style", obj.getSessionStyle());
		jsonObj.addProperty("object_selector_layout", obj.getObjectSelectorLayout());
		jsonObj.addProperty("object_selector_num_column", obj.getObjectSelectorNumColumn());
		jsonObj.addProperty("default_font", obj.getDefaultFont());
		jsonObj.addProperty("default_font_url", obj.getDefaultFontURL());
		jsonObj.addProperty("object_selector_grid_show", obj.getObjectSelectorGridShow());
		jsonObj.addProperty("object_selector_font_scale_size", obj.getObjectSelectorFontScaleSize());
		jsonObj.addProperty("object_selector_bg_color_page", obj.getObjectSelectorBGColorPage());
		jsonObj.addProperty("object_selector_bg_color", obj.getObjectSelectorBGColor());
		jsonObj.addProperty("object_selector_font_color", obj.getObjectSelectorFontColor());

		// A new Gson with default settings is made per call, and it drops null members when
		// writing.
		return new Gson().toJson(jsonObj);
	}


	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUpdated() {
		return updated;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		this.orientation = orientation;
	}

	public String getSelectedObject() {
		return selected_object;
	}

	public void setSelectedObject(String selected_object) {
		this.selected_object = selected_object;
	}

	public String getExitPasscode() {
		return exit_passcode;
	}

	public void setExitPasscode(String exit_passcode) {
		this.exit_passcode = exit_passcode;
	}

	public String getEvaluationMethod() {
		return evaluation_method;
	}

	public void setEvaluationMethod(String evaluation_method) {
		this.evaluation_method = evaluation_method;
	}

	public int getSessionStyle() {
		return session_style;
	}

	public void setSessionStyle(int session_style) {
		this.session_style = session_style;
	}

	public int getObjectSelectorLayout() {
		return object_selector_layout;
	}

	public void setObjectSelectorLayout(int object_selector_layout) {
		this.object_selector_layout = object_selector_layout;
	}

	public int getObjectSelectorNumColumn() {
		return object_selector_num_column;
	}

	public void setObjectSelectorNumColumn(int object_selector_num_column) {
		this.object_selector_num_column = object_selector_num_column;
	}

	public String getDefaultFont() {
		return default_font;
	}

	public void setDefaultFont(String default_font) {
		this.default_font = default_font;
	}

	public String getDefaultFontURL()
	{
		return default_font_url;
	}

	public void setDefaultFontURL(String default_font_url)
	{
		this.default_font_url = default_font_url;
	}

	public int getObjectSelectorGridShow()
	{
		return object_selector_grid_show;
	}

	public void setObjectSelectorGridShow(int object_selector_grid_show)
	{
		this.object_selector_grid_show = object_selector_grid_show;
	}

	public int getObjectSelectorFontScaleSize()
	{
		return object_selector_font_scale_size;
	}

	public void setObjectSelectorFontScaleSize(int object_selector_font_scale_size)
	{
		this.object_selector_font_scale_size = object_selector_font_scale_size;
	}

	public String getObjectSelectorBGColor()
	{
		return object_selector_bg_color;
	}

	public void setObjectSelectorBGColor(String object_selector_bg_color)
	{
		this.object_selector_bg_color = object_selector_bg_color;
	}

	public String getObjectSelectorBGColorPage()
	{
		return object_selector_bg_color_page;
	}

	public void setObjectSelectorBGColorPage(String object_selector_bg_color_page)
	{
		this.object_selector_bg_color_page = object_selector_bg_color_page;
	}

	public String getObjectSelectorFontColor()
	{
		return object_selector_font_color;
	}

	public void setObjectSelectorFontColor(String object_selector_font_color)
	{
		this.object_selector_font_color = object_selector_font_color;
	}

	/**
	 * CALL API METHODS
	 */
	public static void verifyDeviceID(final Context context, final String device_id, final OnConnectDeviceResponseListener listener) {
		// Same request with the progress indicator enabled.
		verifyDeviceID(context, device_id, true, listener);
	}

	/**
	 * Posts device_id to the verifyDeviceID endpoint. Progress is shown only when isShowProgress
	 * is true and the context is a SplashScreenActivity, so any other context runs the request
	 * with no visual feedback.
	 */
	public static void verifyDeviceID(final Context context, final String device_id, final boolean isShowProgress, final OnConnectDeviceResponseListener listener) {

		// The endpoint is the configured API host followed by "/verifyDeviceID". Each method in
		// this class forms its URL the same way.
		String url = String.format("%s/verifyDeviceID", MyApplication.getInstance().getAPIHostname());

		if(isShowProgress && context instanceof SplashScreenActivity) {
			((SplashScreenActivity)context).showProgress(true);
		}

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				if(isShowProgress && context instanceof SplashScreenActivity) {
					((SplashScreenActivity)context).showProgress(false);
				}

				try {
					JSONObject res = new JSONObject(response);

					// optInt gives 0 for a missing or non-numeric status, so a reply with no
					// status field is handled as an error, not as success.
					if (res.optInt("status") == 0) {
						// Error

						ServerResponse serverResponse = new ServerResponse(res);
						if (listener != null) {
							listener.onEvent(null, null, null, serverResponse);
						}
					} else {
						// Success

						JSONObject data = res.optJSONObject("data");

						// A missing "device" object makes convertToObject return null, so the
						// listener can get a null device on the success path.
						Business business = Business.convertToObject(data.optJSONObject("business"));
						Device device = Device.convertToObject(data.optJSONObject("device"));
						// Becomes "" rather than null when the server omits the token.
						String access_token = data.optString("access_token");

						// Trigger event
						if (listener != null) {
							listener.onEvent(business, device, access_token, null);
						}
					}

				} catch (JSONException e) {
					// Reached when the body is not valid JSON. The listener gets a localized
					// parse-error message instead of the server's text.
					e.printStackTrace();

					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
					if (listener != null) {
						listener.onEvent(null, null, null, serverResponse);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// On network or HTTP errors the progress indicator is hidden whenever the context
				// is a SplashScreenActivity, whatever isShowProgress was.
				if(context instanceof SplashScreenActivity) {
					((SplashScreenActivity)context).showProgress(false);
				}

				// The ServerResponse is built from the VolleyError itself, unlike the JSON-based
				// form used when the server answers with status 0.
				ServerResponse serverResponse = new ServerResponse(context, error);
				if (listener != null) {
					listener.onEvent(null, null, null, serverResponse);
				}
			}

		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				// Volley calls getParams while building the request body and sends these as form
				// fields.
				params.put("device_id", device_id);

				return params;
			}
		};

		// Disable cache in Volleys
		stringRequest.setShouldCache(false);

		// Only enqueues the request. The method returns at once, and the listener runs later on
		// Volley's delivery thread, which is the main thread by default.
		MyApplication.getInstance().addToRequestQueue(stringRequest);
	}

	/**
	 * Asks the server for a device ID, identified by a network interface value. Unlike the connect
	 * calls, it never shows or hides progress.
	 */
	public static void getNewDeviceID(final Context context, final OnGetNewDeviceIDResponseListener listener) {

		String url = String.format("%s/getNewDeviceID", MyApplication.getInstance().getAPIHostname());

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				try {
					JSONObject res = new JSONObject(response);

					if (res.optInt("status") == 0) {
						// Error

						ServerResponse serverResponse = new ServerResponse(res);
						if (listener != null) {
							listener.onEvent(null, false, serverResponse);
						}
					} else {
						// Success

						JSONObject data = res.optJSONObject("data");
						String device_id = data.optString("device_id");
						// Only the value 1 counts as embedded. An absent key defaults to 0, and
						// any other number, such as 2, also gives false.
						int is_embedded_license = data.optInt("is_embedded_license", 0);

						// Trigger event
						if (listener != null) {
							listener.onEvent(device_id, is_embedded_license == 1, null);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();

					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
					if (listener != null) {
						listener.onEvent(null, false, serverResponse);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				ServerResponse serverResponse = new ServerResponse(context, error);
				if (listener != null) {
					listener.onEvent(null, false, serverResponse);
				}
			}

		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();

				// Prefers the wlan0 value and falls back to eth0 when wlan0 gives null or "".
				// Utility.getMACAddress is called again for each use, so the value checked and the
				// value sent come from separate calls.
				if(Utility.getMACAddress("wlan0") != null && !Utility.getMACAddress("wlan0").equals("")) {
					params.put("mac_address", Utility.getMACAddress("wlan0"));
				} else {
					params.put("mac_address", Utility.getMACAddress("eth0"));
				}

				return params;
			}
		};

		// Disable cache in Volleys
		stringRequest.setShouldCache(false);

		MyApplication.getInstance().addToRequestQueue(stringRequest);
	}

	/**
	 * Same request with the progress indicator enabled.
	 */
	public static void connectDevice(final Context context, final OnConnectDeviceResponseListener listener) {
		connectDevice(context, true, listener);
	}

	/**
	 * Identifies the device by the values for both eth0 and wlan0, with no stored ID. The reply is
	 * parsed the same way as in verifyDeviceID.
	 */
	public static void connectDevice(final Context context, final boolean isShowProgress, final OnConnectDeviceResponseListener listener) {

		String url = String.format("%s/connectDevice", MyApplication.getInstance().getAPIHostname());

		if(isShowProgress && context instanceof SplashScreenActivity) {
			((SplashScreenActivity)context).showProgress(true);
		}

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				if(isShowProgress && context instanceof SplashScreenActivity) {
					((SplashScreenActivity)context).showProgress(false);
				}

				try {
					JSONObject res = new JSONObject(response);

					if (res.optInt("status") == 0) {
						// Error

						ServerResponse serverResponse = new ServerResponse(res);
						if (listener != null) {
							listener.onEvent(null, null, null, serverResponse);
						}
					} else {
						// Success

						JSONObject data = res.optJSONObject("data");

						Business business = Business.convertToObject(data.optJSONObject("business"));
						Device device = Device.convertToObject(data.optJSONObject("device"));
						String access_token = data.optString("access_token");

						// Trigger event
						if (listener != null) {
							listener.onEvent(business, device, access_token, null);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();

					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
					if (listener != null) {
						listener.onEvent(null, null, null, serverResponse);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// Logs only the Volley message. The parsed ServerResponse below is what reaches
				// the listener.
				Log.i("TAG_DEBUG", "VOLLEY ERROR: " + error.getMessage());

				if(context instanceof SplashScreenActivity) {
					((SplashScreenActivity)context).showProgress(false);
				}

				ServerResponse serverResponse = new ServerResponse(context, error);
				if (listener != null) {
					listener.onEvent(null, null, null, serverResponse);
				}
			}

		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				// Both interfaces are always sent, so the server can match on either one.
				params.put("mac_address_eth0", Utility.getMACAddress("eth0"));
				params.put("mac_address_wifi", Utility.getMACAddress("wlan0"));

				Log.i("TAG_DEBUG", "ETH0: " + Utility.getMACAddress("eth0"));
				Log.i("TAG_DEBUG", "WIFI: " + Utility.getMACAddress("wlan0"));

				return params;
			}
		};

		// Disable cache in Volleys
		stringRequest.setShouldCache(false);

		MyApplication.getInstance().addToRequestQueue(stringRequest);
	}

	/**
	 * Same request with the progress indicator enabled.
	 */
	public static void scanAndConnectDevice(final Context context, final String qrcode, final String device_id, final OnConnectDeviceResponseListener listener) {
		scanAndConnectDevice(context, qrcode, device_id, true, listener);
	}

	/**
	 * Posts both the device_id and the scanned qrcode text to scanToConnectDevice. The success and
	 * failure handling is the same as in the other connect calls.
	 */
	public static void scanAndConnectDevice(final Context context, final String qrcode, final String device_id , final boolean isShowProgress, final OnConnectDeviceResponseListener listener) {

		String url = String.format("%s/scanToConnectDevice", MyApplication.getInstance().getAPIHostname());

		if(isShowProgress && context instanceof SplashScreenActivity) {
			((SplashScreenActivity)context).showProgress(true);
		}

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				if(isShowProgress && context instanceof SplashScreenActivity) {
					((SplashScreenActivity)context).showProgress(false);
				}

				try {
					JSONObject res = new JSONObject(response);

					if (res.optInt("status") == 0) {
						// Error

						ServerResponse serverResponse = new ServerResponse(res);
						if (listener != null) {
							listener.onEvent(null, null, null, serverResponse);
						}
					} else {
						// Success

						JSONObject data = res.optJSONObject("data");

						Business business = Business.convertToObject(data.optJSONObject("business"));
						Device device = Device.convertToObject(data.optJSONObject("device"));
						String access_token = data.optString("access_token");

						// Trigger event
						if (listener != null) {
							listener.onEvent(business, device, access_token, null);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();

					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
					if (listener != null) {
						listener.onEvent(null, null, null, serverResponse);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				if(context instanceof SplashScreenActivity) {
					((SplashScreenActivity)context).showProgress(false);
				}

				ServerResponse serverResponse = new ServerResponse(context, error);
				if (listener != null) {
					listener.onEvent(null, null, null, serverResponse);
				}
			}

		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				params.put("device_id", device_id);
				params.put("qrcode", qrcode);

				return params;
			}
		};

		// Disable cache in Volleys
		stringRequest.setShouldCache(false);

		MyApplication.getInstance().addToRequestQueue(stringRequest);
	}

	/**
	 * Same request with the progress indicator enabled.
	 */
	public static void getDeviceConfig(final Context context, final OnGetDeviceConfigResponseListener listener) {
		getDeviceConfig(context, true, listener);
	}

	/**
	 * Fetches the full configuration: business, device, items, icon types and satisfaction. Unlike
	 * the connect calls it sends auth headers, so MyApplication must already hold an API key,
	 * secret and access token when Volley builds the request.
	 */
	public static void getDeviceConfig(final Context context, final boolean isShowProgress, final OnGetDeviceConfigResponseListener listener) {

		String url = String.format("%s/getDeviceConfig", MyApplication.getInstance().getAPIHostname());

		Log.i("TAG_DEBUG_DEVICE", "URL: " + url);

		if(isShowProgress && context instanceof SplashScreenActivity) {
			((SplashScreenActivity)context).showProgress(true);
		}

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				Log.i("TAG_DEBUG_RESP", response);

				if(isShowProgress && context instanceof SplashScreenActivity) {
					((SplashScreenActivity)context).showProgress(false);
				}

				try {

					// Log the response in chunks of 1000 characters
					for(int i = 0; i <= response.length()/1000; i++) {
						int start = i * 1000;
						int end = (i + 1) * 1000;

						if(end > response.length()) {
							end = response.length();
						}

						Log.v("TAG_DEBUG_", response.substring(start, end));
					}

					JSONObject res = new JSONObject(response);

					if (res.optInt("status") == 0) {
						// Error

						ServerResponse serverResponse = new ServerResponse(res);
						if (listener != null) {
							listener.onEvent(null, null, null, null, null, serverResponse);
						}
					} else {
						// Success

						JSONObject data = res.optJSONObject("data");

						Business business = Business.convertToObject(data.optJSONObject("business"));
						Device device = Device.convertToObject(data.optJSONObject("device"));
						// Items and icon types come from JSON arrays, and business, device and
						// satisfaction from JSON objects. Each converter gets whatever opt
						// returns, which is null when a key is missing.
						List<Item> list = Item.convertToList(data.optJSONArray("items"));
						List<IconType> iconTypeList = IconType.convertToList(data.optJSONArray("iconTypes"));
						Satisfaction satisfaction = Satisfaction.convertToObject(data.optJSONObject("satisfaction"));

						// Trigger event
						if (listener != null) {
							listener.onEvent(business, device, list, iconTypeList, satisfaction, null);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();

					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
					if (listener != null) {
						listener.onEvent(null, null, null, null, null, serverResponse);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				if(context instanceof SplashScreenActivity) {
					((SplashScreenActivity)context).showProgress(false);
				}

				ServerResponse serverResponse = new ServerResponse(context, error);
				if (listener != null) {
					listener.onEvent(null, null, null, null, null, serverResponse);
				}
			}

		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				params.put("mac_address_eth0", Utility.getMACAddress("eth0"));
				params.put("mac_address_wifi", Utility.getMACAddress("wlan0"));

				Log.i("TAG_DEBUG_DEVICE", "mac_address_eth0: " + Utility.getMACAddress("eth0"));
				Log.i("TAG_DEBUG_DEVICE", "mac_address_wifi: " + Utility.getMACAddress("wlan0"));

				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				// Volley calls getHeaders when it sends the request, so the key, secret and token
				// are read then, not when getDeviceConfig was called. The Authorization value is
				// the key and secret joined by a colon, with no encoding.
				headers.put("Authorization", MyApplication.getInstance().getAPIKey() + ":" + MyApplication.getInstance().getAPISecret());
				headers.put("AccessToken", MyApplication.getInstance().getAccessToken());

				return headers;
			}
		};

		// Disable cache in Volleys
		stringRequest.setShouldCache(false);

		MyApplication.getInstance().addToRequestQueue(stringRequest);
	}

	/**
	 * Tells the server a resource download is starting. total_file is the size of
	 * downloadFileStatus, and downloaded_file is the number of entries DownloadObject.getAllCached
	 * returns. For example, 10 statuses and 4 cached objects send "10" and "4".
	 */
	public static void startDownload(final Context context, final List<String> downloadFileStatus, String tag, final OnBooleanResponseListener listener) {

		// Read once, when this method runs. getParams later reports this snapshot's size, even if
		// the cache changes before the request is sent.
		final List<DownloadObject> downloadObjects = DownloadObject.getAllCached(context);

		Map<String, Boolean> list = new HashMap<>();

		for(int i = 0; i < downloadObjects.size(); i++) {
			if(!list.containsKey(downloadObjects.get(i).getUrl())) {
				list.put(downloadObjects.get(i).getUrl(), true);
			}
		}

		String url = String.format("%s/notifyStartDownloadResources", MyApplication.getInstance().getAPIHostname());

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				try {

					Log.i("TAG_DEBUG_TRACK", response);

					JSONObject res = new JSONObject(response);

					if (res.optInt("status") == 0) {
						// Error

						ServerResponse serverResponse = new ServerResponse(res);
						if (listener != null) {
							listener.onEvent(false, serverResponse);
						}
					} else {
						// Success

						boolean isSuccess = res.optBoolean("data", false);

						// Trigger event
						if (listener != null) {
							listener.onEvent(isSuccess, null);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();

					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
					if (listener != null) {
						listener.onEvent(false, serverResponse);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// Hides progress on a SplashScreenActivity even though this method never shows it.
				if(context instanceof SplashScreenActivity) {
					((SplashScreenActivity)context).showProgress(false);
				}

				ServerResponse serverResponse = new ServerResponse(context, error);
				if (listener != null) {
					listener.onEvent(false, serverResponse);
				}
			}

		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				// downloadFileStatus is read when Volley builds the body, so changes the caller
				// makes to the list before then change the reported total.
				params.put("total_file", String.valueOf(downloadFileStatus.size()));
				params.put("downloaded_file", String.valueOf(downloadObjects.size()));

				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", MyApplication.getInstance().getAPIKey() + ":" + MyApplication.getInstance().getAPISecret());
				headers.put("AccessToken", MyApplication.getInstance().getAccessToken());

				return headers;
			}
		};

		// Disable cache in Volleys
		stringRequest.setShouldCache(false);

		// Unlike the connect and config calls, the three download notifications are queued with
		// the caller's tag.
		MyApplication.getInstance().addToRequestQueue(stringRequest, tag);
	}

	/**
	 * Same counts, headers and reply handling as startDownload, sent to the endpoint for a
	 * finished download.
	 */
	public static void finishDownload(final Context context, final List<String> downloadFileStatus, String tag, final OnBooleanResponseListener listener) {

		// Snapshot of the cache taken now. Its size becomes downloaded_file when Volley later asks
		// for the params.
		final List<DownloadObject> downloadObjects = DownloadObject.getAllCached(context);

		Map<String, Boolean> list = new HashMap<>();

		for(int i = 0; i < downloadObjects.size(); i++) {
			if(!list.containsKey(downloadObjects.get(i).getUrl())) {
				list.put(downloadObjects.get(i).getUrl(), true);
			}
		}

		String url = String.format("%s/notifyFinishDownloadResources", MyApplication.getInstance().getAPIHostname());

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				try {

					Log.i("TAG_DEBUG_TRACK", response);

					JSONObject res = new JSONObject(response);

					if (res.optInt("status") == 0) {
						// Error

						ServerResponse serverResponse = new ServerResponse(res);
						if (listener != null) {
							listener.onEvent(false, serverResponse);
						}
					} else {
						// Success

						boolean isSuccess = res.optBoolean("data", false);

						// Trigger event
						if (listener != null) {
							// A null response with false means the server answered with status 1
							// but did not confirm in data.
							listener.onEvent(isSuccess, null);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();

					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
					if (listener != null) {
						listener.onEvent(false, serverResponse);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				if(context instanceof SplashScreenActivity) {
					((SplashScreenActivity)context).showProgress(false);
				}

				ServerResponse serverResponse = new ServerResponse(context, error);
				if (listener != null) {
					listener.onEvent(false, serverResponse);
				}
			}

		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				params.put("total_file", String.valueOf(downloadFileStatus.size()));
				params.put("downloaded_file", String.valueOf(downloadObjects.size()));

				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", MyApplication.getInstance().getAPIKey() + ":" + MyApplication.getInstance().getAPISecret());
				headers.put("AccessToken", MyApplication.getInstance().getAccessToken());

				return headers;
			}
		};

		// Disable cache in Volleys
		stringRequest.setShouldCache(false);

		MyApplication.getInstance().addToRequestQueue(stringRequest, tag);
	}

	/**
	 * Same counts, headers and reply handling as startDownload, sent to the endpoint for a
	 * download in progress. It can be called repeatedly to report changing counts.
	 */
	public static void downloading(final Context context, final List<String> downloadFileStatus, String tag, final OnBooleanResponseListener listener) {

		final List<DownloadObject> downloadObjects = DownloadObject.getAllCached(context);

		Map<String, Boolean> list = new HashMap<>();

		for(int i = 0; i < downloadObjects.size(); i++) {
			if(!list.containsKey(downloadObjects.get(i).getUrl())) {
				list.put(downloadObjects.get(i).getUrl(), true);
			}
		}

		String url = String.format("%s/notifyDownloadingFileResources", MyApplication.getInstance().getAPIHostname());

		StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				try {

					Log.i("TAG_DEBUG_TRACK", response);

					JSONObject res = new JSONObject(response);

					if (res.optInt("status") == 0) {
						// Error

						ServerResponse serverResponse = new ServerResponse(res);
						if (listener != null) {
							listener.onEvent(false, serverResponse);
						}
					} else {
						// Success

						boolean isSuccess = res.optBoolean("data", false);

						// Trigger event
						if (listener != null) {
							listener.onEvent(isSuccess, null);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();

					ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
					if (listener != null) {
						listener.onEvent(false, serverResponse);
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				if(context instanceof SplashScreenActivity) {
					((SplashScreenActivity)context).showProgress(false);
				}

				ServerResponse serverResponse = new ServerResponse(context, error);
				if (listener != null) {
					listener.onEvent(false, serverResponse);
				}
			}

		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				Map<String, String> params = new HashMap<>();
				// Both counts are sent as decimal strings. The server receives form text, not
				// numbers.
				params.put("total_file", String.valueOf(downloadFileStatus.size()));
				params.put("downloaded_file", String.valueOf(downloadObjects.size()));

				return params;
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				HashMap<String, String> headers = new HashMap<String, String>();
				headers.put("Authorization", MyApplication.getInstance().getAPIKey() + ":" + MyApplication.getInstance().getAPISecret());
				headers.put("AccessToken", MyApplication.getInstance().getAccessToken());

				return headers;
			}
		};

		// Disable cache in Volleys
		stringRequest.setShouldCache(false);

		// Queued under the caller's tag like the other two notifications, so all three share the
		// caller's tag in the queue.
		MyApplication.getInstance().addToRequestQueue(stringRequest, tag);
	}

}
