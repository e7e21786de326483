/*
 * Reads a Retrofit response body into a string through StringConverter and logs each step. A null
 * response, a response with no body and a ConversionException all give null.
 */
package com.beldario.appid1028.network;

import android.util.Log;

import java.io.IOException;

import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;

public class Helper {
    static final String LOG_TAG = "Network Helper";

    public String getBodyString(Response response) throws IOException {
        String body = null;

        if (response == null)
        {
            return null;
        }
        Log.d(LOG_TAG, "response = "+response);

        try
        {
            StringConverter stringConverter = new StringConverter();
            Log.d(LOG_TAG, "stringConverter = "+stringConverter);
            TypedInput typedInput = response.getBody();
            Log.d(LOG_TAG, "typedInput = " + typedInput);
            // A response without a body never reaches the converter, so body stays null.
            if (typedInput != null) {
                body = stringConverter.fromBody(typedInput);
                Log.d(LOG_TAG, "body = " + body);
            }
        }
        catch (ConversionException ex)
        {
            // The exception is logged and swallowed, so the caller gets null instead of an
            // exception.
            Log.d(LOG_TAG, "ConversionException");
        }

        return body;
    }



}
