// Local stand-in for the maker's online shape conversion server ("https://maps.atlogis.com/shapes/convertShapes"),
// which the multiple-shape import (app/wizard/ShapeImportViewModel2) sends a picked zip or KML file to and which
// answers with a zip of GeoJSON files, one a shape layer. The real server can't be reached here; the system property
// "mapapp.shapes.base" points the app at this one. It converts what it is sent: KML (each folder a layer, else the
// whole document; Point, LineString, Polygon placemarks), and zips holding .geojson/.json, .kml or ESRI shapefiles
// (.shp: points, polylines, polygons, coordinates taken as WGS84 longitude/latitude).
package com.miberen.mapapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Tiny HTTP server taking a multipart POST with the part "file" and answering with a zip: one
 * {@code <layer>.geojson} FeatureCollection a layer and a {@code meta.json} with the {@code folderName}. A zip with
 * nothing to convert gives an empty zip; a file that is neither zip nor KML gives 400.
 */
public final class ShapeConvertStub {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> received = new ArrayList<>();

    private ShapeConvertStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static ShapeConvertStub start(int port) {
        try {
            ShapeConvertStub stub = new ShapeConvertStub(port);
            stub.server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start shape conversion stub on port " + port, e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The names of the files received so far. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] out;
        int status = 200;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            String boundary = type.substring(type.indexOf("boundary=") + 9);
            String[] fileName = new String[1];
            byte[] data = filePart(body, boundary, fileName);
            synchronized (this) {
                received.add(fileName[0]);
            }
            Map<String, String> layers = new LinkedHashMap<>();
            String folder = stripExt(fileName[0]);
            if (fileName[0].toLowerCase().endsWith(".kml")) {
                kml(data, folder, layers);
            } else if (data.length >= 4 && data[0] == 'P' && data[1] == 'K') {
                zip(data, layers);
            } else {
                throw new IllegalArgumentException("neither zip nor KML");
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ZipOutputStream zos = new ZipOutputStream(bos)) {
                if (!layers.isEmpty()) {
                    zos.putNextEntry(new ZipEntry("meta.json"));
                    zos.write(("{\"folderName\":" + quote(folder) + "}").getBytes(StandardCharsets.UTF_8));
                    zos.closeEntry();
                }
                for (Map.Entry<String, String> e : layers.entrySet()) {
                    zos.putNextEntry(new ZipEntry(e.getKey() + ".geojson"));
                    zos.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                    zos.closeEntry();
                }
            }
            out = bos.toByteArray();
            ex.getResponseHeaders().add("Content-Type", "application/zip");
        } catch (Exception e) {
            status = 400;
            out = ("Bad Request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The bytes of the multipart part "file"; its file name goes to name[0]. */
    private static byte[] filePart(byte[] body, String boundary, String[] name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"file\"");
        int fn = text.indexOf("filename=\"", part);
        name[0] = fn < 0 ? "upload" : text.substring(fn + 10, text.indexOf('"', fn + 10));
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf("\r\n--" + boundary, start);
        byte[] data = new byte[end - start];
        System.arraycopy(body, start, data, 0, data.length);
        return data;
    }

    private static void zip(byte[] data, Map<String, String> layers) throws Exception {
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                if (e.isDirectory()) continue;
                String n = e.getName().substring(e.getName().lastIndexOf('/') + 1);
                String lower = n.toLowerCase();
                byte[] bytes = zis.readAllBytes();
                if (lower.endsWith(".geojson") || lower.endsWith(".json")) {
                    layers.put(stripExt(n), new String(bytes, StandardCharsets.UTF_8));
                } else if (lower.endsWith(".kml")) {
                    kml(bytes, stripExt(n), layers);
                } else if (lower.endsWith(".shp")) {
                    layers.put(stripExt(n), shp(bytes));
                }
            }
        }
    }

    /** The shapes of an ESRI shapefile as a FeatureCollection. */
    private static String shp(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        List<String> features = new ArrayList<>();
        int pos = 100;
        while (pos + 12 <= bytes.length) {
            b.order(ByteOrder.BIG_ENDIAN);
            int len = b.getInt(pos + 4) * 2;
            b.order(ByteOrder.LITTLE_ENDIAN);
            int type = b.getInt(pos + 8);
            int c = pos + 12;
            if (type == 1) {
                features.add(feature("Point", "[" + b.getDouble(c) + "," + b.getDouble(c + 8) + "]", null));
            } else if (type == 3 || type == 5) {
                int parts = b.getInt(c + 32), points = b.getInt(c + 36);
                int pts = c + 40 + parts * 4;
                List<String> rings = new ArrayList<>();
                for (int p = 0; p < parts; p++) {
                    int from = b.getInt(c + 40 + p * 4);
                    int to = p + 1 < parts ? b.getInt(c + 44 + p * 4) : points;
                    StringBuilder sb = new StringBuilder("[");
                    for (int i = from; i < to; i++) {
                        if (i > from) sb.append(',');
                        sb.append('[').append(b.getDouble(pts + i * 16)).append(',').append(b.getDouble(pts + i * 16 + 8)).append(']');
                    }
                    rings.add(sb.append(']').toString());
                }
                if (type == 3) {
                    for (String r : rings) features.add(feature("LineString", r, null));
                } else {
                    features.add(feature("Polygon", "[" + String.join(",", rings) + "]", null));
                }
            }
            pos += 8 + len;
        }
        return collection(features);
    }

    /** The placemarks of a KML document: a layer a folder holding placemarks, else one layer [name]. */
    private static void kml(byte[] bytes, String name, Map<String, String> layers) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(false);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        NodeList folders = doc.getElementsByTagName("Folder");
        boolean any = false;
        for (int i = 0; i < folders.getLength(); i++) {
            Element folder = (Element) folders.item(i);
            List<String> features = placemarks(folder);
            if (!features.isEmpty()) {
                String fname = text(folder, "name");
                layers.put(fname == null || fname.isEmpty() ? name + "_" + (i + 1) : fname, collection(features));
                any = true;
            }
        }
        if (!any) {
            List<String> features = placemarks(doc.getDocumentElement());
            if (!features.isEmpty()) layers.put(name, collection(features));
        }
    }

    private static List<String> placemarks(Element parent) {
        List<String> features = new ArrayList<>();
        NodeList pms = parent.getElementsByTagName("Placemark");
        for (int i = 0; i < pms.getLength(); i++) {
            Element pm = (Element) pms.item(i);
            // a placemark of a nested folder belongs to that folder
            Node up = pm.getParentNode();
            if (parent.getTagName().equals("Folder") && up != parent) continue;
            String pname = text(pm, "name");
            String[] kinds = {"Point", "LineString", "Polygon"};
            for (String kind : kinds) {
                NodeList geoms = pm.getElementsByTagName(kind);
                for (int g = 0; g < geoms.getLength(); g++) {
                    Element geom = (Element) geoms.item(g);
                    NodeList coords = geom.getElementsByTagName("coordinates");
                    if (coords.getLength() == 0) continue;
                    String ring = coordinates(coords.item(0).getTextContent());
                    String c = kind.equals("Point") ? ring.substring(1, ring.length() - 1) : kind.equals("Polygon") ? "[" + ring + "]" : ring;
                    features.add(feature(kind, c, pname));
                }
            }
        }
        return features;
    }

    private static String coordinates(String text) {
        StringBuilder sb = new StringBuilder("[");
        for (String t : text.trim().split("\\s+")) {
            if (t.isEmpty()) continue;
            String[] v = t.split(",");
            if (sb.length() > 1) sb.append(',');
            sb.append('[').append(Double.parseDouble(v[0])).append(',').append(Double.parseDouble(v[1])).append(']');
        }
        return sb.append(']').toString();
    }

    private static String text(Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) return n.getTextContent().trim();
        }
        return null;
    }

    private static String feature(String type, String coordinates, String name) {
        return "{\"type\":\"Feature\",\"properties\":{" + (name != null ? "\"name\":" + quote(name) : "")
            + "},\"geometry\":{\"type\":\"" + type + "\",\"coordinates\":" + coordinates + "}}";
    }

    private static String collection(List<String> features) {
        return "{\"type\":\"FeatureCollection\",\"features\":[" + String.join(",", features) + "]}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String stripExt(String n) {
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    public static void main(String[] args) throws InterruptedException {
        ShapeConvertStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("shape conversion stub on " + stub.baseUrl());
        Thread.currentThread().join();
    }
}
