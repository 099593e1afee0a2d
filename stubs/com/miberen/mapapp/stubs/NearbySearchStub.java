// Local stand-in for the app's nearby-POI service (`/ops/searchNearby`, which OsmNearbySearch asks: an
// Overpass-like search of OpenStreetMap objects around a point); the real one can't be reached here. It answers
// the query (lat, lon, xt = radius in metres, t = term, limit, autoExpand = times the radius may double when nothing
// is found) from a small list of tagged OSM objects in Mexico: the objects whose tag values or name contain the term,
// within the radius, nearest first, in the service's JSON form ({success, results: [{name, centerLat, centerLon,
// website, phone, openingHours, rawTags}]}). The system property "mapapp.nearby.base" points the app at it.
package com.miberen.mapapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Tiny HTTP server answering nearby searches from {@link #POIS}. */
public final class NearbySearchStub {

    /** name, tag key, tag value, latitude, longitude, phone, opening hours, website */
    private static final String[][] POIS = {
            {"Café de Tacuba", "amenity", "restaurant", "19.43580", "-99.13780", "+52 55 5521 2048", "Mo-Su 08:00-23:30", "https://cafedetacuba.com.mx"},
            {"El Cardenal", "amenity", "restaurant", "19.43490", "-99.13660", "+52 55 5521 8815", "Mo-Su 08:00-18:30", ""},
            {"Café La Habana", "amenity", "cafe", "19.43160", "-99.15270", "", "Mo-Sa 07:00-23:00", ""},
            {"Farmacia del Ahorro Centro", "amenity", "pharmacy", "19.43300", "-99.13900", "", "24/7", ""},
            {"Museo Nacional de Arte", "tourism", "museum", "19.43590", "-99.13940", "", "Tu-Su 10:00-18:00", "https://munal.mx"},
            {"Gasolinera Reforma", "amenity", "fuel", "19.42800", "-99.16300", "", "24/7", ""},
            {"Hotel Gillow", "tourism", "hotel", "19.43410", "-99.13640", "", "", ""},
            {"La Chata", "amenity", "restaurant", "20.67580", "-103.34540", "+52 33 3613 0588", "Mo-Su 07:30-24:00", ""},
            {"Mercado San Juan de Dios", "amenity", "marketplace", "20.67510", "-103.33890", "", "Mo-Su 09:00-19:00", ""},
    };

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private volatile boolean failing;

    private NearbySearchStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static NearbySearchStub start(int port) {
        try {
            NearbySearchStub stub = new NearbySearchStub(port);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start nearby search stub on port " + port, e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** When set, every query is answered {"success":false} (the service reports an error). */
    public void setFailing(boolean failing) { this.failing = failing; }

    /** The queries asked for so far (path and query string). */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            synchronized (requests) { requests.add(path + "?" + ex.getRequestURI().getRawQuery()); }
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String body;
            int status = 200;
            if (!path.equals("/ops/searchNearby") || !q.containsKey("lat") || !q.containsKey("lon")) {
                body = "{\"success\":false}";
                status = 404;
            } else if (failing) {
                body = "{\"success\":false}";
            } else {
                body = answer(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), q.getOrDefault("t", ""),
                        Integer.parseInt(q.getOrDefault("xt", "5000")), Integer.parseInt(q.getOrDefault("limit", "25")),
                        Integer.parseInt(q.getOrDefault("autoExpand", "0")));
            }
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        }
    }

    private static String answer(double lat, double lon, String term, int radius, int limit, int autoExpand) {
        String f = fold(term);
        List<String[]> hits = new ArrayList<>();
        double r = radius;
        for (int round = 0; round <= autoExpand && hits.isEmpty() && !f.isEmpty(); round++, r *= 2) {
            for (String[] p : POIS) {
                boolean match = fold(p[2]).contains(f) || fold(p[0]).contains(f);
                if (match && distance(lat, lon, p) <= r) hits.add(p);
            }
        }
        hits.sort(Comparator.comparingDouble(p -> distance(lat, lon, p)));
        StringBuilder sb = new StringBuilder("{\"success\":true,\"results\":[");
        for (int i = 0; i < hits.size() && i < limit; i++) {
            String[] p = hits.get(i);
            String tags = "{\"" + p[1] + "\":" + str(p[2]) + ",\"name\":" + str(p[0]) + "}";
            sb.append(i > 0 ? "," : "").append("{\"name\":").append(str(p[0])).append(",\"centerLat\":").append(p[3])
                    .append(",\"centerLon\":").append(p[4]).append(",\"rawTags\":").append(str(tags));
            if (!p[5].isEmpty()) sb.append(",\"phone\":").append(str(p[5]));
            if (!p[6].isEmpty()) sb.append(",\"openingHours\":").append(str(p[6]));
            if (!p[7].isEmpty()) sb.append(",\"website\":").append(str(p[7]));
            sb.append("}");
        }
        return sb.append("]}").toString();
    }

    private static double distance(double lat, double lon, String[] p) {
        double la = Math.toRadians(Double.parseDouble(p[3])), lo = Math.toRadians(Double.parseDouble(p[4]));
        double dLa = la - Math.toRadians(lat), dLo = lo - Math.toRadians(lon);
        double a = Math.pow(Math.sin(dLa / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(la) * Math.pow(Math.sin(dLo / 2), 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String fold(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static String str(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
}
