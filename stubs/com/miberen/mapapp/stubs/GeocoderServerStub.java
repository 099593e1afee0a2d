// Local stand-in for the online geocoders the search asks (GeoNames searchJSON, Photon /api and /reverse,
// Nominatim /search and /reverse); the real ones can't be reached here. It answers each service's query form from a
// small gazetteer of Mexican places: by name (case and accents ignored, names containing the query), and reverse
// queries with the nearest place. The system property "mapapp.geocoder.base" points the app at it.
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Tiny HTTP server answering GeoNames, Photon and Nominatim queries from {@link #PLACES}. */
public final class GeocoderServerStub {

    /** name, kind, state, latitude, longitude */
    private static final String[][] PLACES = {
            {"Palacio de Bellas Artes", "museum", "Ciudad de México", "19.43520", "-99.14120"},
            {"Zócalo", "square", "Ciudad de México", "19.43260", "-99.13320"},
            {"Teotihuacán", "archaeological_site", "Estado de México", "19.69250", "-98.84380"},
            {"Nevado de Toluca", "volcano", "Estado de México", "19.10860", "-99.75810"},
            {"Pico de Orizaba", "volcano", "Veracruz", "19.03020", "-97.26860"},
            {"Chichén Itzá", "archaeological_site", "Yucatán", "20.68430", "-88.56780"},
            {"Cañón del Sumidero", "canyon", "Chiapas", "16.84330", "-93.08250"},
            {"Monte Albán", "archaeological_site", "Oaxaca", "17.04380", "-96.76770"},
            {"Barrancas del Cobre", "canyon", "Chihuahua", "27.51670", "-107.80000"},
            {"Guadalajara", "city", "Jalisco", "20.65970", "-103.34960"},
            {"Puebla", "city", "Puebla", "19.04140", "-98.20630"},
    };

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private volatile boolean failing;

    private GeocoderServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static GeocoderServerStub start(int port) {
        try {
            GeocoderServerStub stub = new GeocoderServerStub(port);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start geocoder stub on port " + port, e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** When set, every query is answered with HTTP 500 (a service that is down). */
    public void setFailing(boolean failing) { this.failing = failing; }

    /** The paths asked for so far ("/searchJSON", "/api/", "/search", ...). */
    public List<String> requests() { synchronized (requests) { return new ArrayList<>(requests); } }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            synchronized (requests) { requests.add(path); }
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String body;
            if (failing) {
                body = null;
            } else if (path.equals("/searchJSON")) {
                body = geoNames(find(q.get("q")));
            } else if (path.startsWith("/api")) {
                body = photon(find(q.get("q")));
            } else if (path.equals("/search")) {
                body = nominatim(find(q.get("q")));
            } else if (path.startsWith("/reverse") && q.containsKey("lat")) {
                List<String[]> near = nearest(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
                // Reverse queries always return the single nearest place in the gazetteer, however
                // far away it is, chosen by squared difference in degrees; a format parameter
                // alone selects the Nominatim form over Photon's.
                body = q.containsKey("format") ? nominatimPlace(near.get(0)) : photon(near);
            } else {
                body = null;
            }
            byte[] out = (body != null ? body : "{\"error\":\"unavailable\"}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(body != null ? 200 : (failing ? 500 : 404), out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        }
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

    private static List<String[]> find(String query) {
        List<String[]> hits = new ArrayList<>();
        if (query == null || query.isBlank()) return hits;
        String f = fold(query);
        // Unlike the real services, which rank their answers and tolerate misspellings, a hit here
        // needs the query, with accents and case removed by fold, to appear inside a gazetteer
        // name; hits come in table order, with no limit. "teot" matches Teotihuacán, while a blank
        // or missing query gives no hits and an empty result.
        for (String[] p : PLACES) if (fold(p[0]).contains(f)) hits.add(p);
        return hits;
    }

    private static List<String[]> nearest(double lat, double lon) {
        String[] best = PLACES[0];
        double bestD = Double.MAX_VALUE;
        for (String[] p : PLACES) {
            double d = Math.pow(Double.parseDouble(p[3]) - lat, 2) + Math.pow(Double.parseDouble(p[4]) - lon, 2);
            if (d < bestD) { bestD = d; best = p; }
        }
        return java.util.Collections.singletonList(best);
    }

    private static String str(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    private static String geoNames(List<String[]> hits) {
        StringBuilder sb = new StringBuilder("{\"totalResultsCount\":" + hits.size() + ",\"geonames\":[");
        for (int i = 0; i < hits.size(); i++) {
            String[] p = hits.get(i);
            sb.append(i > 0 ? "," : "").append("{\"name\":").append(str(p[0])).append(",\"lat\":").append(str(p[3]))
                    .append(",\"lng\":").append(str(p[4])).append(",\"adminName1\":").append(str(p[2]))
                    .append(",\"countryName\":\"Mexico\",\"countryCode\":\"MX\",\"fcodeName\":").append(str(p[1])).append("}");
        }
        return sb.append("]}").toString();
    }

    private static String photon(List<String[]> hits) {
        StringBuilder sb = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        for (int i = 0; i < hits.size(); i++) {
            String[] p = hits.get(i);
            sb.append(i > 0 ? "," : "").append("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[")
                    .append(p[4]).append(",").append(p[3]).append("]},\"properties\":{\"name\":").append(str(p[0]))
                    .append(",\"osm_value\":").append(str(p[1])).append(",\"state\":").append(str(p[2]))
                    .append(",\"country\":\"México\"}}");
        }
        return sb.append("]}").toString();
    }

    private static String nominatimPlace(String[] p) {
        return "{\"lat\":" + str(p[3]) + ",\"lon\":" + str(p[4]) + ",\"name\":" + str(p[0]) + ",\"type\":" + str(p[1])
                + ",\"display_name\":" + str(p[0] + ", " + p[2] + ", México") + "}";
    }

    private static String nominatim(List<String[]> hits) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < hits.size(); i++) sb.append(i > 0 ? "," : "").append(nominatimPlace(hits.get(i)));
        return sb.append("]").toString();
    }
}
