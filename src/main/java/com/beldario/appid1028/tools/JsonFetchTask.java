/*
 * Fetches one URL with OkHttp on the AsyncTask background thread and parses the body as JSON.
 * onPostExecute then runs on the main thread and hands a non-null result to onSuccess and a null
 * one to onFailure.
 */
package com.beldario.appid1028.tools;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class JsonFetchTask extends AsyncTask {

    @Override
    protected void onPreExecute() {

    }

    @Override
    public Object doInBackground(Object[] args) {
        // For this cast the argument array must itself be a String[]; only its first element is
        // used.
        return fetchJson((String[])args);
    }

    @Override protected void onPostExecute(Object json) {
        dispatchResult((JsonElement)json);
    }

    public JsonElement fetchJson(String... urls) {

        OkHttpClient client = new OkHttpClient();

        try {
            String url = urls[0];

            Request.Builder builder = new Request.Builder();
            Request request = builder.url(url).build();

            Response response = client.newCall(request).execute();

            // A non-2xx status falls through to null. Any exception, including an empty argument
            // array or an unparseable body, also gives null, so both cases reach onFailure.
            if (response.isSuccessful()) {
                String jsonString = response.body().string();

                JsonParser jsonParser = new JsonParser();
                return jsonParser.parse(jsonString);
            }
            response.close();

        } catch (Exception e) {
            return null;
        }
        return null;
    }

    protected void dispatchResult(JsonElement json) {
        super.onPostExecute(json);

        if (json != null) {
            onSuccess(json);
        } else {
            onFailure();
        }
    }

    public abstract void onSuccess(JsonElement json);

    public abstract void onFailure();
}
