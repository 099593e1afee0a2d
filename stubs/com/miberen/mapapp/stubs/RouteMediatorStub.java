// Local stand-in for the online route mediator the app's MediatorRouteRequester asks for routes
// (".../arm/fetchRoute?lonLats=lon,lat;lon,lat&profile=...&alternatives=N"), and for Photon's reverse geocoding
// ("/reverse?lon=..&lat=..") that names the start of a route; the real services can't be reached here. It does not
// rebuild a routing engine: a route runs straight through the given points, with its distance (great circle),
// its duration (at the profile's speed) and one instruction a leg.
package com.miberen.mapapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tiny HTTP server answering the route mediator's request with a route through the requested points in the
 * mediator's JSON form (success, routes with provider, distance in m, time in ms, the path as polyline with
 * altitude, instructions with point intervals). Routes longer than {@link #MAX_ROUTE_METERS} are answered with
 * {"success": false}, as the mediator answers when its providers find no route; a request it can't read gets 400.
 */
public final class RouteMediatorStub {
    /** The longest route it "finds". */
    public static final double MAX_ROUTE_METERS = 500_000;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> requests = new ArrayList<>();

    private RouteMediatorStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static RouteMediatorStub start(int port) {
        try {
            RouteMediatorStub stub = new RouteMediatorStub(port);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start route mediator stub on port " + port, e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The request URLs served so far. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString();
        synchronized (this) {
            requests.add(uri);
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body;
        int status = 200;
        try {
            if (ex.getRequestURI().getPath().endsWith("/reverse")) {
                body = reverse(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
            } else if (ex.getRequestURI().getPath().endsWith("/fetchRoute")) {
                body = route(q);
            } else {
                status = 404;
                body = "{}";
            }
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"success\":false}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String reverse(double lat, double lon) {
        String name = String.format(Locale.US, "Place %.4f %.4f", lat, lon);
        return "{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"properties\":{\"name\":\""
                + name + "\",\"city\":\"Test city\",\"country\":\"Mexico\"},\"geometry\":{\"type\":\"Point\","
                + "\"coordinates\":[" + lon + "," + lat + "]}}]}";
    }

    private static String route(Map<String, String> q) {
        List<double[]> pts = new ArrayList<>();
        for (String p : q.get("lonLats").split(";")) {
            String[] ll = p.split(",");
            double lon = Double.parseDouble(ll[0]);
            double lat = Double.parseDouble(ll[1]);
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new IllegalArgumentException(p);
            pts.add(new double[]{lat, lon});
        }
        if (pts.size() < 2) throw new IllegalArgumentException("at least 2 points");
        double speed = speedMs(q.getOrDefault("profile", "FootWalking"));
        int alternatives = Math.max(0, Integer.parseInt(q.getOrDefault("alternatives", "0")));

        StringBuilder routes = new StringBuilder();
        // the first route runs through the points; an alternative also passes a point beside each leg's middle
        for (int alt = 0; alt <= Math.min(alternatives, 1); alt++) {
            List<double[]> path = new ArrayList<>();
            List<Integer> legStarts = new ArrayList<>();
            for (int i = 0; i < pts.size(); i++) {
                if (i > 0 && alt > 0) {
                    double[] a = pts.get(i - 1), b = pts.get(i);
                    path.add(new double[]{(a[0] + b[0]) / 2 + (b[1] - a[1]) * 0.1, (a[1] + b[1]) / 2 - (b[0] - a[0]) * 0.1});
                }
                legStarts.add(path.size());
                path.add(pts.get(i));
            }
            double total = 0;
            StringBuilder instr = new StringBuilder();
            for (int leg = 0; leg + 1 < legStarts.size(); leg++) {
                int from = legStarts.get(leg), to = legStarts.get(leg + 1);
                double d = 0;
                for (int i = from; i < to; i++) d += meters(path.get(i), path.get(i + 1));
                total += d;
                String text = leg + 2 == legStarts.size() ? "Go to the destination" : "Go to via point " + (leg + 1);
                instr.append(String.format(Locale.US,
                        "{\"interval\":[%d,%d],\"type\":1,\"duration\":%d,\"text\":\"%s\",\"distance\":%.1f},",
                        from, to, (long) (d / speed * 1000), text, d));
            }
            int last = path.size() - 1;
            instr.append(String.format(Locale.US,
                    "{\"interval\":[%d,%d],\"type\":15,\"duration\":0,\"text\":\"Arrive at the destination\",\"distance\":0}",
                    last, last));
            if (total > MAX_ROUTE_METERS) return "{\"success\":false,\"routes\":[]}";
            if (alt > 0) routes.append(',');
            routes.append(String.format(Locale.US,
                    "{\"provider\":\"stub\",\"distance\":%.1f,\"time\":%d,\"pathEncoded\":\"%s\",\"instructions\":[%s],"
                            + "\"instructionsReference\":null,\"ascent\":0,\"descent\":0}",
                    total, (long) (total / speed * 1000), json(encode(path)), instr));
        }
        return "{\"success\":true,\"routes\":[" + routes + "]}";
    }

    private static double speedMs(String profile) {
        switch (profile) {
            case "FootHiking": return 4 / 3.6;
            case "CyclingRegular": return 15 / 3.6;
            case "CyclingMountain": return 12 / 3.6;
            case "DrivingCar": return 50 / 3.6;
            default: return 5 / 3.6;
        }
    }

    private static double meters(double[] a, double[] b) {
        double r = 6371000, la1 = Math.toRadians(a[0]), la2 = Math.toRadians(b[0]);
        double dLa = la2 - la1, dLo = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(la1) * Math.cos(la2) * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    /** Google's polyline form with a third value, the altitude in cm (here 0), as the mediator sends it. */
    private static String encode(List<double[]> path) {
        StringBuilder sb = new StringBuilder();
        long pLat = 0, pLon = 0;
        for (double[] p : path) {
            long lat = Math.round(p[0] * 1e5), lon = Math.round(p[1] * 1e5);
            value(sb, lat - pLat);
            value(sb, lon - pLon);
            value(sb, 0);
            pLat = lat;
            pLon = lon;
        }
        return sb.toString();
    }

    private static void value(StringBuilder sb, long v) {
        long x = v << 1;
        if (v < 0) x = ~x;
        while (x >= 0x20) {
            sb.append((char) ((0x20 | (x & 0x1f)) + 63));
            x >>= 5;
        }
        sb.append((char) (x + 63));
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
