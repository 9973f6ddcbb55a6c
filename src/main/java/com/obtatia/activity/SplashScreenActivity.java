/*
 * Launches the app by chaining asynchronous steps, each started from the callback of the one
 * before. The steps are: verify or connect the device, obtain a new ID and connect through a QR
 * scan if needed, load the device configuration into MyApplication, download the survey's files
 * one by one, send the cached answers, then open MainActivity or AuthenticationActivity. An error
 * at the connect or configuration step stops the chain and shows the server's detail in
 * mLblMessage. Download and upload failures let the chain continue. mDeviceID and mDownloadURLs
 * carry state between these callbacks.
 */
package com.obtatia.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obtatia.R;
import com.obtatia.application.MyApplication;
import com.obtatia.model.Business;
import com.obtatia.model.CustomImage;
import com.obtatia.model.Device;
import com.obtatia.model.DownloadObject;
import com.obtatia.model.IconType;
import com.obtatia.model.Item;
import com.obtatia.model.Satisfaction;
import com.obtatia.model.SatisfactionQuestion;
import com.obtatia.model.ServerResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: connects the device to its business, loads the survey, downloads every file the
 * survey uses, sends the answers still cached, then opens the survey or the item sign-in.
 */
public class SplashScreenActivity extends AbstractActivity implements View.OnClickListener {
    private static final String TAG = "TAG_DEBUG_SPLASH";
    /**
     * Tag set on every download request and passed to the Device download calls, grouping them
     * under one name.
     */
    private static final String DOWNLOAD_TAG = "download";

    private ProgressBar mProgressBar;
    private TextView mLblMessage;
    private Button mBtnScanQR;

    /**
     * ID read from preferences or newly issued; it is needed again when a scan result arrives.
     */
    private String mDeviceID;
    /**
     * Built once by startDownload; downloadFile walks it by index.
     */
    private List<String> mDownloadURLs;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        mProgressBar = findViewById(R.id.progressBar);
        mLblMessage = findViewById(R.id.lblMessage);
        mBtnScanQR = findViewById(R.id.btnScanQR);
        mBtnScanQR.setOnClickListener(this);

        // A device ID saved by an earlier run is verified; without one the device is looked up
        // by its MAC addresses.
        mDeviceID = getAppPreferences().getString("device_id", null);
        if (mDeviceID != null) {
            Device.verifyDeviceID(this, mDeviceID, mConnectListener);
        } else {
            Device.connectDevice(this, mConnectListener);
        }
    }

    public void showProgress(boolean isShow) {
        mProgressBar.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(MyApplication.getInstance().getMyPreferenceName(), MODE_PRIVATE);
    }

    @Override
    public void onClick(View v) {
        if (v == mBtnScanQR) {
            // Opens the ZXing scanner; its result comes back through onActivityResult.
            new IntentIntegrator(this).initiateScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that do not come from a scan, and those go
        // to the superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // Null contents means the scan was backed out of.
            if (result.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_SHORT).show();
            } else {
                // Sends the scanned code with this device's ID; mScanListener handles the reply.
                Device.scanAndConnectDevice(this, result.getContents(), mDeviceID, mScanListener);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A device that is not connected yet gets a new ID, to be connected by scanning its
     * business's connect code.
     */
    private final Device.OnConnectDeviceResponseListener mConnectListener = new Device.OnConnectDeviceResponseListener() {
        @Override
        public void onEvent(Business business, Device device, String accessToken, ServerResponse response) {
            // A null response means success; any response object carries an error.
            if (response == null) {
                onConnected(business, device, accessToken);
                return;
            }

            mLblMessage.setText(response.getDetail());
            // Any failure response, not just an unknown device, leads to requesting a new ID.
            Device.getNewDeviceID(SplashScreenActivity.this, new Device.OnGetNewDeviceIDResponseListener() {
                @Override
                public void onEvent(String deviceID, boolean isEmbeddedLicense, ServerResponse response) {
                    if (response != null) {
                        mLblMessage.setText(response.getDetail());
                        return;
                    }

                    mDeviceID = deviceID;
                    // Saved so that the next launch verifies this ID instead of requesting
                    // another.
                    getAppPreferences().edit().putString("device_id", deviceID).apply();
                    mLblMessage.setText(getString(R.string.device_id_scan_to_connect, deviceID));
                    mBtnScanQR.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    private final Device.OnConnectDeviceResponseListener mScanListener = new Device.OnConnectDeviceResponseListener() {
        @Override
        public void onEvent(Business business, Device device, String accessToken, ServerResponse response) {
            if (response == null) {
                onConnected(business, device, accessToken);
            } else {
                // On failure the device ID is shown again so the user can scan once more.
                mLblMessage.setText(response.getDetail() + "\n" + getString(R.string.device_id_scan_to_connect, mDeviceID));
            }
        }
    };

    private void onConnected(Business business, Device device, String accessToken) {
        // The connection is stored first; getDeviceConfig then returns business and device objects
        // that replace these.
        MyApplication.getInstance().setBusiness(business);
        MyApplication.getInstance().setDevice(device);
        MyApplication.getInstance().setAccessToken(accessToken);
        mBtnScanQR.setVisibility(View.GONE);
        mLblMessage.setText(R.string.loading_survey);

        Device.getDeviceConfig(this, new Device.OnGetDeviceConfigResponseListener() {
            @Override
            public void onEvent(Business business, Device device, List<Item> items, List<IconType> iconTypes, Satisfaction satisfaction, ServerResponse response) {
                // A configuration error ends the chain here, with the detail on screen and no
                // retry.
                if (response != null) {
                    mLblMessage.setText(response.getDetail());
                    return;
                }

                MyApplication.getInstance().setBusiness(business);
                MyApplication.getInstance().setDevice(device);
                MyApplication.getInstance().setItems(items);
                MyApplication.getInstance().setIconTypes(iconTypes);
                MyApplication.getInstance().setSatisfaction(satisfaction);
                startDownload();
            }
        });
    }

    /**
     * Every file the survey shows or plays: welcome and thank-you images, the click sound, the
     * question backgrounds, the images and fonts of the question layouts, the icons, the item
     * images and the device's font.
     */
    private List<String> collectDownloadURLs() {
        // LinkedHashSet drops duplicate URLs but keeps first-seen order, so a file used in several
        // places is fetched once.
        Set<String> urls = new LinkedHashSet<>();
        Satisfaction satisfaction = MyApplication.getInstance().getSatisfaction();
        addImageURL(urls, satisfaction.getWelcomeImage());
        addImageURL(urls, satisfaction.getThankyouImage());
        urls.add(satisfaction.getClickSoundEffectURL());
        for (SatisfactionQuestion question : satisfaction.getQuestions()) {
            addImageURL(urls, question.getBackground());
            addImageURL(urls, question.getBackgroundPortrait());
            addConfigURLs(urls, question.getConfig());
            addConfigURLs(urls, question.getConfigPortrait());
        }
        for (IconType iconType : MyApplication.getInstance().getIconTypes()) {
            urls.addAll(Arrays.asList(iconType.getIcons()));
        }
        for (Item item : MyApplication.getInstance().getItems()) {
            if (item.getImage() != null) {
                urls.add(item.getImage().getMediumURL());
            }
        }
        urls.add(MyApplication.getInstance().getDevice().getDefaultFontURL());
        // optString returns an empty string for a missing key, and getters may return null; both
        // values are removed so no request is built for them.
        urls.remove(null);
        urls.remove("");
        return new ArrayList<>(urls);
    }

    private void addImageURL(Set<String> urls, CustomImage image) {
        if (image != null) {
            urls.add(image.getOriginalURL());
        }
    }

    private void addConfigURLs(Set<String> urls, String config) {
        try {
            // Text that is not a JSON object throws and is handled as no layout.
            JSONObject json = new JSONObject(config);
            urls.add(json.optString("font_url"));
            JSONArray layers = json.optJSONArray("layers");
            for (int i = 0; layers != null && i < layers.length(); i++) {
                // Layers without an "image" object add nothing; otherwise the image's "o" value is
                // collected.
                JSONObject image = layers.optJSONObject(i).optJSONObject("image");
                if (image != null) {
                    urls.add(image.optString("o"));
                }
            }
        } catch (JSONException e) {
            // no layout for this orientation
            Log.i(TAG, "NO CONFIG: " + config);
        }
    }

    private void startDownload() {
        // Computed once; every downloadFile step and finishDownload use this same list.
        mDownloadURLs = collectDownloadURLs();
        Device.startDownload(this, mDownloadURLs, DOWNLOAD_TAG, new Device.OnBooleanResponseListener() {
            @Override
            public void onEvent(boolean value, ServerResponse response) {
                // The reported value is ignored; downloading starts whatever startDownload
                // returns.
                downloadFile(0);
            }
        });
    }

    /**
     * Fetches the files one after another, skipping those already in the cache; a file that
     * cannot be fetched is left out and the views do without it.
     */
    private void downloadFile(final int index) {
        if (index >= mDownloadURLs.size()) {
            // After the last index the chain reports completion and moves on to the cached
            // answers, again ignoring the result.
            Device.finishDownload(this, mDownloadURLs, DOWNLOAD_TAG, new Device.OnBooleanResponseListener() {
                @Override
                public void onEvent(boolean value, ServerResponse response) {
                    sendCachedAnswers();
                }
            });
            return;
        }

        final String url = mDownloadURLs.get(index);
        // DownloadObject derives the local name from the URL, and the file's existence is the
        // cache check.
        final File file = new File(MyApplication.getInstance().getCachePath(), DownloadObject.getLocalPathBySourceURL(this, url));
        // Files already present are skipped without a request, so a relaunch only fetches what is
        // missing.
        if (file.exists()) {
            downloadFile(index + 1);
            return;
        }

        // Example: the third of ten URLs passes 3 and 10 to the message; skipped files advance the
        // index without a message.
        mLblMessage.setText(getString(R.string.downloading_files, index + 1, mDownloadURLs.size()));
        // Raw Volley GET whose result is the response body as bytes.
        Request<byte[]> request = new Request<byte[]>(Request.Method.GET, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(TAG, "DOWNLOAD FAILED: " + url);
                // A failed file is logged and skipped, so one bad URL does not stop the chain.
                downloadFile(index + 1);
            }
        }) {
            @Override
            protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
                // The null cache entry keeps the response out of Volley's cache, in line with
                // setShouldCache(false).
                return Response.success(response.data, null);
            }

            @Override
            protected void deliverResponse(byte[] data) {
                // Volley delivers on the main thread; the file is written there, and a
                // DownloadObject record links the URL to the file name.
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(data);
                    new DownloadObject(url, file.getName()).save(SplashScreenActivity.this);
                } catch (IOException e) {
                    // A write failure is printed, and the chain still moves on to the next file.
                    e.printStackTrace();
                }
                // Progress report after each fetched file, sent without a listener.
                Device.downloading(SplashScreenActivity.this, mDownloadURLs, DOWNLOAD_TAG, null);
                downloadFile(index + 1);
            }
        };
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, DOWNLOAD_TAG);
    }

    private void sendCachedAnswers() {
        JSONArray answers;
        try {
            // Unreadable cache text is treated as empty, so startup still reaches the next screen.
            answers = new JSONArray(getSharedPreferences(MyApplication.getInstance().getPrefAnswerCachedName(), MODE_PRIVATE)
                    .getString("offline_answer", "[]"));
        } catch (JSONException e) {
            answers = new JSONArray();
        }
        // With nothing cached, the upload is skipped.
        if (answers.length() == 0) {
            openNextActivity();
            return;
        }

        Satisfaction.answer(this, answers, new Satisfaction.OnAnswerResponseListener() {
            @Override
            public void onEvent(Boolean isSuccess, int count, int count_data_remaining, ServerResponse serverResponse) {
                // Opens the next screen whether or not the upload succeeded.
                openNextActivity();
            }
        });
    }

    private void openNextActivity() {
        Class<?> next = MainActivity.class;
        // Item-authentication devices need an item; setItems may already have restored one from an
        // earlier sign-in, and in that case the survey opens directly.
        if (Device.ITEM_AUTHENTICATION.equals(MyApplication.getInstance().getDevice().getEvaluationMethod())
                && MyApplication.getInstance().getSelectedItem() == null) {
            next = AuthenticationActivity.class;
        }
        Intent intent = new Intent(this, next);
        // Combined with finish(), the splash screen is not left on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
