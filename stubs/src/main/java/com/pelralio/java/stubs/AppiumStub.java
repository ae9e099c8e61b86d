package com.pelralio.java.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * STAND-IN, not a device: a plain local replacement for an Appium server with a device, so that
 * the Appium drivers can run. Under /wd/hub it opens a session (answering the capabilities it was
 * asked for without the "appium:" prefix), returns them for the session, takes a screenshot (a
 * blank PNG), quits, and answers an empty value to every other command. GET /wd/hub/sessions
 * lists the sessions opened, each with whether it was closed.
 */
public class AppiumStub {

    private final HttpServer server;
    private final Map<String, JsonObject> sessions = Collections.synchronizedMap(new LinkedHashMap<>());
    private final String screenshot;

    public AppiumStub(int port) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB), "png", png);
        this.screenshot = Base64.getEncoder().encodeToString(png.toByteArray());
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.createContext("/wd/hub", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * Each session opened, in order: its id, capabilities and whether it was closed.
     */
    public JsonArray sessions() {
        JsonArray list = new JsonArray();
        synchronized (sessions) {
            sessions.values().forEach(list::add);
        }
        return list;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/wd/hub/".length()).split("/");
        String method = exchange.getRequestMethod();
        JsonElement value = null;
        if (path[0].equals("sessions")) {
            value = sessions();
        } else if (path.length == 1 && method.equals("POST")) {
            value = newSession(exchange);
        } else if (path.length == 2 && method.equals("DELETE")) {
            // A session id never opened makes this branch and the next one throw, so no WebDriver
            // error reply is sent. A closed session also keeps answering, whereas a WebDriver
            // server reports an invalid session id.
            sessions.get(path[1]).addProperty("closed", true);
        } else if (path.length == 2) {
            value = sessions.get(path[1]).get("capabilities");
        } else if (path[2].equals("screenshot")) {
            value = new JsonPrimitive(screenshot);
        } else if (path[2].equals("log")) {
            value = new JsonArray();
        }
        JsonObject answer = new JsonObject();
        answer.add("value", value);
        ResultsServiceStub.send(exchange, 200, answer.toString(), "application/json; charset=utf-8");
    }

    private JsonObject newSession(HttpExchange exchange) {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject asked = new JsonObject();
        if (request.has("capabilities")) {
            JsonObject w3c = request.getAsJsonObject("capabilities");
            if (w3c.has("alwaysMatch")) {
                w3c.getAsJsonObject("alwaysMatch").entrySet().forEach(e -> asked.add(e.getKey(), e.getValue()));
            }
            // Only the first firstMatch entry is merged, with no validation. The W3C WebDriver
            // rules try each entry in turn and reject keys that also appear in alwaysMatch.
            if (w3c.has("firstMatch") && w3c.getAsJsonArray("firstMatch").size() > 0) {
                w3c.getAsJsonArray("firstMatch").get(0).getAsJsonObject().entrySet().forEach(e -> asked.add(e.getKey(), e.getValue()));
            }
        } else if (request.has("desiredCapabilities")) {
            request.getAsJsonObject("desiredCapabilities").entrySet().forEach(e -> asked.add(e.getKey(), e.getValue()));
        }
        JsonObject capabilities = new JsonObject();
        asked.entrySet().forEach(e -> capabilities.add(e.getKey().replaceFirst("^appium:", ""), e.getValue()));
        JsonObject session = new JsonObject();
        session.addProperty("sessionId", UUID.randomUUID().toString());
        session.add("capabilities", capabilities);
        JsonObject kept = session.deepCopy();
        kept.addProperty("closed", false);
        sessions.put(session.get("sessionId").getAsString(), kept);
        return session;
    }
}
