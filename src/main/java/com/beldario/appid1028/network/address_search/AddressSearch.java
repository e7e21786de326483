/*
 * Builds a Retrofit adapter on each call, sends the query to one of two geocoders and parses the
 * raw response text into AddressItem results.
 */
package com.beldario.appid1028.network.address_search;

import com.beldario.appid1028.config.ApiKeyProvider;
import com.beldario.appid1028.helper.BingKeys;
import com.beldario.appid1028.helper.Prefs;
import com.beldario.appid1028.map_module.search.AddressItem;
import com.beldario.appid1028.network.Helper;
import com.beldario.appid1028.network.StringConverter;

import java.util.ArrayList;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

/**
 * Online address search: the Bing Locations service, or the Yandex geocoder for Russian. Only
 * points inside the region are kept (the parsers); null when the answer cannot be read.
 */
public class AddressSearch {

    interface BingApi {
        @GET("/REST/v1/Locations")
        Response find(@Query("query") String query, @Query("key") String key, @Query("maxResults") int max);
    }

    interface YandexApi {
        @GET("/1.x/")
        Response find(@Query("geocode") String query, @Query("apikey") String key, @Query("format") String format);
    }

    public ArrayList<AddressItem> find(String query, String lang) throws Exception {
        // Only the exact language code ru picks Yandex. Any other value, null included, goes to
        // Bing.
        boolean yandex = "ru".equals(lang);
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(yandex ? Prefs.getYandexUrl() : Prefs.getBingUrl())
                .setConverter(new StringConverter())
                .build();
        Response response = yandex
                ? adapter.create(YandexApi.class).find(query, new ApiKeyProvider().getApiKey(), "json")
                : adapter.create(BingApi.class).find(query, BingKeys.getKey(), 20);
        // StringConverter and getBodyString pass the body on as text. Network and parsing errors
        // are not caught here and reach the caller.
        String body = new Helper().getBodyString(response);
        return yandex ? new YandexResultParser().parseYandexAddress(body) : new BingResultParser().parseBingAddress(body);
    }
}
