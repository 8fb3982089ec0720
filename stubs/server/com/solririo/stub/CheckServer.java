// Stand-in for the launcher's data-file check and download server (GlobalConst.SERVER): answers
// POST /check with the DownloadBean fields and serves the data file, with Range support. Tests may
// make the next downloads fail (HTTP 503) or pace the body, and read the Range each GET asked for.
package com.solririo.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a local HTTP server whose /check answer points obbPath at its own /obb/ route, built from
 * the request's Host header, so clients fetch the file from the address they reached. Each request
 * there is logged in ranges before the failure count is checked, so 503 answers are recorded too.
 * A Range that does not parse, or starts at or past the file length, gets 416; an end past the
 * file is cut to the last byte. With no data file, every request there gets 404.
 */
public class CheckServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final byte[] data;
    private final String name;
    private final String md5;
    private volatile boolean updatable = true;
    private volatile int failures;
    private volatile int pauseMs;
    /** The Range header of each data-file GET, "" when it had none. */
    public final List<String> ranges = new CopyOnWriteArrayList<>();

    /** dataFile null: no data file, so obbMd5 is empty and obbSize 0. */
    public static CheckServer start(int port, File dataFile) throws Exception {
        return new CheckServer(port, dataFile);
    }

    private CheckServer(int port, File dataFile) throws Exception {
        data = dataFile == null ? new byte[0] : Files.readAllBytes(dataFile.toPath());
        name = dataFile == null ? "data.obb" : dataFile.getName();
        md5 = dataFile == null ? "" : hex(MessageDigest.getInstance("MD5").digest(data));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/check", this::check);
        server.createContext("/obb/", this::serve);
        server.setExecutor(pool);
        server.start();
    }

    public void setUpdatable(boolean updatable) {
        this.updatable = updatable;
    }

    /** The next n data-file GETs answer 503. */
    public void failDownloads(int n) {
        failures = n;
    }

    /** Sleeps this long after each 64 KB of body, so a download takes a while as on a real network. */
    public void pace(int ms) {
        pauseMs = ms;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private void check(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            JsonObject req = JsonParser.parseReader(
                    new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject res = new JsonObject();
            res.addProperty("version", req.has("version") ? req.get("version").getAsString() : "");
            res.addProperty("updatable", updatable);
            res.addProperty("obbPath", "http://" + ex.getRequestHeaders().getFirst("Host") + "/obb/" + name);
            res.addProperty("obbMd5", md5);
            res.addProperty("obbSize", data.length);
            byte[] body = res.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/obb/" + name) || md5.isEmpty()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            int start = 0;
            int end = data.length - 1;
            int status = 200;
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range == null ? "" : range);
            if (failures > 0) {
                failures--;
                ex.sendResponseHeaders(503, -1);
                return;
            }
            if (range != null) {
                Matcher m = RANGE.matcher(range.trim());
                if (!m.matches() || Long.parseLong(m.group(1)) >= data.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                start = Integer.parseInt(m.group(1));
                if (!m.group(2).isEmpty() && Long.parseLong(m.group(2)) < end) {
                    end = Integer.parseInt(m.group(2));
                }
                status = 206;
                ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            }
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(status, end - start + 1);
            OutputStream out = ex.getResponseBody();
            for (int at = start; at <= end; at += 65536) {
                out.write(data, at, Math.min(65536, end + 1 - at));
                out.flush();
                if (pauseMs > 0) {
                    Thread.sleep(pauseMs);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
