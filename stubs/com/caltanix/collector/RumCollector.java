/*
 * Stand-in for the RUM/BI collector server, which can't be had here: an HTTP server on loopback
 * (the JDK's com.sun.net.httpserver), made with the app key. It answers 200 to an upload whose
 * signature is the lower-case hex MD5 of tag, timestamp and app key, and whose num equals its
 * number of non-empty lines, and keeps those lines; it refuses any other upload with 400.
 */
package com.caltanix.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RumCollector {

    private final String appKey;
    private final HttpServer server;
    private final List<String> lines = new ArrayList<>();
    private int refused;

    public RumCollector(String appKey) throws IOException {
        this.appKey = appKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String endpoint() {
        return String.format("http://%s:%d/rum", server.getAddress().getHostString(), server.getAddress().getPort());
    }

    public synchronized List<String> lines() {
        return new ArrayList<>(lines);
    }

    public synchronized int refused() {
        return refused;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> received = new ArrayList<>();
        for (String line : body.split("\n")) {
            if (!line.isEmpty()) {
                received.add(line);
            }
        }
        boolean accepted = "POST".equals(exchange.getRequestMethod())
                && md5Hex(query.get("tag") + query.get("timestamp") + appKey).equals(query.get("signature"))
                && String.valueOf(received.size()).equals(query.get("num"));
        synchronized (this) {
            if (accepted) {
                lines.addAll(received);
            } else {
                refused++;
            }
        }
        byte[] answer = (accepted ? "ok" : "refused").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(accepted ? 200 : 400, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
