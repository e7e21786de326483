/*
 * Parses a Yandex geocoder JSON reply into AddressItem objects. It walks
 * response.GeoObjectCollection.featureMember and reads each GeoObject's GeocoderMetaData text as
 * the address and its Point.pos as the position. Items whose position MapHelper.isPointInMap
 * rejects are dropped. Items with no Point keep only their address. A null or empty body, or
 * malformed JSON, returns null. A JSON object without the expected path returns an empty list.
 */
package com.beldario.appid1028.network.address_search;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.beldario.appid1028.map_module.MapHelper;
import com.beldario.appid1028.map_module.search.AddressItem;

import java.util.ArrayList;

public class YandexResultParser
{
    private static final String LOG_TAG = "YandexResultParser";

    //парсим ответ и формируем итоговую коллекцию адресов
    public ArrayList<AddressItem> parseYandexAddress(String body)
    {
        // Null means no input or unparseable input. An empty list means a valid reply with no
        // usable results.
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
            JsonObject responseObject = json.getAsJsonObject("response");
            if(responseObject != null)
            {
                JsonObject collectionObject = responseObject.getAsJsonObject("GeoObjectCollection");
                if(collectionObject != null)
                {
                    // A missing featureMember array leaves the list empty. Present entries are
                    // read in order.
                    JsonArray featureMembersArray = collectionObject.getAsJsonArray("featureMember");
                    if(featureMembersArray != null)
                    {
                        items = new ArrayList<>();

                        for(int i = 0; i < featureMembersArray.size(); i++)
                        {
                            JsonObject featureMembersItem = featureMembersArray.get(i).getAsJsonObject();
                            if (featureMembersItem != null)
                            {
                                // GeoObject and metaDataProperty must exist. Calling
                                // getAsJsonObject on a missing member throws a
                                // NullPointerException instead of returning null.
                                JsonObject GeoObject = featureMembersItem.get("GeoObject").getAsJsonObject();
                                if (GeoObject != null)
                                {
                                    AddressItem item = new AddressItem();
                                    JsonObject metaDataProperty = GeoObject.get("metaDataProperty").getAsJsonObject();
                                    if (metaDataProperty != null)
                                    {
                                        JsonObject GeocoderMetaData = metaDataProperty.get("GeocoderMetaData").getAsJsonObject();
                                        if (GeocoderMetaData != null)
                                        {
                                            item.setAddress(GeocoderMetaData.get("text").getAsString());
                                        }
                                    }

                                    JsonObject geoObjectPoint = GeoObject.getAsJsonObject("Point");
                                    if(geoObjectPoint != null)
                                    {
                                        // pos holds longitude first, then latitude, separated by a
                                        // space. For example, "37.61 55.75" gives longitude 37.61
                                        // and latitude 55.75.
                                        String pos = geoObjectPoint.get("pos").getAsString();
                                        if(pos != null)
                                        {
                                            String latitudeString = "";
                                            String longitudeString = "";
                                            boolean afterSpace = false;
                                            // Characters before the first space build the
                                            // longitude string. Every non-space character after it
                                            // builds the latitude string. So "1 2 3" gives
                                            // longitude "1" and latitude "23". A leading space
                                            // leaves the longitude empty.
                                            for(int i1 = 0; i1 < pos.length(); i1++)
                                            {
                                                char charItem = pos.charAt(i1);
                                                if (charItem == ' ')
                                                {
                                                    afterSpace = true;
                                                }
                                                else
                                                {
                                                    if (!afterSpace)
                                                    {
                                                        longitudeString = longitudeString + charItem;
                                                    }
                                                    else
                                                    {
                                                        latitudeString = latitudeString + charItem;
                                                    }
                                                }
                                            }
                                            Log.d(LOG_TAG, "longitudeString= " + longitudeString);
                                            Log.d(LOG_TAG, "latitudeString= " + latitudeString);

                                            double lat;
                                            double lon;

                                            // An empty or unparseable part becomes 0.0 instead of
                                            // failing. The map check below then decides whether
                                            // that point survives.
                                            try
                                            {
                                                lat = Double.parseDouble(latitudeString);
                                            }
                                            catch (NumberFormatException e)
                                            {
                                                lat = 0.0;
                                            }

                                            try
                                            {
                                                lon = Double.parseDouble(longitudeString);
                                            }
                                            catch (NumberFormatException e)
                                            {
                                                lon = 0.0;
                                            }

                                            // An off-map point skips the item entirely, so its
                                            // address is lost as well.
                                            if(!MapHelper.isPointInMap(lat, lon))
                                            {
                                                continue;
                                            }

                                            item.setLatitude(lat);
                                            item.setLongitude(lon);
                                        }
                                    }

                                    // An item reaches this line with its address and, when pos
                                    // passed the map check, with its coordinates.
                                    items.add(item);
                                }
                            }
                        }
                    }
                }
            }
        }

        return items;
    }

}
