package com.fendador.afaudiolib.stubs;

import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the media host's web API behind ControllerBase.REST_BASE_URI (the maker's web
 * service, not available here). A small HTTP server on 127.0.0.1 that serves the two paths the
 * library calls, under REST_BASE_URI's path:
 * GET customize/{uid}: the branding JSON kept in {customizeDir}/{uid}.json, 404 for an unknown uid;
 * POST track/{uid}: keeps the form-encoded report, answers {"status":"success"} when it carries a
 * tracking_event, {"status":"error"} (400) otherwise.
 */
public class MediaHostServer implements AutoCloseable {

    public static final String BASE_PATH = URI.create(ControllerBase.REST_BASE_URI).getPath();
    private static final String HOST_PART =
        ControllerBase.REST_BASE_URI.substring(0, ControllerBase.REST_BASE_URI.indexOf(BASE_PATH));

    /** The reports posted to track/{uid}, each with "uid" added. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final Path customizeDir;

    public MediaHostServer(int port, Path customizeDir) throws IOException {
        this.customizeDir = customizeDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE_PATH + "/customize/", this::customize);
        server.createContext(BASE_PATH + "/track/", this::track);
        server.start();
    }

    /** A URL made from ControllerBase's REST URIs, with the host part swapped for this server. */
    public String url(String restUrl) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + restUrl.substring(HOST_PART.length());
    }

    private void customize(HttpExchange exchange) throws IOException {
        String uid = lastSegment(exchange);
        Path file = customizeDir.resolve(uid + ".json");
        if (!"GET".equals(exchange.getRequestMethod()) || !uid.matches("[\\w-]+") || !Files.isRegularFile(file)) {
            answer(exchange, 404, "{\"status\":\"error\"}");
            return;
        }
        answer(exchange, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    private void track(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"status\":\"error\"}");
            return;
        }
        Map<String, String> report = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                report.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        report.put("uid", lastSegment(exchange));
        reports.add(report);
        boolean tracked = report.containsKey("tracking_event");
        answer(exchange, tracked ? 200 : 400, tracked ? "{\"status\":\"" + ControllerBase.STATUS_VALUE + "\"}" : "{\"status\":\"error\"}");
    }

    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
