/*
 * Finds the routes that contain a given place and passes them to MarkerCallbacks. Route ids come
 * from route_points by server_id, and each route row is read from route, filtered by this app's
 * id. The result list replaces whatever the callbacks showed before. loadedServerId remembers the
 * place last loaded so clearRoute can reset it.
 */
package com.beldario.appid1028.map_module;

import android.content.Context;
import android.util.SparseArray;

import com.beldario.appid1028.callbacks.MarkerCallbacks;
import com.beldario.appid1028.database.RoutePointsTable;
import com.beldario.appid1028.database.RouteTable;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Loads the saved routes of this app (user_db.sqlite: route, route_points) that pass through a
 * place, and hands them to the info window (MarkerCallbacks.addRoutes).
 */
public class RouteLoader {

    private final Context context;
    private final MarkerCallbacks callbacks;
    private final String appId;
    private String loadedServerId = "";

    public RouteLoader(Context context, MarkerCallbacks callbacks, String appId) {
        this.context = context;
        this.callbacks = callbacks;
        this.appId = appId;
    }

    /**
     * Empties the route list shown for this place.
     */
    public void clearRoute(String serverId) {
        // The stored id is reset only for a matching place, but the empty list is sent in every
        // case.
        if (serverId != null && serverId.equals(loadedServerId)) {
            loadedServerId = "";
        }
        callbacks.addRoutes(new SparseArray<HashMap<String, String>>());
    }

    /**
     * Each route row gets its points' count ("points") and the language it was asked for ("lang").
     */
    public void loadRoutes(String serverId, String lang) {
        // With no place, the method returns without calling the callbacks, so the list shown stays
        // as it was.
        if (serverId == null || serverId.isEmpty()) return;
        RoutePointsTable pointsTable = new RoutePointsTable(context);
        pointsTable.createTableIfNotExists();
        SparseArray<HashMap<String, String>> points = pointsTable.select(new String[]{"route_id"}, "server_id=?",
                new String[]{serverId}, "route_id");
        RouteTable routeTable = new RouteTable(context);
        routeTable.createTableIfNotExists();
        SparseArray<HashMap<String, String>> routes = new SparseArray<>();
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < points.size(); i++) {
            String routeId = points.valueAt(i).get("route_id");
            // seen.add returns false for a repeated id, so each route is read once. For route_ids
            // 5, 5, 7, only routes 5 and 7 are queried.
            if (routeId == null || !seen.add(routeId)) continue;
            SparseArray<HashMap<String, String>> rows = routeTable.select(new String[]{"id", "name", "type", "app_id"},
                    "id=? AND app_id=?", new String[]{routeId, appId});
            for (int j = 0; j < rows.size(); j++) {
                HashMap<String, String> row = rows.valueAt(j);
                row.put("points", String.valueOf(pointsTable.select(new String[]{"id"}, "route_id=?", new String[]{routeId}).size()));
                row.put("lang", lang);
                // Keys run 0, 1, 2 and so on in the order found, so the SparseArray behaves like a
                // list.
                routes.put(routes.size(), row);
            }
        }
        routeTable.closeDatabase();
        pointsTable.closeDatabase();
        loadedServerId = serverId;
        callbacks.addRoutes(routes);
    }
}
