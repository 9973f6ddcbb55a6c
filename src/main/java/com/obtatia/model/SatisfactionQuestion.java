/*
 * Models one satisfaction question: its id, uuid, sequence number, name, answer count, icon types,
 * config strings and two optional background images. convertToObject builds one from a server JSON
 * object and convertToList does so for a JSON array. getJsonObject and getJSONString write the
 * fields back under the same keys that convertToObject reads. The Parcelable methods carry a
 * question between Android components. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.obtatia.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SatisfactionQuestion implements Parcelable{
    private int id;
    private String uuid;
    /**
     * Only setSeq sets this field, and no JSON method reads or writes it. It is still carried
     * through a parcel.
     */
    private int seq;
    private String name;
    /**
     * Stays null when the JSON key is missing or null. The JSON writers then record a null for it.
     */
    private CustomImage background;
    private CustomImage background_portrait;

    private int num_of_answer;
    private int icon_type_id;

    private int icon_type_portrait_id;

    /**
     * Kept as the raw string from "question_config". It becomes an empty string when the key is
     * missing.
     */
    private String config;

    private String config_portrait;

    private String business_smiley_layout_template;

    /**
     * Android uses this to rebuild a question from a parcel through the protected constructor
     * below.
     */
    public static final Creator<SatisfactionQuestion> CREATOR = new Creator<SatisfactionQuestion>() {
        @Override
        public SatisfactionQuestion createFromParcel(Parcel source) {
            return new SatisfactionQuestion(source);
        }

        @Override
        public SatisfactionQuestion[] newArray(int size) {
            return new SatisfactionQuestion[size];
        }
    };

    public SatisfactionQuestion() {
    }

    /***
     * For parcelable
     * @param in
     */
    protected SatisfactionQuestion(Parcel in) {
        // Reads in the exact order writeToParcel writes, which is not the order the fields are
        // declared in. Adding or moving a field on only one side shifts every value read after it.
        id = in.readInt();
        uuid = in.readString();
        seq = in.readInt();
        name = in.readString();
        num_of_answer = in.readInt();
        icon_type_id = in.readInt();
        icon_type_portrait_id = in.readInt();
        // The class loader of CustomImage lets the nested parcelable be created again. A
        // background written as null is read back as null.
        background = in.readParcelable(CustomImage.class.getClassLoader());
        background_portrait = in.readParcelable(CustomImage.class.getClassLoader());
        config = in.readString();
        config_portrait = in.readString();
        business_smiley_layout_template = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor, one read for each write, in the same
        // order.
        dest.writeInt(this.id);
        dest.writeString(uuid);
        dest.writeInt(this.seq);
        dest.writeString(this.name);
        dest.writeInt(num_of_answer);
        dest.writeInt(this.icon_type_id);
        dest.writeInt(this.icon_type_portrait_id);
        // writeParcelable also accepts null, so a question with no background still parcels and
        // unparcels.
        dest.writeParcelable(this.background, flags);
        dest.writeParcelable(this.background_portrait, flags);
        dest.writeString(this.config);
        dest.writeString(this.config_portrait);
        dest.writeString(this.business_smiley_layout_template);
    }

    /********************************* LAYER ID ****************************************/
    public static final int LAYER_TEXT_MESSAGE = 1;
    public static final int LAYER_IMAGE = 2;
    public static final int LAYER_SMILEY = 3;
    public static final int LAYER_IMAGE_ITEM = 4;
    public static final int LAYER_INPUT_TEXT = 5;
    public static final int LAYER_SMILEY_LAND = 6;

    /**
     * Convert json object to SatisfactionQuestion
     *
     * @param json
     * @return
     */
    public static SatisfactionQuestion convertToObject(JSONObject json) {
        // A null input gives null. convertToList relies on this to skip array entries that are not
        // objects.
        if (json == null) return null;

        SatisfactionQuestion object = new SatisfactionQuestion();

        // optInt and optString fall back to 0 and an empty string for missing keys. Absent fields
        // therefore become defaults instead of failing.
        object.id = json.optInt("id");
        object.uuid = json.optString("uuid");
        object.name = json.optString("question_name");
        // Checking has and isNull together leaves the background null both when the key is absent
        // and when it is an explicit JSON null.
        if (json.has("question_background") && !json.isNull("question_background")) {
            object.background = CustomImage.convertToObject(json.optJSONObject("question_background"));
        }

        if (json.has("question_background_portrait") && !json.isNull("question_background_portrait")) {
            object.background_portrait = CustomImage.convertToObject(json.optJSONObject("question_background_portrait"));
        }

        object.num_of_answer = json.optInt("question_num_of_answer");
        object.icon_type_id = json.optInt("question_icon_type");
        object.config = json.optString("question_config");
        object.icon_type_portrait_id = json.optInt("question_icon_type_portrait");
        object.config_portrait = json.optString("question_config_portrait");
        // Read from a key ending in "_uuid", so this field holds the template's uuid string.
        object.business_smiley_layout_template = json.optString("business_smiley_layout_template_uuid");
        return object;
    }

    public static List<SatisfactionQuestion> convertToList(JSONArray jsonArray) {
        // A null array gives an empty list rather than null, so callers can iterate without a
        // check.
        if (jsonArray == null) return new ArrayList<>();

        List<SatisfactionQuestion> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject gives null for entries that are not objects, and those entries are
            // dropped. For example, an array of an object, the number 5 and an object yields a
            // list of 2 questions.
            JSONObject json = jsonArray.optJSONObject(i);
            SatisfactionQuestion object = convertToObject(json);
            if (object != null) {
                list.add(object);
            }
        }

        return list;
    }

    /**
     * Builds the same tree as getJsonObject and serializes it with Gson. The two bodies are
     * written out separately, so a key change must be made in both. The question must not be null,
     * because it is read at once.
     */
    public static String getJSONString(SatisfactionQuestion question) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", question.getId());
        jsonObject.addProperty("uuid", question.getUuid());
        jsonObject.addProperty("question_name", question.getName());
        JsonObject objBG = null;
        // Each image becomes a nested object whose keys o, s, m and l hold its original, small,
        // medium and HD URLs.
        if (question.getBackground() != null) {
            objBG = new JsonObject();
            objBG.addProperty("o", question.getBackground().getOriginalURL());
            objBG.addProperty("s", question.getBackground().getSmallURL());
            objBG.addProperty("m", question.getBackground().getMediumURL());
            objBG.addProperty("l", question.getBackground().getHdURL());
        }
        JsonObject objBGPort = null;
        if (question.getBackgroundPortrait() != null) {
            objBGPort = new JsonObject();
            objBGPort.addProperty("o", question.getBackgroundPortrait().getOriginalURL());
            objBGPort.addProperty("s", question.getBackgroundPortrait().getSmallURL());
            objBGPort.addProperty("m", question.getBackgroundPortrait().getMediumURL());
            objBGPort.addProperty("l", question.getBackgroundPortrait().getHdURL());
        }
        // JsonObject.add with a null value stores a JSON null, so the key is still present when
        // there is no image.
        jsonObject.add("question_background", objBG);
        jsonObject.add("question_background_portrait", objBGPort);
        jsonObject.addProperty("question_num_of_answer", question.getNumOfAnswer());
        jsonObject.addProperty("question_icon_type", question.getIconTypeId());
        jsonObject.addProperty("question_icon_type_portrait", question.getIconTypePortraitId());
        jsonObject.addProperty("question_config", question.getConfig());
        jsonObject.addProperty("question_config_portrait", question.getConfigPortrait());
        jsonObject.addProperty("business_smiley_layout_template_uuid", question.getBusinessSmileyLayoutTemplate());

        // With default settings Gson skips null members when writing. The string therefore leaves
        // out the background keys when the images are null, while the tree from getJsonObject
        // keeps them as nulls.
        return new Gson().toJson(jsonObject);
    }

    /**
     * Returns the same tree as getJSONString without serializing it, so it can be nested in
     * another Gson tree.
     */
    public static JsonObject getJsonObject(SatisfactionQuestion question) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("id", question.getId());
        jsonObject.addProperty("uuid", question.getUuid());
        jsonObject.addProperty("question_name", question.getName());
        JsonObject objBG = null;
        if (question.getBackground() != null) {
            objBG = new JsonObject();
            objBG.addProperty("o", question.getBackground().getOriginalURL());
            objBG.addProperty("s", question.getBackground().getSmallURL());
            objBG.addProperty("m", question.getBackground().getMediumURL());
            objBG.addProperty("l", question.getBackground().getHdURL());
        }
        JsonObject objBGPort = null;
        if (question.getBackgroundPortrait() != null) {
            objBGPort = new JsonObject();
            objBGPort.addProperty("o", question.getBackgroundPortrait().getOriginalURL());
            objBGPort.addProperty("s", question.getBackgroundPortrait().getSmallURL());
            objBGPort.addProperty("m", question.getBackgroundPortrait().getMediumURL());
            objBGPort.addProperty("l", question.getBackgroundPortrait().getHdURL());
        }
        jsonObject.add("question_background", objBG);
        jsonObject.add("question_background_portrait", objBGPort);
        jsonObject.addProperty("question_num_of_answer", question.getNumOfAnswer());
        jsonObject.addProperty("question_icon_type", question.getIconTypeId());
        jsonObject.addProperty("question_icon_type_portrait", question.getIconTypePortraitId());
        jsonObject.addProperty("question_config", question.getConfig());
        jsonObject.addProperty("question_config_portrait", question.getConfigPortrait());
        jsonObject.addProperty("business_smiley_layout_template_uuid", question.getBusinessSmileyLayoutTemplate());

        return jsonObject;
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

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumOfAnswer() {
        return num_of_answer;
    }

    public void setNumOfAnswer(int num_of_answer) {
        this.num_of_answer = num_of_answer;
    }

    public int getIconTypeId() {
        return icon_type_id;
    }

    public void setIconTypeId(int icon_type_id) {
        this.icon_type_id = icon_type_id;
    }

    public CustomImage getBackground() {
        return background;
    }

    public void setBackground(CustomImage background) {
        this.background = background;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    public int getIconTypePortraitId() {
        return icon_type_portrait_id;
    }

    public void setIconTypePortraitId(int icon_type_portrait_id) {
        this.icon_type_portrait_id = icon_type_portrait_id;
    }

    public CustomImage getBackgroundPortrait() {
        return background_portrait;
    }

    public void setBackgroundPortrait(CustomImage background_portrait) {
        this.background_portrait = background_portrait;
    }

    public String getConfigPortrait() {
        return config_portrait;
    }

    public void setConfigPortrait(String config_portrait) {
        this.config_portrait = config_portrait;
    }

    public String getBusinessSmileyLayoutTemplate() {
        return business_smiley_layout_template;
    }

    public void setBusinessSmileyLayoutTemplate(String business_smiley_layout_template) {
        this.business_smiley_layout_template = business_smiley_layout_template;
    }
}
