/*
 * Holds one satisfaction survey's display settings (welcome and thank-you images, two idle values,
 * orientation, click sound URL) and its list of questions. Instances are built from server JSON by
 * convertToObject or convertToList, turned back into a JSON string by getJSONString, and passed
 * between Android components as a Parcelable. The static answer method posts cached answers to the
 * API with Volley, then removes from the "offline_answer" cache every entry whose UUID the server
 * returns. The Parcel constructor and writeToParcel must read and write fields in the same order.
 */
package com.obtatia.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obtatia.R;
import com.obtatia.activity.SplashScreenActivity;
import com.obtatia.application.MyApplication;
import com.obtatia.helper.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Satisfaction implements Parcelable {
    /**
     * Log tag for convertToObject; answer declares its own local TAG, which hides this one inside
     * that method.
     */
    private static final String TAG = "TAG_DEBUG_NEW";
    private int id;
    private String uuid;
    private String name;
    private CustomImage welcome_image;
    private CustomImage thankyou_image;
    /**
     * This default only survives on objects made with the no-arg constructor, because
     * convertToObject always overwrites it through optInt, so a reply lacking the key gives 0, not
     * 10.
     */
    private int thankyou_image_idle = 10;
    /**
     * Like thankyou_image_idle, this default of 5 is replaced by convertToObject, where a missing
     * key yields 0.
     */
    private int answer_idle_duration = 5;
    /**
     * Stays null after the no-arg constructor until setQuestions is called, and getJSONString
     * calls size() on it.
     */
    private List<SatisfactionQuestion> questions;
    /**
     * Stays 0, matching neither constant, unless set or present and non-null in the JSON passed to
     * convertToObject.
     */
    private int orientation;
    private String click_sound_effect_url;

    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int ORIENTATION_PORTRAIT = 2;

    public Satisfaction(){}

    /**
     * Reads fields in exactly the order writeToParcel writes them, so adding or moving a field
     * means changing both methods together.
     */
    protected Satisfaction(Parcel in) {
        this.id = in.readInt();
        this.uuid = in.readString();
        this.name = in.readString();
        this.welcome_image = in.readParcelable(CustomImage.class.getClassLoader());
        this.thankyou_image = in.readParcelable(CustomImage.class.getClassLoader());
        this.thankyou_image_idle = in.readInt();
        this.answer_idle_duration = in.readInt();
        this.orientation = in.readInt();
        // Questions come after orientation here because writeTypedList is called in that same
        // position.
        this.questions = in.createTypedArrayList(SatisfactionQuestion.CREATOR);
        this.click_sound_effect_url = in.readString();
    }

    /**
     * Parcelable requires this static CREATOR so the platform can rebuild instances and arrays
     * from a Parcel.
     */
    public static final Creator<Satisfaction> CREATOR = new Creator<Satisfaction>() {
        @Override
        public Satisfaction createFromParcel(Parcel in) {
            return new Satisfaction(in);
        }

        @Override
        public Satisfaction[] newArray(int size) {
            return new Satisfaction[size];
        }
    };

    /**
     * On success, count is the number of UUIDs the server accepted, count_data_remaining is the
     * size of the pruned cache, and serverResponse is null; on every failure path both counts are
     * 0 and serverResponse describes the error.
     */
    public interface OnAnswerResponseListener {
        void onEvent(Boolean isSuccess, int count, int count_data_remaining, ServerResponse serverResponse);
    }

    /**
     * Shorthand for answer with the progress indicator enabled.
     */
    public static void answer(final Context context, final JSONArray answers, final OnAnswerResponseListener onAnswerResponseListener) {
        answer(context, answers, true, onAnswerResponseListener);
    }

    /**
     * Posts to "<API host>/answer" and reports the outcome through the listener; the request only
     * runs once Volley takes it from the application's queue.
     */
    public static void answer(final Context context, final JSONArray answers, final boolean isShowProgress, final OnAnswerResponseListener onAnswerResponseListener) {
        String TAG = "TAG_DEBUG_ANSWER";
        String url = String.format("%s/answer", MyApplication.getInstance().getAPIHostname());
        // Progress is only toggled when the context is a SplashScreenActivity, and other contexts
        // get no indicator.
        if(isShowProgress && context instanceof SplashScreenActivity) {
            ((SplashScreenActivity)context).showProgress(true);
        }
        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.i(TAG, "RESPONSE: " + response);
                if(isShowProgress && context instanceof SplashScreenActivity) {
                    ((SplashScreenActivity)context).showProgress(false);
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing "status" also reads as 0 through optInt, so it is treated as a
                    // failure and the whole reply is wrapped in ServerResponse.
                    if(jsonObject.optInt("status") == 0) {
                        ServerResponse serverResponse = new ServerResponse(jsonObject);
                        if(onAnswerResponseListener != null) {
                            onAnswerResponseListener.onEvent(false, 0, 0, serverResponse);
                        }
                    } else {
                        // Non-zero status means success; "data" holds the UUIDs of the accepted answers,
                        // and a reply without it is reported as a parse error
                        if(onAnswerResponseListener != null) {
                            JSONArray jsonArrayUUIDCacheAnswer = jsonObject.getJSONArray("data");
                            JSONArray jsonArrayRemains = new JSONArray();

                            // When "data" is empty the cache is not read or changed, and the
                            // listener gets 0 for count_data_remaining whatever the cache holds.
                            if(jsonArrayUUIDCacheAnswer.length() > 0) {
                                SharedPreferences prefs = context.getSharedPreferences(MyApplication.getInstance().getPrefAnswerCachedName(), Context.MODE_PRIVATE);
                                // The offline cache is one JSON array string under
                                // "offline_answer"; "[]" stands for an empty or absent cache.
                                String answerCachedStrJson = prefs.getString("offline_answer", "[]");
                                try {
                                    JSONArray answerCachedJsonArray = new JSONArray(answerCachedStrJson);

                                    // Keeps each cached answer whose "uuid" is absent from the
                                    // server's list. For example, with cache [A, B, C] and data
                                    // [A, C], only B remains and the listener gets (true, 2, 1,
                                    // null).
                                    for(int i = 0; i < answerCachedJsonArray.length(); i++) {
                                        JSONObject answerCachedJsonObject = answerCachedJsonArray.optJSONObject(i);
                                        boolean isFound = false;
                                        for(int j = 0; j < jsonArrayUUIDCacheAnswer.length(); j++) {
                                            String uuid = jsonArrayUUIDCacheAnswer.getString(j);
                                            if(answerCachedJsonObject.optString("uuid").equals(uuid)) {
                                                isFound = true;
                                                break;
                                            }
                                        }
                                        if(!isFound) {
                                            jsonArrayRemains.put(answerCachedJsonObject);
                                        }
                                    }

                                    Log.i(TAG, "REMAINING: " + jsonArrayRemains.toString());

                                    // Save remaining answer
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Overwrites the whole cache with the survivors, so accepted
                                    // answers are not resent later.
                                    editor.putString("offline_answer", jsonArrayRemains.toString());
                                    editor.commit();
                                    editor.apply();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            onAnswerResponseListener.onEvent(true, jsonArrayUUIDCacheAnswer.length(), jsonArrayRemains.length(), null);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any JSON problem with the reply, including a missing "data", is reported as
                    // a failure with the localized parse-error message.
                    ServerResponse serverResponse = new ServerResponse(context.getString(R.string.error_json_parse));
                    if(onAnswerResponseListener != null) {
                        onAnswerResponseListener.onEvent(false, 0, 0, serverResponse);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(context instanceof SplashScreenActivity) {
                    ((SplashScreenActivity)context).showProgress(false);
                }
                // Network and HTTP errors are wrapped from the VolleyError and reported as a
                // failure with zero counts.
                ServerResponse serverResponse = new ServerResponse(context, error);
                if(onAnswerResponseListener != null) {
                    onAnswerResponseListener.onEvent(false, 0, 0, serverResponse);
                }
            }
        }) {

            // Builds form fields with indexed keys: an answer at index 0 with two questions gives
            // uuid[0], item[0], device[0], time[0], satisfaction[0], plus question[0][0],
            // question[0][1], and matching type, answer and business_smiley_layout_template keys.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // The MAC addresses of eth0 and wlan0 are sent with each request, next to the
                // answers.
                params.put("mac_address_eth0", Utility.getMACAddress("eth0"));
                params.put("mac_address_wifi", Utility.getMACAddress("wlan0"));

                // At most 10 answers are sent per request.
                int size = answers.length() < 10 ? answers.length() : 10;
                for(int i = 0; i < size; i++) {
                    // optString returns an empty string for a missing key, so absent fields are
                    // sent as empty values, not left out.
                    params.put("uuid[" + i + "]", "" + answers.optJSONObject(i).optString("uuid"));
                    params.put("item[" + i + "]", "" + answers.optJSONObject(i).optString("item"));
                    params.put("device[" + i + "]", "" + answers.optJSONObject(i).optString("device"));
                    params.put("time[" + i + "]", "" + answers.optJSONObject(i).optString("time"));
                    params.put("satisfaction[" + i + "]", "" + answers.optJSONObject(i).optString("satisfaction"));

                    Log.i(TAG, "UUID[" + i + "] = " + answers.optJSONObject(i).optString("uuid"));
                    Log.i(TAG, "ITEM[" + i + "] = " + answers.optJSONObject(i).optString("item"));
                    Log.i(TAG, "DEVICE[" + i + "] = " + answers.optJSONObject(i).optString("device"));
                    Log.i(TAG, "TIME[" + i + "] = " + answers.optJSONObject(i).optString("time"));
                    Log.i(TAG, "SATISFACTION[" + i + "] = " + answers.optJSONObject(i).optString("satisfaction"));

                    JSONArray jsonArray = answers.optJSONObject(i).optJSONArray("answers");
                    for(int j = 0; j < jsonArray.length(); j++) {
                        params.put("question[" + i + "][" + j + "]", "" + jsonArray.optJSONObject(j).optString("question"));
                        params.put("business_smiley_layout_template[" + i + "][" + j + "]", "" + jsonArray.optJSONObject(j).optString("business_smiley_layout_template"));
                        // Entries without a "type" are treated as "smiley", both in the sent field
                        // and when picking the answer value below.
                        params.put("type[" + i + "][" + j + "]", "" + jsonArray.optJSONObject(j).optString("type", "smiley"));

                        Log.i(TAG, " - QUESTION: " + (j + 1) + " = " + jsonArray.optJSONObject(j).optString("question"));
                        // Smiley answers send their "point" and all other types send their "text",
                        // both under the same answer[i][j] key.
                        if(jsonArray.optJSONObject(j).optString("type", "smiley").equals("smiley")) {
                            params.put("answer[" + i + "][" + j + "]", "" + jsonArray.optJSONObject(j).optString("point"));
                            Log.i(TAG, " - POINT: " + (j + 1) + " = " + jsonArray.optJSONObject(j).optString("point"));
                        } else {
                            params.put("answer[" + i + "][" + j + "]", "" + jsonArray.optJSONObject(j).optString("text"));
                            Log.i(TAG, " - TEXT: " + (j + 1) + " = " + jsonArray.optJSONObject(j).optString("text"));
                        }
                        Log.i(TAG, " - BUSINESS SMILEY LAYOUT TEMPLATE: " + (j + 1) + " = " + jsonArray.optJSONObject(j).optString("business_smiley_layout_template"));
                        Log.i(TAG, " - TYPE: " + (j + 1) + " = " + jsonArray.optJSONObject(j).optString("type", "smiley"));
                    }
                }
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Authorization carries the API key and secret joined by a colon, and the access
                // token goes in a separate header.
                headers.put("Authorization", MyApplication.getInstance().getAPIKey() + ":" + MyApplication.getInstance().getAPISecret());
                headers.put("AccessToken", MyApplication.getInstance().getAccessToken());

                return headers;
            }
        };
        // Turns off Volley's response caching so each submission goes to the server.
        strReq.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(strReq);
    }

    /**
     * Returns null for null input, and leaves images and the click sound URL null when their keys
     * are missing or JSON null.
     */
    public static Satisfaction convertToObject(JSONObject jsonObject) {
        if(jsonObject == null) { return null;}
        Log.i(TAG, "DATA: "+jsonObject.toString());
        Satisfaction satisfaction = new Satisfaction();
        satisfaction.setId(jsonObject.optInt("id"));
        satisfaction.setUuid(jsonObject.optString("uuid"));
        satisfaction.setName(jsonObject.optString("name"));
        // Checking isNull as well as has keeps an explicit JSON null from reaching
        // CustomImage.convertToObject.
        if(jsonObject.has("welcome_image") && !jsonObject.isNull("welcome_image")) {
            satisfaction.setWelcomeImage(CustomImage.convertToObject(jsonObject.optJSONObject("welcome_image")));
        }
        if(jsonObject.has("thankyou_image") && !jsonObject.isNull("thankyou_image")) {
            satisfaction.setThankyouImage(CustomImage.convertToObject(jsonObject.optJSONObject("thankyou_image")));
        }
        satisfaction.setThankyouImageIdle(jsonObject.optInt("thankyou_image_idle"));
        satisfaction.setAnswerIdleDuration(jsonObject.optInt("answer_idle_duration"));
        // A missing or null "questions" gives an empty list, so getJSONString can iterate it
        // without a null check.
        if(jsonObject.has("questions") && !jsonObject.isNull("questions")) {
            satisfaction.setQuestions(SatisfactionQuestion.convertToList(jsonObject.optJSONArray("questions")));
        } else {
            satisfaction.setQuestions(new ArrayList<SatisfactionQuestion>());
        }
        Log.i(TAG, "ORIENTATION RAW: " + jsonObject.optString("orientation"));
        if(jsonObject.has("orientation") && !jsonObject.isNull("orientation")) {
            // The landscape fallback only applies when the value exists but optInt cannot read it
            // as a number; a numeric string such as "2" still gives 2.
            satisfaction.setOrientation(jsonObject.optInt("orientation", ORIENTATION_LANDSCAPE));
        }
        if(jsonObject.has("click_sound_effect_url") && !jsonObject.isNull("click_sound_effect_url")) {
            satisfaction.setClickSoundEffectURL(jsonObject.optString("click_sound_effect_url"));
        }
        return satisfaction;
    }

    /**
     * Returns an empty list for null input and skips non-object entries, since optJSONObject gives
     * null for them and convertToObject passes null through.
     */
    public static List<Satisfaction> convertToList(JSONArray jsonArray) {
        if(jsonArray == null) { return new ArrayList<>(); }
        List<Satisfaction> list = new ArrayList<>();
        for(int i = 0; i < jsonArray.length(); i++) {
            Satisfaction satisfaction = Satisfaction.convertToObject(jsonArray.optJSONObject(i));
            if(satisfaction != null) {
                list.add(satisfaction);
            }
        }
        return list;
    }

    /**
     * Writes the same keys convertToObject reads, nesting each image as an object whose "o", "l",
     * "m" and "s" come from its original, HD, medium and small URLs. The questions list must be
     * non-null, and each question is encoded by SatisfactionQuestion.getJsonObject.
     */
    public static String getJSONString(Satisfaction satisfaction) {
        JsonObject object = new JsonObject();
        object.addProperty("id", satisfaction.getId());
        object.addProperty("uuid", satisfaction.getUuid());
        object.addProperty("name", satisfaction.getName());

        if(satisfaction.getWelcomeImage() == null) {
            object.add("welcome_image", null);
        } else {
            JsonObject welcomeImage = new JsonObject();
            welcomeImage.addProperty("o", satisfaction.getWelcomeImage().getOriginalURL());
            welcomeImage.addProperty("l", satisfaction.getWelcomeImage().getHdURL());
            welcomeImage.addProperty("m", satisfaction.getWelcomeImage().getMediumURL());
            welcomeImage.addProperty("s", satisfaction.getWelcomeImage().getSmallURL());
            object.add("welcome_image", welcomeImage);
        }

        if(satisfaction.getThankyouImage() == null) {
            object.add("thankyou_image", null);
        } else {
            JsonObject thankyouImage = new JsonObject();
            thankyouImage.addProperty("o", satisfaction.getThankyouImage().getOriginalURL());
            thankyouImage.addProperty("l", satisfaction.getThankyouImage().getHdURL());
            thankyouImage.addProperty("m", satisfaction.getThankyouImage().getMediumURL());
            thankyouImage.addProperty("s", satisfaction.getThankyouImage().getSmallURL());
            object.add("thankyou_image", thankyouImage);
        }

        object.addProperty("thankyou_image_idle", satisfaction.getThankyouImageIdle());
        object.addProperty("answer_idle_duration", satisfaction.getAnswerIdleDuration());
        object.addProperty("orientation", satisfaction.getOrientation());

        JsonArray arrayQuestions = new JsonArray();
        for(int i = 0; i < satisfaction.getQuestions().size(); i++) {
            arrayQuestions.add(SatisfactionQuestion.getJsonObject(satisfaction.getQuestions().get(i)));
        }

        object.add("questions", arrayQuestions);
        object.addProperty("click_sound_effect_url", satisfaction.getClickSoundEffectURL());

        return new Gson().toJson(object);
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

    public CustomImage getWelcomeImage() {
        return welcome_image;
    }

    public void setWelcomeImage(CustomImage welcome_image) {
        this.welcome_image = welcome_image;
    }

    public CustomImage getThankyouImage() {
        return thankyou_image;
    }

    public void setThankyouImage(CustomImage thankyou_image) {
        this.thankyou_image = thankyou_image;
    }

    public int getThankyouImageIdle() {
        return thankyou_image_idle;
    }

    public int getAnswerIdleDuration() { return answer_idle_duration; }

    public void setAnswerIdleDuration(int answer_idle_duration) { this.answer_idle_duration = answer_idle_duration; }

    public void setThankyouImageIdle(int thankyou_image_idle) {
        this.thankyou_image_idle = thankyou_image_idle;
    }

    public List<SatisfactionQuestion> getQuestions() {
        return questions;
    }

    public void setQuestions(List<SatisfactionQuestion> questions) {
        this.questions = questions;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public String getClickSoundEffectURL() {
        return click_sound_effect_url;
    }

    public void setClickSoundEffectURL(String click_sound_effect_url) {
        this.click_sound_effect_url = click_sound_effect_url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order must match the Parcel constructor field for field: id, uuid, name, both images,
     * the two idle values, orientation, questions, then the click sound URL.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.uuid);
        dest.writeString(this.name);
        dest.writeParcelable(this.welcome_image, flags);
        dest.writeParcelable(this.thankyou_image, flags);
        dest.writeInt(this.thankyou_image_idle);
        dest.writeInt(this.answer_idle_duration);
        dest.writeInt(this.orientation);
        dest.writeTypedList(this.questions);
        dest.writeString(this.click_sound_effect_url);
    }
}
