package com.zalderia.health.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zalderia.health.action.NetListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * POSTs JSON to the app server and hands the JSON reply to a NetListener on the main thread
 * (null on any failure).
 */
public class NetTools {
    /** Server root, without a trailing slash. */
    public static String baseUrl = "http://127.0.0.1:8080";

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static NetTools instance;
    private final OkHttpClient client = new OkHttpClient();

    public static synchronized NetTools getInstance() {
        if (instance == null) {
            instance = new NetTools();
        }
        return instance;
    }

    public void postMsgAsynHttp(Context context, String path, JSONObject params, NetListener listener) {
        postAsynHttp(context, false, baseUrl + path, params, listener);
    }

    public void postAsynHttp(Context context, boolean flag, String url, JSONObject params, final NetListener listener) {
        Request request;
        try {
            request = new Request.Builder().url(url).post(RequestBody.create(JSON, params.toString())).build();
        } catch (IllegalArgumentException e) {
            deliver(listener, null);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(listener, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject json = null;
                try {
                    if (response.isSuccessful()) {
                        json = new JSONObject(response.body().string());
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                } finally {
                    response.close();
                }
                deliver(listener, json);
            }
        });
    }

    /** The reply's text; when it can't be read, callback.onFailure runs instead and null is returned. */
    public static String readBody(Call call, Response response, Callback callback) {
        try {
            return response.body().string();
        } catch (IOException e) {
            callback.onFailure(call, e);
            return null;
        }
    }

    private static void deliver(final NetListener listener, final JSONObject json) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(json);
            }
        });
    }
}
