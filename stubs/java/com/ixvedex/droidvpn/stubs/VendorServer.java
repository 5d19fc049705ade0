package com.ixvedex.droidvpn.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's web server (vpn-vendor.example), which cannot be had here. It answers
 * what the app reads, computed from each request:
 * - POST /check-ip/: JSON with ip (the caller's address as seen here), server and country (the
 *   server.db entry holding that address, if any) and result (true when the caller comes through
 *   one of those servers);
 * - POST /check-updates/ (crcdb, version): 204 when the posted CRC32 matches the served server.db
 *   and the posted version is current; else 200, with the server.db as the body when the CRCs
 *   differ, and "X-Update: true" when the posted version is older than the configured one;
 * - GET /files/NAME: a file of the files folder (config downloads).
 * Run: java -cp target/test-classes com.ixvedex.droidvpn.stubs.VendorServer PORT SERVER_DB VERSION
 * FILES_DIR SECONDS (it stops by itself after SECONDS); the build makes its key store
 * (target/vendor/server.p12, README).
 */
public class VendorServer {
    public static final String KEY_STORE = "target/vendor/server.p12";
    public static final char[] PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final File serverDb;
    private final int version;
    private final File filesDir;
    /** Requests answered, by path. */
    public final Map<String, AtomicInteger> requests = new HashMap<>();

    public VendorServer(int port, File serverDb, int version, File filesDir) throws Exception {
        this.serverDb = serverDb;
        this.version = version;
        this.filesDir = filesDir;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int count(String path) {
        synchronized (requests) {
            AtomicInteger n = requests.get(path);
            return n == null ? 0 : n.get();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (requests) {
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        }
        try {
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            if (path.equals("/check-ip/") && exchange.getRequestMethod().equals("POST")) {
                checkIp(exchange);
            } else if (path.equals("/check-updates/") && exchange.getRequestMethod().equals("POST")) {
                checkUpdates(exchange, form);
            } else if (path.startsWith("/files/") && filesDir != null
                    && new File(filesDir, path.substring(7)).isFile()) {
                send(exchange, 200, Files.readAllBytes(new File(filesDir, path.substring(7)).toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private void checkIp(HttpExchange exchange) throws IOException {
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        String[] entry = findServer(ip);
        String country = entry != null ? new Locale("", entry[0]).getDisplayCountry(Locale.ENGLISH)
                : exchange.getRemoteAddress().getAddress().isLoopbackAddress() ? "Local network" : "Unknown";
        String json = "{\"ip\":\"" + ip + "\",\"country\":\"" + country + "\",\"server\":\""
                + (entry != null ? entry[1] : "") + "\",\"result\":" + (entry != null) + "}";
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private void checkUpdates(HttpExchange exchange, Map<String, String> form) throws IOException {
        byte[] db = Files.readAllBytes(serverDb.toPath());
        CRC32 crc = new CRC32();
        crc.update(db);
        boolean sameDb = String.format(Locale.US, "%08x", crc.getValue()).equalsIgnoreCase(form.get("crcdb"));
        boolean older;
        try {
            older = Integer.parseInt(form.get("version")) < version;
        } catch (NumberFormatException e) {
            older = false;
        }
        if (sameDb && !older) {
            exchange.sendResponseHeaders(204, -1);
            return;
        }
        if (older) exchange.getResponseHeaders().set("X-Update", "true");
        send(exchange, 200, sameDb ? new byte[0] : db);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /**
     * The [country code, name] of the server.db record holding the address, or null. The format
     * is MainFragment's: code, name, ':', 4-byte address, then '+'n / '#'address runs, '&'.
     */
    String[] findServer(String ip) throws IOException {
        byte[] db = Files.readAllBytes(serverDb.toPath());
        int i = 0;
        while (i + 2 < db.length) {
            String code = new String(db, i, 2, StandardCharsets.ISO_8859_1);
            int colon = i + 2;
            while (colon < db.length && db[colon] != ':') colon++;
            String name = new String(db, i + 2, colon - i - 2, StandardCharsets.ISO_8859_1);
            int p = colon + 1;
            byte[] base = new byte[4];
            boolean found = false;
            if (p + 4 > db.length) return null;
            System.arraycopy(db, p, base, 0, 4);
            found |= address(base, 0).equals(ip);
            p += 4;
            while (p < db.length && db[p] != '&') {
                if (db[p] == '+' && p + 1 < db.length) {
                    for (int k = 1; k <= (db[p + 1] & 0xFF); k++) found |= address(base, k).equals(ip);
                    p += 2;
                } else if (db[p] == '#' && p + 4 < db.length) {
                    System.arraycopy(db, p + 1, base, 0, 4);
                    found |= address(base, 0).equals(ip);
                    p += 5;
                } else {
                    p++;
                }
            }
            if (found) return new String[]{code, name};
            i = p + 1;
        }
        return null;
    }

    private static String address(byte[] b, int add) {
        return (b[0] & 0xFF) + "." + (b[1] & 0xFF) + "." + (b[2] & 0xFF) + "." + (((b[3] & 0xFF) + add) & 0xFF);
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    public static void main(String[] args) throws Exception {
        VendorServer server = new VendorServer(Integer.parseInt(args[0]), new File(args[1]),
                Integer.parseInt(args[2]), new File(args[3]));
        System.out.println("Vendor server stand-in on port " + args[0] + " for " + args[4] + " s");
        Thread.sleep(Long.parseLong(args[4]) * 1000);
        server.stop();
    }
}
