package com.zalderia.health.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * GETs a file with okhttp on a background thread and saves it as Tools.BasePath/saveDir/name,
 * the name being the URL's last path segment. The listener is called on that background thread.
 */
public class DownloadUtil {

    /** Server root, without a trailing slash, that stands in for the firmware host. */
    public static String server = "http://127.0.0.1:8080";
    // RecoveryActivity's firmware host is a fixed address no run may reach: its paths are fetched from server.
    private static final String FIRMWARE_HOST = "http://203.0.113.10/";

    private static DownloadUtil instance;
    private final OkHttpClient client = new OkHttpClient();

    /** Absolute path of the last file saved. */
    public String filePath;

    public static synchronized DownloadUtil get() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    public void download(String url, final String saveDir, final OnDownloadListener listener) {
        if (url.startsWith(FIRMWARE_HOST)) {
            url = server + url.substring(FIRMWARE_HOST.length() - 1);
        }
        final Request request;
        try {
            request = new Request.Builder().url(url).get().build();
        } catch (IllegalArgumentException e) {
            listener.onDownloadFailed();
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onDownloadFailed();
            }

            @Override
            public void onResponse(Call call, Response response) {
                List<String> segments = request.url().pathSegments();
                String dir = Tools.creatFile(saveDir);
                ResponseBody body = response.body();
                if (!response.isSuccessful() || dir == null || body == null) {
                    response.close();
                    listener.onDownloadFailed();
                    return;
                }
                File file = new File(dir, segments.get(segments.size() - 1));
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    long total = body.contentLength();
                    long sum = 0;
                    byte[] buf = new byte[4096];
                    int len;
                    in = body.byteStream();
                    out = new FileOutputStream(file);
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                        sum += len;
                        if (total > 0) {
                            listener.onDownloading((int) (sum * 100 / total));
                        }
                    }
                    out.close();
                    out = null;
                    filePath = file.getAbsolutePath();
                } catch (IOException e) {
                    file.delete();
                    listener.onDownloadFailed();
                    return;
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    response.close();
                }
                listener.onDownloadSuccess();
            }
        });
    }

    public interface OnDownloadListener {
        void onDownloadSuccess();

        void onDownloading(int progress);

        void onDownloadFailed();
    }
}
