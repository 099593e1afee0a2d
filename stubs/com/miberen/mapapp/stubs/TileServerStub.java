// Local stand-in for the outside tile servers the app's map layers fetch tiles from, and for the layer query
// of the app's own web API ("?ld=<layer id>", which tells a layer where its tiles come from), and for the page of
// Mapsforge map files the app downloads (the layer query "mf_idx" points at it; each file a tiny valid Mapsforge map
// of one area, without map data); the real ones can't be reached here. The layer query answers each requested layer with a tile source on this server.
// It also plays a WMS server under /wms (GetCapabilities, GetMap, GetLegendGraphic for its own layers) and the
// web API's index of WMS servers (/indices/index_active_only.json), which lists that one.
package com.miberen.mapapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tiny HTTP server answering a tile request with a generated 256x256 PNG tile that shows which tile was asked for,
 * and a layer query "?ld=ID" with the layer's tile source ("tsUrl" BASE/ID/) in the web API's JSON form. A tile is
 * asked for as .../{z}/{x}/{y}[.png|.jpg] (OSM form), .../{quadkey} (Bing form), ...x={x}&y={y}&z={z} (Google form)
 * or as a WMS GetMap with a BBOX in EPSG:900913 (answered with the tile that box covers).
 * Under /wms it answers GetCapabilities with a WMS 1.1.1 document listing {@link #WMS_LAYERS} (GetMap there draws the
 * same tiles for any of them), and GetLegendGraphic with a small PNG naming the layer. Other paths answer no
 * capabilities (404).
 */
public final class TileServerStub {
    private static final Pattern TILE = Pattern.compile(".*/(\\d+)/(\\d+)/(\\d+)(?:\\.png|\\.jpg)?$");
    private static final Pattern QUADKEY = Pattern.compile(".*/([0-3]+)$");
    private static final Pattern XYZ = Pattern.compile(".*[/?&]x=(\\d+)&y=(\\d+)&z=(\\d+).*");
    private static final Pattern BBOX = Pattern.compile(".*REQUEST=GetMap.*BBOX=([-\\d.]+),([-\\d.]+),([-\\d.]+),([-\\d.]+).*");
    private static final double WORLD = 2 * 20037508.342789244;
    private static final int SIZE = 256;
    /** The WMS layers: name, title, abstract, west, south, east, north (EPSG:4326). */
    static final String[][] WMS_LAYERS = {
            {"grid", "Tile grid", "The tile grid with each tile's z/x/y", "-180", "-85", "180", "85"},
            {"mexico", "Mexico grid", "The tile grid over Mexico", "-118.4", "14.5", "-86.7", "32.7"},
    };

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> tiles = new ArrayList<>();
    private final List<String> paths = new ArrayList<>();

    private TileServerStub(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static TileServerStub start(int port) {
        try {
            TileServerStub stub = new TileServerStub(port);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start tile server stub on port " + port, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public int requestCount() { synchronized (tiles) { return tiles.size(); } }

    public List<String> requestedTiles() { synchronized (tiles) { return new ArrayList<>(tiles); } }

    /** The path (and query) of every request, answered or not. */
    public List<String> requestedPaths() { synchronized (tiles) { return new ArrayList<>(paths); } }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String query = ex.getRequestURI().getQuery();
            synchronized (tiles) { paths.add(ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query)); }
            if (query != null && query.startsWith("ld=")) {
                answerLayerQuery(ex, query.substring(3).split("&")[0]);
                return;
            }
            String path = ex.getRequestURI().getPath();
            if (path.endsWith(".map") || path.endsWith("/mf_idx/")) {
                answerMapDownload(ex, path);
                return;
            }
            String request = query == null ? "" : query.toLowerCase(java.util.Locale.ROOT);
            if (path.endsWith("/indices/index_active_only.json")) {
                answer(ex, "application/json", wmsIndex());
                return;
            }
            if (request.contains("request=getcapabilities") || request.contains("request=getlegendgraphic")) {
                if (!path.startsWith("/wms")) {
                    ex.sendResponseHeaders(404, -1);
                    return;
                }
                if (request.contains("request=getcapabilities")) answer(ex, "application/vnd.ogc.wms_xml", capabilities(path));
                else answer(ex, "image/png", render(param(query, "LAYER")));
                return;
            }
            String zxy = tileOf(ex.getRequestURI().getPath(), ex.getRequestURI().getRawPath()
                    + (ex.getRequestURI().getRawQuery() == null ? "" : "?" + ex.getRequestURI().getRawQuery()));
            if (!"GET".equals(ex.getRequestMethod()) || zxy == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            byte[] png = render(zxy);
            synchronized (tiles) { tiles.add(zxy); }
            ex.getResponseHeaders().set("Content-Type", "image/png");
            ex.sendResponseHeaders(200, png.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(png); }
        }
    }

    /** The "z/x/y" of the tile a request asks for, in any of the forms above; null if it asks for none. */
    static String tileOf(String path, String uri) {
        Matcher m = TILE.matcher(path);
        if (m.matches()) return m.group(1) + "/" + m.group(2) + "/" + m.group(3);
        m = XYZ.matcher(uri);
        if (m.matches()) return m.group(3) + "/" + m.group(1) + "/" + m.group(2);
        m = BBOX.matcher(uri);
        if (m.matches()) {
            // the tile whose box this is: its width gives the zoom, its west and north edges x and y
            double west = Double.parseDouble(m.group(1)), north = Double.parseDouble(m.group(4));
            double east = Double.parseDouble(m.group(3));
            int z = (int) Math.round(Math.log(WORLD / (east - west)) / Math.log(2));
            double size = WORLD / (1L << z);
            return z + "/" + Math.round((west + WORLD / 2) / size) + "/" + Math.round((WORLD / 2 - north) / size);
        }
        m = QUADKEY.matcher(path);
        if (m.matches()) {
            String key = m.group(1);
            long x = 0, y = 0;
            for (char c : key.toCharArray()) {
                int digit = c - '0';
                x = (x << 1) | (digit & 1);
                y = (y << 1) | (digit >> 1);
            }
            return key.length() + "/" + x + "/" + y;
        }
        return null;
    }

    private void answerLayerQuery(HttpExchange ex, String layerId) throws IOException {
        String json = "{\"ld\":[\"" + layerId + "\"],\"result\":[{\"tsUrl\":\"" + baseUrl() + "/" + layerId
                + "/\",\"params\":{\"type\":\"ts\",\"subtype\":\"osm\"}}]}";
        byte[] body = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** The area every offered map file covers (Mexico City): min lat, min lon, max lat, max lon. */
    public static final double[] MAP_FILE_BOUNDS = {19.30, -99.25, 19.50, -99.05};

    /**
     * The offered map file NAME.map: a valid Mapsforge binary map (version 3, "Mercator") of [MAP_FILE_BOUNDS] with
     * one zoom interval (base zoom 10, zooms 0-21) whose tiles hold no data; the file's comment holds its name.
     */
    public static byte[] mapFile(String name) {
        double minLat = MAP_FILE_BOUNDS[0], minLon = MAP_FILE_BOUNDS[1], maxLat = MAP_FILE_BOUNDS[2], maxLon = MAP_FILE_BOUNDS[3];
        int baseZoom = 10;
        long blocks = (tileX(maxLon, baseZoom) - tileX(minLon, baseZoom) + 1) * (tileY(minLat, baseZoom) - tileY(maxLat, baseZoom) + 1);
        java.io.ByteArrayOutputStream head = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream h = new java.io.DataOutputStream(head);
        try {
            byte[] comment = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            int headerRest = 4 + 8 + 8 + 16 + 2 + 9 + 1 + (1 + comment.length) + 2 + 2 + 1 + 19;
            long subFileStart = 24 + headerRest;
            long subFileSize = 5 * blocks;
            h.write("mapsforge binary OSM".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            h.writeInt(headerRest);
            h.writeInt(3);                                  // file version
            h.writeLong(subFileStart + subFileSize);        // file size
            h.writeLong(1_700_000_000_000L);                // date of creation
            for (double d : new double[] {minLat, minLon, maxLat, maxLon}) h.writeInt((int) Math.round(d * 1e6));
            h.writeShort(256);                              // tile size
            h.writeByte(8);
            h.write("Mercator".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            h.writeByte(0x08);                              // flags: a comment follows
            h.writeByte(comment.length);
            h.write(comment);
            h.writeShort(0);                                // POI tags
            h.writeShort(0);                                // way tags
            h.writeByte(1);                                 // zoom intervals
            h.writeByte(baseZoom);
            h.writeByte(0);
            h.writeByte(21);
            h.writeLong(subFileStart);
            h.writeLong(subFileSize);
            // the tile index: every block starts at the end of the index, so every block is empty
            for (long i = 0; i < blocks; i++) {
                h.writeByte(0);
                h.writeInt((int) subFileSize);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return head.toByteArray();
    }

    private static long tileX(double lon, int zoom) {
        return (long) Math.floor((lon + 180) / 360 * (1L << zoom));
    }

    private static long tileY(double lat, int zoom) {
        double s = Math.sin(Math.toRadians(lat));
        return (long) Math.floor((0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * (1L << zoom));
    }

    /** The download page of Mapsforge maps (".../mf_idx/", a link per map) and the map files it links to. */
    private void answerMapDownload(HttpExchange ex, String path) throws IOException {
        byte[] body;
        if (path.endsWith(".map")) {
            body = mapFile(path.substring(path.lastIndexOf('/') + 1));
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            body = ("<html><body><a href=\"" + baseUrl() + path + "mexico.map\">mexico.map</a></body></html>")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html");
        }
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** A WMS 1.1.1 capabilities document of this server's layers, GetMap on the given path. */
    private byte[] capabilities(String path) {
        String href = baseUrl() + path + "?";
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<WMT_MS_Capabilities version=\"1.1.1\" xmlns:xlink=\"http://www.w3.org/1999/xlink\">")
                .append("<Service><Name>OGC:WMS</Name><Title>Local tile grid WMS</Title>")
                .append("<Abstract>Test WMS of the local tile server</Abstract>")
                .append("<OnlineResource xlink:href=\"").append(href).append("\"/>")
                .append("<ContactInformation><ContactElectronicMailAddress>wms@localhost</ContactElectronicMailAddress></ContactInformation>")
                .append("<Fees>none</Fees><AccessConstraints>none</AccessConstraints></Service>")
                .append("<Capability><Request><GetCapabilities><Format>application/vnd.ogc.wms_xml</Format></GetCapabilities>")
                .append("<GetMap><Format>image/png</Format><Format>image/jpeg</Format><DCPType><HTTP><Get>")
                .append("<OnlineResource xlink:href=\"").append(href).append("\"/></Get></HTTP></DCPType></GetMap>")
                .append("</Request><Layer><Title>Local tile grid WMS</Title><SRS>EPSG:3857</SRS><SRS>EPSG:900913</SRS>")
                .append("<LatLonBoundingBox minx=\"-180\" miny=\"-85\" maxx=\"180\" maxy=\"85\"/>");
        for (String[] l : WMS_LAYERS) {
            sb.append("<Layer queryable=\"0\"><Name>").append(l[0]).append("</Name><Title>").append(l[1])
                    .append("</Title><Abstract>").append(l[2]).append("</Abstract>")
                    .append("<LatLonBoundingBox minx=\"").append(l[3]).append("\" miny=\"").append(l[4])
                    .append("\" maxx=\"").append(l[5]).append("\" maxy=\"").append(l[6]).append("\"/>")
                    .append("<Style><Name>default</Name><Title>Default</Title><LegendURL width=\"256\" height=\"256\">")
                    .append("<Format>image/png</Format><OnlineResource xlink:href=\"").append(href)
                    .append("SERVICE=WMS&amp;REQUEST=GetLegendGraphic&amp;FORMAT=image/png&amp;LAYER=").append(l[0])
                    .append("\"/></LegendURL></Style></Layer>");
        }
        sb.append("</Layer></Capability></WMT_MS_Capabilities>");
        return sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /** The web API's index of WMS servers: this server's /wms. */
    private byte[] wmsIndex() {
        String json = "{\"wmsindex\":[{\"server\":{\"gcurl\":\"" + baseUrl() + "/wms?SERVICE=WMS&REQUEST=GetCapabilities\","
                + "\"region\":\"MX\",\"area\":\"Local\",\"title\":\"Local tile grid WMS\","
                + "\"abstract\":\"Test WMS of the local tile server\",\"crs\":\"EPSG:3857\","
                + "\"bbox\":\"32.7;-86.7;14.5;-118.4\",\"formats\":\"image/png, image/jpeg\"}}]}";
        return json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String param(String query, String name) {
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equalsIgnoreCase(name)) return kv.substring(eq + 1);
        }
        return "";
    }

    private static void answer(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static byte[] render(String label) throws IOException {
        BufferedImage img = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(new Color(0xF2EFE9));
        g.fillRect(0, 0, SIZE, SIZE);
        g.setColor(new Color(0xCCCCCC));
        for (int i = 32; i < SIZE; i += 32) { g.drawLine(i, 0, i, SIZE); g.drawLine(0, i, SIZE, i); }
        g.setColor(new Color(0x666666));
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, SIZE - 2, SIZE - 2);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(label, (SIZE - fm.stringWidth(label)) / 2, (SIZE - fm.getHeight()) / 2 + fm.getAscent());
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws InterruptedException {
        TileServerStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(stub.baseUrl());
        Thread.currentThread().join();
    }
}
