/*
 * Holds an error code and a readable detail message. Four constructors build one from different
 * sources: a Volley error mapped to a string resource by its type, a bare detail, a code with a
 * detail, or a server JSON body with an "error" object. The two string constructors put a fixed
 * fallback message in place of an empty detail.
 */
package com.obtatia.model;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.obtatia.R;

import org.json.JSONObject;

/**
 * server response data
 */
public class ServerResponse {
    public static final int SESSION_TIMEOUT = 3500;

    private String code = "";
    private String detail = "";

    public ServerResponse(Context context, VolleyError error){
        // Timeout and no-connection errors are tested first. In Volley, NoConnectionError is a
        // subclass of NetworkError, so testing NetworkError earlier would catch it. Any other
        // error type, null included, leaves both code and detail empty.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            detail = context.getString(R.string.error_network_timeout);
        } else if (error instanceof AuthFailureError) {
            detail = context.getString(R.string.error_auth_failure);
        } else if (error instanceof ServerError) {
            detail = context.getString(R.string.error_server);
        } else if (error instanceof NetworkError){
            detail = context.getString(R.string.error_network);
        } else if (error instanceof ParseError){
            detail = context.getString(R.string.error_json_parse);
        }
    }

    public ServerResponse(String detail) {
        this.detail = detail;
        // A null or empty detail is replaced by the fallback text, and code stays empty.
        if (this.detail == null || this.detail.equals("")) {
            this.detail = "Service Unavailable! Please contact administrator";
        }
    }

    public ServerResponse(String code, String detail) {
        this.code = code;
        this.detail = detail;
        if (this.detail == null || this.detail.equals("")) {
            this.detail = "Service Unavailable! Please contact administrator";
        }
    }

    /**
     * The argument must not be null. Without an "error" object the code is empty and the detail is
     * the fallback text.
     */
    public ServerResponse(JSONObject jsonObject){
        JSONObject errorObject = jsonObject.optJSONObject("error");
        if (errorObject == null) {
            code = "";
            detail = "Service Unavailable! Please contact administrator";
            return;
        }

        // optString gives an empty string for missing keys, and no fallback is applied here, so
        // the detail can be empty.
        code = errorObject.optString("code");
        detail = errorObject.optString("detail");
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
