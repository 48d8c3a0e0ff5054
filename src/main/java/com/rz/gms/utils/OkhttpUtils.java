/*
 * A singleton that sends multipart file uploads and reports each outcome through a callback.
 * getInstance hands out the one instance, which the holder class creates on first use. postFile
 * builds the form body and queues the call on the shared client. The callback then runs later on
 * OkHttp's own threads, not on the caller's thread.
 */
package com.rz.gms.utils;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * HTTP uploads over one shared OkHttpClient.
 */
public class OkhttpUtils {
    private final OkHttpClient client = new OkHttpClient();

    private OkhttpUtils() {
    }

    private static class Holder {
        /**
         * Created when Holder is first loaded, so the JVM's class initialization yields one
         * instance without explicit locking.
         */
        private static final OkhttpUtils INSTANCE = new OkhttpUtils();
    }

    public static OkhttpUtils getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Posts the file as the multipart form field "file", asynchronously. A 2xx answer gives
     * onSuccess with its body; anything else, or no answer, gives onFail.
     */
    public void postFile(String url, File file, String fileName, final ResultCallback<String> callback) {
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        // enqueue returns at once, and the outcome arrives later through onFailure or onResponse.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFail(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the body, which releases the connection even when a
                // callback throws.
                try (ResponseBody responseBody = response.body()) {
                    // string() reads the whole body into memory, and a null body counts as empty
                    // text.
                    String text = responseBody == null ? "" : responseBody.string();
                    if (response.isSuccessful()) {
                        callback.onSuccess(text);
                    } else {
                        // A non-2xx status becomes an IOException carrying the code and the body
                        // text, for example "HTTP 404 " followed by the body.
                        callback.onFail(new IOException("HTTP " + response.code() + " " + text));
                    }
                }
            }
        });
    }

    public interface ResultCallback<T> {
        void onSuccess(T response);

        void onFail(Exception e);
    }
}
