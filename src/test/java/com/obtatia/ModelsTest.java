/*
 * Checks how the models convert to and from JSON and Parcel, how ServerResponse turns Volley
 * errors and server replies into texts, and how Satisfaction.answer uploads cached answer sets.
 * The round-trip tests compare copies by their getJSONString output instead of by equals, so a
 * field that is lost on any path shows up as a string difference. The upload test first connects
 * the device through ApiServer. It then sends answer sets from the preferences cache named by
 * getPrefAnswerCachedName. Finally it points api.hostname at a second server to check the failure
 * path.
 */
package com.obtatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.obtatia.application.MyApplication;
import com.obtatia.model.Device;
import com.obtatia.model.Satisfaction;
import com.obtatia.model.SatisfactionQuestion;
import com.obtatia.model.ServerResponse;
import com.obtatia.server.ApiServer;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The models' JSON and Parcel forms, the server's error texts, the answer upload rules. */
@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Writes the value, then rewinds to position 0 so that createFromParcel reads from the first
     * written byte; without the rewind it would start reading after the written data.
     */
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void deviceJsonAndParcelRoundTripsKeepEveryField() throws Exception {
        // Several keys are left out so the test also covers the fallbacks that Device uses for
        // absent keys.
        Device device = Device.convertToObject(new JSONObject("{\"id\":7,\"uuid\":\"d-7\",\"evaluation_method\":\"item_authentication\","
                + "\"session_style\":2,\"object_selector_layout\":1,\"default_font\":\"krub\",\"object_selector_font_color\":\"#112233\"}"));
        // absent keys: "" or the fallbacks; default_font_url stays null and is left out of the JSON
        assertNull(device.getDefaultFontURL());
        // An absent page background color falls back to "#FFFFFF" and an absent grid flag falls
        // back to 1.
        assertEquals("#FFFFFF", device.getObjectSelectorBGColorPage());
        assertEquals(1, device.getObjectSelectorGridShow());

        // One copy is reparsed from the JSON text and one is read back from a Parcel; both must
        // give the same JSON text as the source.
        Device fromJson = Device.convertToObject(new JSONObject(Device.getJSONString(device)));
        Device fromParcel = roundTrip(device, Device.CREATOR);
        for (Device copy : new Device[]{fromJson, fromParcel}) {
            assertEquals(Device.getJSONString(device), Device.getJSONString(copy));
        }
        // The JSON gave session_style 2, and the test expects it to come back from the Parcel as
        // this constant.
        assertEquals(Device.SESSION_STYLE_AUTOMATIC_SIGNOUT_AFTER_EVALUATED, fromParcel.getSessionStyle());
        assertNull(Device.convertToObject(null));
    }

    @Test
    public void satisfactionWithQuestionsAndImagesSurvivesJsonAndParcel() throws Exception {
        // thankyou_image is null and the question has no portrait background, so both null paths
        // are covered. question_config is a JSON string escaped inside the JSON.
        JSONObject json = new JSONObject("{\"id\":3,\"uuid\":\"s-3\",\"name\":\"Survey\",\"welcome_image\":{\"o\":\"http://h/w.png\",\"m\":\"http://h/wm.png\"},"
                + "\"thankyou_image\":null,\"thankyou_image_idle\":8,\"answer_idle_duration\":40,\"orientation\":2,\"click_sound_effect_url\":\"http://h/c.wav\","
                + "\"questions\":[{\"id\":1,\"uuid\":\"q-1\",\"question_name\":\"Q\",\"question_background\":{\"o\":\"http://h/b.png\"},"
                + "\"question_num_of_answer\":5,\"question_icon_type\":4,\"question_icon_type_portrait\":6,\"question_config\":\"{\\\"layers\\\":[]}\","
                + "\"question_config_portrait\":\"{}\",\"business_smiley_layout_template_uuid\":\"t-1\"}]}");
        Satisfaction satisfaction = Satisfaction.convertToObject(json);
        assertNull(satisfaction.getThankyouImage());
        // The "m" key of an image object is read as its medium URL.
        assertEquals("http://h/wm.png", satisfaction.getWelcomeImage().getMediumURL());
        SatisfactionQuestion question = satisfaction.getQuestions().get(0);
        // The key business_smiley_layout_template_uuid is read by getBusinessSmileyLayoutTemplate.
        assertEquals("t-1", question.getBusinessSmileyLayoutTemplate());
        assertNull(question.getBackgroundPortrait());

        // This text is the reference; reparsing it and a Parcel round trip must both reproduce it
        // exactly.
        String text = Satisfaction.getJSONString(satisfaction);
        assertEquals(text, Satisfaction.getJSONString(Satisfaction.convertToObject(new JSONObject(text))));
        assertEquals(text, Satisfaction.getJSONString(roundTrip(satisfaction, Satisfaction.CREATOR)));

        // The question is also checked on its own, apart from the Satisfaction that holds it.
        SatisfactionQuestion fromJson = SatisfactionQuestion.convertToObject(new JSONObject(SatisfactionQuestion.getJSONString(question)));
        assertEquals(SatisfactionQuestion.getJSONString(question), SatisfactionQuestion.getJSONString(fromJson));
        assertEquals(SatisfactionQuestion.getJSONString(question), SatisfactionQuestion.getJSONString(roundTrip(question, SatisfactionQuestion.CREATOR)));
    }

    @Test
    public void volleyErrorsAndServerErrorsBecomeTheirTexts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Each row pairs an error with the string resource expected for it; TimeoutError and
        // NoConnectionError both give the timeout text.
        Object[][] cases = {
                {new TimeoutError(), R.string.error_network_timeout},
                {new NoConnectionError(), R.string.error_network_timeout},
                {new AuthFailureError(), R.string.error_auth_failure},
                {new ServerError(), R.string.error_server},
                {new NetworkError(), R.string.error_network},
                {new ParseError(), R.string.error_json_parse},
        };
        for (Object[] c : cases) {
            assertEquals(context.getString((Integer) c[1]), new ServerResponse(context, (VolleyError) c[0]).getDetail());
        }
        // A plain VolleyError matches none of the cases and gives an empty detail.
        assertEquals("", new ServerResponse(context, new VolleyError()).getDetail());

        // A reply with status 0 and an error object gives that object's code and detail.
        ServerResponse fromServer = new ServerResponse(new JSONObject("{\"status\":0,\"error\":{\"code\":\"E1\",\"detail\":\"Bad QR\"}}"));
        assertEquals("E1", fromServer.getCode());
        assertEquals("Bad QR", fromServer.getDetail());
        // A failure reply without an error object, and an empty body, both give this fixed text.
        assertEquals("Service Unavailable! Please contact administrator", new ServerResponse(new JSONObject("{\"status\":0}")).getDetail());
        assertEquals("Service Unavailable! Please contact administrator", new ServerResponse("").getDetail());
    }

    @Test
    public void answerSendsTenSetsARequestAndKeepsTheRestCached() throws Exception {
        // startServer points api.hostname at the new server, and connect registers the device, so
        // MyApplication holds a connected device before answer is called.
        ApiServer server = AppHost.startServer();
        try {
            AppHost.connect("CONNECT-RIVERSIDE");
            MyApplication app = MyApplication.getInstance();
            JSONArray cache = new JSONArray();
            // Twelve sets are built; each has an answer without a type and a text answer.
            for (int i = 0; i < 12; i++) {
                cache.put(new JSONObject("{\"uuid\":\"set-" + i + "\",\"item\":\"i\",\"device\":\"d\",\"time\":\"t\",\"satisfaction\":\"s\",\"answers\":["
                        + "{\"question\":\"q1\",\"business_smiley_layout_template\":\"b\",\"point\":2},"
                        + "{\"question\":\"q2\",\"business_smiley_layout_template\":\"b\",\"type\":\"text\",\"text\":\"hi\"}]}"));
            }
            // The same sets are written to the cache, so the test can see which ones answer
            // removes after a successful send.
            app.getSharedPreferences(app.getPrefAnswerCachedName(), Context.MODE_PRIVATE).edit().putString("offline_answer", cache.toString()).commit();

            int[] counts = new int[2];
            Satisfaction.answer(app, cache, (isSuccess, count, remaining, response) -> {
                counts[0] = count;
                counts[1] = remaining;
            });
            // A count above zero marks that the reply arrived.
            AppHost.waitUntil("the answer reply", () -> counts[0] > 0);
            // Twelve cached sets give one request of 10 sets, with 2 left over.
            assertEquals(10, counts[0]);
            assertEquals(2, counts[1]);
            assertEquals(10, server.getAnswers().size());
            // An answer without a type is sent as "smiley", and a text answer's "text" field is
            // sent as "answer".
            assertEquals("smiley", ((java.util.Map<?, ?>) ((java.util.List<?>) server.getAnswers().get(0).get("answers")).get(0)).get("type"));
            assertEquals("hi", ((java.util.Map<?, ?>) ((java.util.List<?>) server.getAnswers().get(0).get("answers")).get(1)).get("answer"));
            // After the success only the two unsent sets stay cached, starting at set-10. The sets
            // are therefore taken from the front in order, and set-10 never reached the server.
            JSONArray left = new JSONArray(app.getSharedPreferences(app.getPrefAnswerCachedName(), Context.MODE_PRIVATE).getString("offline_answer", null));
            assertEquals(2, left.length());
            assertEquals("set-10", left.getJSONObject(0).getString("uuid"));
            assertTrue(server.getAnswers().stream().noneMatch(set -> set.get("uuid").equals("set-10")));

            // a success reply without "data" is a parse error and the cache stays
            HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // This server answers every request with status 1 and no "data" key.
            bare.createContext("/", exchange -> {
                byte[] reply = "{\"status\":1}".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            });
            bare.start();
            // Only the next request goes to the bare server; the first server keeps running until
            // the finally block.
            System.setProperty("api.hostname", "http://127.0.0.1:" + bare.getAddress().getPort());
            ServerResponse[] failure = new ServerResponse[1];
            // The callback keeps the response only on failure.
            Satisfaction.answer(app, left, (isSuccess, count, remaining, response) -> failure[0] = isSuccess ? null : response);
            AppHost.waitUntil("the answer reply", () -> failure[0] != null);
            bare.stop(0);
            // The missing "data" key is reported as the JSON parse error, and the cache text is
            // left exactly as it was.
            assertEquals(app.getString(R.string.error_json_parse), failure[0].getDetail());
            assertEquals(left.toString(), app.getSharedPreferences(app.getPrefAnswerCachedName(), Context.MODE_PRIVATE).getString("offline_answer", null));
        } finally {
            // Runs even when an assertion fails, so the port is released for the next test.
            server.stop();
        }
    }
}
