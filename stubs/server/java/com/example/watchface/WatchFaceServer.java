// Stand-in for the watch-face server the app names (watchface-qr.example), which can't be had
// here: HTTPS on 127.0.0.1:443 with the self-signed key of stubs/server/watchface-qr.p12, the
// faces of stubs/server/catalogue.tsv, and reports appended to target/reports.tsv. Runs map the
// host name to this machine with -Djdk.net.hosts.file and trust the key with
// -Djavax.net.ssl.trustStore (see pom.xml), and this class reads the key from that same file.
package com.example.watchface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers four HTTPS paths from one shared server field: a filtered, sorted JSON list of faces, a
 * face's file by id or model/id, a PNG QR code whose text is that file's URL under BASE, and
 * posted reports, which get 400 unless the method is POST and the text is not blank. Each list,
 * file and QR request reads the catalogue again and skips lines starting with #, so edits to it
 * show without a restart. start() must run before any request and does nothing while the server
 * runs; stop() closes the server so that start() can open it again.
 */
public final class WatchFaceServer {
    public static final String BASE = "https://watchface-qr.example/";
    public static final Path REPORTS = Paths.get("target/reports.tsv");
    private static final String[] COLUMNS = {"id", "model", "category", "added", "size", "name", "author", "tags", "postkey", "desc"};
    private static HttpsServer server;

    private WatchFaceServer() {
    }

    /** Starts the server unless it runs already. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/list", exchange -> answer(exchange, 200, list(query(exchange.getRequestURI().getRawQuery()))));
        server.createContext("/api/file/", exchange -> {
            Map<String, String> face = face(exchange.getRequestURI().getPath().substring("/api/file/".length()));
            answer(exchange, face == null ? 404 : 200, face == null ? new byte[0] : file(face));
        });
        server.createContext("/bipqr/", exchange -> {
            Map<String, String> face = face(exchange.getRequestURI().getPath().replaceAll(".*/|\\.png$", ""));
            answer(exchange, face == null ? 404 : 200, face == null ? new byte[0] : qrCode(BASE + "api/file/" + face.get("model") + "/" + face.get("id")));
        });
        server.createContext("/api/report", exchange -> {
            Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String text = form.getOrDefault("text", "").replaceAll("\\s+", " ").trim();
            if (!exchange.getRequestMethod().equals("POST") || text.isEmpty()) {
                answer(exchange, 400, new byte[0]);
                return;
            }
            Files.write(REPORTS, (form.get("fileid") + "\t" + form.get("postkey") + "\t" + text + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer(exchange, 200, new byte[0]);
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static List<Map<String, String>> catalogue() throws IOException {
        List<Map<String, String>> faces = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/server/catalogue.tsv"))) {
            if (line.startsWith("#")) continue;
            String[] cells = line.split("\t");
            Map<String, String> face = new HashMap<>();
            for (int i = 0; i < COLUMNS.length; i++) face.put(COLUMNS[i], cells[i]);
            faces.add(face);
        }
        return faces;
    }

    /** The face of "ID" or "MODEL/ID", or null. */
    private static Map<String, String> face(String path) throws IOException {
        return catalogue().stream().filter(face -> path.equals(face.get("id")) || path.equals(face.get("model") + "/" + face.get("id")))
                .findFirst().orElse(null);
    }

    /** model, sort (recent: newest first; random: shuffled), q (in name or tags), cat. */
    private static byte[] list(Map<String, String> query) throws IOException {
        String text = query.getOrDefault("q", "").toLowerCase();
        List<Map<String, String>> faces = catalogue().stream()
                .filter(face -> face.get("model").equals(query.get("model")))
                .filter(face -> !query.containsKey("cat") || face.get("category").equals(query.get("cat")))
                .filter(face -> (face.get("name") + "\n" + face.get("tags")).toLowerCase().contains(text))
                .sorted(Comparator.comparing((Map<String, String> face) -> face.get("added")).reversed())
                .collect(Collectors.toList());
        if ("random".equals(query.get("sort"))) Collections.shuffle(faces);
        return faces.stream().map(face -> String.format("{\"id\":%s,\"name\":\"%s\",\"author\":\"%s\",\"desc\":\"%s\",\"tags\":\"%s\",\"postkey\":\"%s\"}",
                        face.get("id"), face.get("name"), face.get("author"), face.get("desc"), face.get("tags"), face.get("postkey")))
                .collect(Collectors.joining(",", "[", "]")).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The face's file of the row's size, filled from its id: an HMDIAL (bip, bips) or UIHH (bip3,
     * bip3pro, bipu) header before the body, or a zip of app.json and the body (bip5, bip5u, bip6).
     */
    private static byte[] file(Map<String, String> face) throws IOException {
        byte[] body = new byte[Integer.parseInt(face.get("size"))];
        new Random(Long.parseLong(face.get("id"))).nextBytes(body);
        String model = face.get("model");
        if (model.startsWith("bip5") || model.equals("bip6")) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(zip)) {
                out.putNextEntry(new ZipEntry("app.json"));
                out.write("{\"app\":{\"appType\":\"watchface\"}}".getBytes(StandardCharsets.UTF_8));
                out.putNextEntry(new ZipEntry("watchface.bin"));
                out.write(body);
            }
            return zip.toByteArray();
        }
        byte[] header = (model.startsWith("bip3") || model.equals("bipu") ? "UIHH" : "HMDIAL").getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(header, 0, body, 0, header.length);
        return body;
    }

    private static byte[] qrCode(String text) throws IOException {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xffffff);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
