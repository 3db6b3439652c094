/*
 * Stand-in for the app's backend (https://backend-api.example) and its referral function
 * (https://referral-functions.example), which can't be had here: one HTTPS server on
 * 127.0.0.1:443 answering POST /call/<action> and POST /referralDirectoryFallback. A request with
 * a bearer token gets {"ok": true, "data": {...}}, the data computed from what was called and the
 * request's data; one without a token gets 401 and {"ok": false, "message": "..."}.
 */
package com.fentalor.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {

    private final HttpsServer server;

    private BackendStandIn(HttpsServer server) {
        this.server = server;
    }

    /** Serves both names on 127.0.0.1:443 with the certificate in a PKCS12 key store. */
    public static BackendStandIn start(String keyStore, char[] password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/call/", BackendStandIn::answer);
        server.createContext("/referralDirectoryFallback", BackendStandIn::answer);
        server.start();
        return new BackendStandIn(server);
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int status;
        String reply;
        try {
            if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).trim().isEmpty()) {
                status = 401;
                reply = new JSONObject().put("ok", false).put("message", "Sign in first: the request has no ID token.").toString();
            } else {
                JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                String path = exchange.getRequestURI().getPath();
                JSONObject data = new JSONObject();
                data.put("called", path.substring(path.lastIndexOf('/') + 1));
                data.put("received", request.has("data") ? request.get("data") : JSONObject.NULL);
                status = 200;
                reply = new JSONObject().put("ok", true).put("data", data).toString();
            }
        } catch (JSONException error) {
            status = 400;
            reply = "{\"ok\": false, \"message\": \"The request body is not JSON.\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
