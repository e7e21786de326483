/*
 * Parses a Bing Maps style geocoding reply into AddressItem objects. It walks
 * resourceSets[0].resources, takes each resource's name as the address and the first geocode
 * point's coordinates as its position. Resources whose point MapHelper.isPointInMap rejects are
 * dropped. A null or empty body, or malformed JSON, returns null. A JSON object with no resources
 * returns an empty list.
 */
package com.beldario.appid1028.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid1028.helper.LogUtils;
import com.beldario.appid1028.map_module.MapHelper;
import com.beldario.appid1028.map_module.search.AddressItem;

import java.util.ArrayList;

public final class BingResultParser
{
    private static final String LOG_TAG = "BingRequestListener";

    //парсим ответ и формируем итоговую коллекцию адресов
    public ArrayList<AddressItem> parseBingAddress(String body)
    {
        // Callers must tell null (no input or unparseable input) apart from an empty list (a valid
        // reply with no usable results).
        if(body == null || body.equals(""))
        {
            return null;
        }

       ArrayList<AddressItem> items = new ArrayList<>();

        JsonParser parser = new JsonParser();
        JsonElement jsonElement = null;
        try
        {
            jsonElement = parser.parse(body);
        }
        catch (JsonSyntaxException e)
        {
            return null;
        }

        JsonObject json = jsonElement.getAsJsonObject();
        if(json != null)
        {
            Log.d(LOG_TAG, "json= " + json);
            JsonArray resourceSetsArray = json.getAsJsonArray("resourceSets");
            if(resourceSetsArray != null && resourceSetsArray.size() > 0)
            {
                // Only the first resource set is read; any further sets are ignored.
                JsonObject resourceSetsItem = resourceSetsArray.get(0).getAsJsonObject();
                if(resourceSetsItem != null)
                {
                    JsonArray resourcesArray = resourceSetsItem.getAsJsonArray("resources");
                    if(resourcesArray != null && resourcesArray.size() > 0)
                    {
                        items = new ArrayList<>();

                        for(int i = 0; i < resourcesArray.size(); i++)
                        {
                            AddressItem item = new AddressItem();

                            JsonObject resourcesItem = resourcesArray.get(i).getAsJsonObject();
                            LogUtils.debug(LOG_TAG, "resourcesItem: "+ resourcesItem);
                            // Every resource needs a name. If it is missing, get returns null and
                            // getAsString throws a NullPointerException.
                            item.setAddress(resourcesItem.get("name").getAsString());

                            JsonArray geocodePointsArray = resourcesItem.getAsJsonArray("geocodePoints");
                            if(geocodePointsArray != null && geocodePointsArray.size() != 0)
                            {
                                JsonArray coordinatesArray = geocodePointsArray.get(0).getAsJsonObject().getAsJsonArray("coordinates");
                                LogUtils.debug(LOG_TAG, "coordinates: " + coordinatesArray);
                                // Coordinates hold latitude first, then longitude. With fewer than
                                // two entries the item keeps no position but is still added.
                                if(coordinatesArray != null && coordinatesArray.size() > 1)
                                {
                                    double lat = coordinatesArray.get(0).getAsDouble();
                                    double lon = coordinatesArray.get(1).getAsDouble();

                                    // An off-map point skips the whole item through continue. An
                                    // item with no coordinates at all is still kept.
                                    if(!MapHelper.isPointInMap(lat, lon))
                                    {
                                        continue;
                                    }
                                    else
                                    {
                                        LogUtils.debug(LOG_TAG, "Point on map");
                                    }

                                    item.setLatitude(lat);
                                    item.setLongitude(lon);
                                }
                            }

                            items.add(item);
                        }
                    }
                }
            }
        }

        return items;
    }
}
