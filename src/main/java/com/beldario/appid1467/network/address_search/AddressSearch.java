/*
 * Each search goes to Bing first, through an asynchronous Retrofit callback. If that request
 * fails, or the parser returns null, the same query goes to Yandex. If Yandex also fails or yields
 * null, the outcome is only logged and the listener is never called. Both geocoders share one
 * setup: a RestAdapter with StringConverter, with the raw Response read into a String by getBody.
 */
package com.beldario.appid1467.network.address_search;

import android.util.Log;

import com.beldario.appid1467.helper.BingKeys;
import com.beldario.appid1467.helper.Settings;
import com.beldario.appid1467.map_module.search.AddressItem;
import com.beldario.appid1467.network.Helper;
import com.beldario.appid1467.network.StringConverter;

import java.io.IOException;
import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Address search on the internet: Bing's Locations service is asked first, Yandex's geocoder when
 * Bing's reply cannot be had or read. Only the addresses inside the map are handed on.
 */
public class AddressSearch {
    private static final String LOG_TAG = "AddressSearch";
    private static final String BING_URL = "http://dev.virtualearth.net";
    private static final String YANDEX_URL = "https://geocode-maps.yandex.ru";

    /** Gets the addresses found, on the main thread; nothing comes when both geocoders fail. */
    public interface Listener {
        void onAddressesFound(ArrayList<AddressItem> addresses);
    }

    /**
     * A void method with a Callback parameter makes Retrofit run the request asynchronously and
     * report to the callback.
     */
    interface Bing {
        @GET("/REST/v1/Locations")
        void find(@Query("q") String query, @Query("key") String key, Callback<Response> callback);
    }

    interface Yandex {
        @GET("/1.x/")
        void find(@Query("geocode") String query, @Query("format") String format, Callback<Response> callback);
    }

    public void search(final String query, final Listener listener) {
        adapter(BING_URL).create(Bing.class).find(query, BingKeys.getKey(), new Callback<Response>() {
            @Override
            public void success(Response response, Response unused) {
                // getBody returns null when the body cannot be read. Any non-null list, even an
                // empty one, ends the search here.
                ArrayList<AddressItem> addresses = new BingResultParser().parseBingAddress(getBody(response));
                if (addresses == null) {
                    searchYandex(query, listener);
                } else {
                    listener.onAddressesFound(addresses);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(LOG_TAG, "Bing: " + error);
                searchYandex(query, listener);
            }
        });
    }

    private void searchYandex(String query, final Listener listener) {
        // The "json" format asks Yandex for a JSON reply, which parseYandexAddress reads.
        adapter(YANDEX_URL).create(Yandex.class).find(query, "json", new Callback<Response>() {
            @Override
            public void success(Response response, Response unused) {
                ArrayList<AddressItem> addresses = new YandexResultParser().parseYandexAddress(getBody(response));
                // With a null result nobody is notified, so a caller waiting on the listener gets
                // no answer.
                if (addresses != null) {
                    listener.onAddressesFound(addresses);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(LOG_TAG, "Yandex: " + error);
            }
        });
    }

    /** The geocoder's address goes through Settings.serverUrl like every server the app asks. */
    private static RestAdapter adapter(String url) {
        // A new adapter is built on every call; the StringConverter makes request values plain
        // text.
        return new RestAdapter.Builder()
                .setEndpoint(Settings.serverUrl(url))
                .setConverter(new StringConverter())
                .build();
    }

    private static String getBody(Response response) {
        try {
            return new Helper().getMyBodyString(response);
        } catch (IOException e) {
            Log.d(LOG_TAG, "body: " + e);
            // A null body goes to the parser the same way an unreadable reply would.
            return null;
        }
    }
}
