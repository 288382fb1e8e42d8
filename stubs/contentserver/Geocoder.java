/* Stand-in for the geocoders the app's address search asks, which cannot be reached here: Bing
 * Maps' Locations service (dev.virtualearth.net/REST/v1/Locations?q=...&key=...) and Yandex's
 * geocoder (geocode-maps.yandex.ru/1.x/?geocode=...&format=json). ContentServer serves it under
 * those paths, so the "server_url" setting points the app at it as well. It answers from a small
 * list of addresses it holds, those that contain every word of the query, in the JSON form of the
 * service asked; like those services it knows places anywhere, not only inside the app's map. */
package contentserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers each geocoding request from the held addresses: it keeps every one whose lowercased text
 * contains each space- or comma-separated word of the query, in held order. It then writes the
 * matches as a Bing resource set or a Yandex GeoObjectCollection, chosen by the request path.
 * ADDRESSES and POINTS are parallel arrays read at the same index.
 */
class Geocoder implements HttpHandler {
    static final String BING_PATH = "/REST/v1/Locations";
    static final String YANDEX_PATH = "/1.x";

    private static final String[] ADDRESSES = {
            "Marienplatz 1, 80331 München, Germany",
            "Marienplatz 8, 70173 Stuttgart, Germany",
            "Kaufingerstraße 14, 80331 München, Germany",
            "Leopoldstraße 40, 80802 München, Germany",
            "Leopoldstraße 12, 53111 Bonn, Germany",
    };
    private static final double[][] POINTS = {
            {48.13743, 11.57549},
            {48.76480, 9.17170},
            {48.13875, 11.57184},
            {48.15986, 11.58540},
            {50.73590, 7.09730},
    };

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = parameters(exchange.getRequestURI().getRawQuery());
        boolean bing = exchange.getRequestURI().getPath().startsWith(BING_PATH);
        // The Bing "key" parameter is never read, so a request with any key or none is answered,
        // unlike Bing Maps, which refuses requests without a valid key.
        String query = parameters.get(bing ? "q" : "geocode");
        if (query == null || query.trim().isEmpty()) {
            send(exchange, 400, "{}");
            return;
        }
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < ADDRESSES.length; i++) {
            if (containsWords(ADDRESSES[i], query)) {
                found.add(i);
            }
        }
        send(exchange, 200, bing ? bingReply(found) : yandexReply(query, found));
    }

    private static boolean containsWords(String address, String query) {
        String text = address.toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).split("[\\s,]+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static String bingReply(List<Integer> found) {
        JsonArray resources = new JsonArray();
        for (int i : found) {
            JsonArray coordinates = new JsonArray();
            coordinates.add(POINTS[i][0]);
            coordinates.add(POINTS[i][1]);
            JsonObject point = new JsonObject();
            point.addProperty("type", "Point");
            point.add("coordinates", coordinates);
            JsonObject geocodePoint = point.deepCopy();
            geocodePoint.addProperty("calculationMethod", "Rooftop");
            JsonArray geocodePoints = new JsonArray();
            geocodePoints.add(geocodePoint);
            JsonObject resource = new JsonObject();
            resource.addProperty("name", ADDRESSES[i]);
            resource.add("point", point);
            resource.add("geocodePoints", geocodePoints);
            resource.addProperty("confidence", "High");
            resources.add(resource);
        }
        JsonObject resourceSet = new JsonObject();
        resourceSet.addProperty("estimatedTotal", found.size());
        resourceSet.add("resources", resources);
        JsonArray resourceSets = new JsonArray();
        resourceSets.add(resourceSet);
        JsonObject reply = new JsonObject();
        reply.addProperty("statusCode", 200);
        reply.addProperty("statusDescription", "OK");
        reply.add("resourceSets", resourceSets);
        return reply.toString();
    }

    private static String yandexReply(String query, List<Integer> found) {
        JsonArray members = new JsonArray();
        for (int i : found) {
            JsonObject metaData = new JsonObject();
            metaData.addProperty("kind", "house");
            metaData.addProperty("text", ADDRESSES[i]);
            JsonObject metaDataProperty = new JsonObject();
            metaDataProperty.add("GeocoderMetaData", metaData);
            JsonObject point = new JsonObject();
            point.addProperty("pos", POINTS[i][1] + " " + POINTS[i][0]);
            JsonObject geoObject = new JsonObject();
            geoObject.add("metaDataProperty", metaDataProperty);
            geoObject.addProperty("name", ADDRESSES[i].substring(0, ADDRESSES[i].indexOf(',')));
            geoObject.add("Point", point);
            JsonObject member = new JsonObject();
            member.add("GeoObject", geoObject);
            members.add(member);
        }
        JsonObject responseMetaData = new JsonObject();
        responseMetaData.addProperty("request", query);
        responseMetaData.addProperty("found", String.valueOf(found.size()));
        // Always "10", whatever the request asks for, whereas Yandex reports the result limit that
        // was requested.
        responseMetaData.addProperty("results", "10");
        JsonObject collectionMetaData = new JsonObject();
        collectionMetaData.add("GeocoderResponseMetaData", responseMetaData);
        JsonObject collection = new JsonObject();
        collection.add("metaDataProperty", collectionMetaData);
        collection.add("featureMember", members);
        JsonObject response = new JsonObject();
        response.add("GeoObjectCollection", collection);
        JsonObject reply = new JsonObject();
        reply.add("response", response);
        return reply.toString();
    }

    private static Map<String, String> parameters(String rawQuery) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
