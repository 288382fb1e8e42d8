/*
 * Converts a Retrofit response body to a String using StringConverter. It returns null when the
 * response or its body is missing, or when the conversion throws ConversionException, and logs
 * each step at debug level.
 */
package com.beldario.appid1467.network;

import android.util.Log;

import java.io.IOException;

import retrofit.client.Response;
import retrofit.converter.ConversionException;
import retrofit.mime.TypedInput;

public class Helper {
    static final String LOG_TAG = "Network Helper";

    public String getMyBodyString(Response response) throws IOException {
        if (response == null) {
            return null;
        }
        Log.d(LOG_TAG, "response = " + response);

        try {
            StringConverter stringConverter = new StringConverter();
            Log.d(LOG_TAG, "stringConverter = " + stringConverter);

            TypedInput typedInput = response.getBody();
            Log.d(LOG_TAG, "typedInput = " + typedInput);

            if (typedInput != null) {
                // The converter's result is cast to String. A ConversionException skips to the
                // null return at the end.
                String body = (String) stringConverter.fromBody(typedInput);
                Log.d(LOG_TAG, "body = " + body);
                return body;
            }
        } catch (ConversionException e) {
            Log.d(LOG_TAG, "ConversionException");
        }
        return null;
    }
}
