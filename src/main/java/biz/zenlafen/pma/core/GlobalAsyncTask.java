package biz.zenlafen.pma.core;

import android.app.Activity;
import android.os.AsyncTask;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Calls one backend route with the stored access token. HTTP 200 hands the body to the listener,
 * any other status its code as text ("204", "404", ...). 401 shows the token-expired dialog and
 * goes to onFailure, as an I/O failure does. The body is sent for POST, PUT and PATCH only.
 */
public class GlobalAsyncTask extends AsyncTask<Void, Void, String> {

    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json");

    private OnEventListener<String> listener;
    private Utils utils;
    private String path, method, body;
    private Exception exception;

    public GlobalAsyncTask(Activity activity, OnEventListener<String> listener, String path, String method, String body) {
        this.listener = listener;
        this.utils = new Utils(activity);
        this.path = path;
        this.method = method;
        this.body = body;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            RequestBody requestBody = null;
            if (method.equals("POST") || method.equals("PUT") || method.equals("PATCH")) {
                requestBody = RequestBody.create(JSON, body);
            }
            Request request = new Request.Builder()
                    .url(utils.getApiUrl() + path)
                    .header("Authorization", "Bearer " + utils.getPreferencesValue("accessToken"))
                    .header("Content-Type", "application/json")
                    .header("Accept", "application/json")
                    .method(method, requestBody)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                return response.code() == 200 ? response.body().string() : String.valueOf(response.code());
            }
        } catch (Exception e) {
            exception = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (exception != null) {
            listener.onFailure(exception);
            return;
        }
        if (result.equals("401")) {
            utils.alertExpired();
            listener.onFailure(new Exception(result));
            return;
        }
        listener.onSuccess(result);
    }
}
