package com.pelralio.java.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN, not the real service: a small local replacement for the results dashboard service
 * that the library reports to, written from the library's callers. On one port it serves
 * sign-in (POST /v3/oauth2/token), plan detail (POST /v3/planDetail), results and summaries
 * (POST and GET /v3/results and /v3/resultsSummary), the presigned upload API under /presigned/
 * with the upload URLs it hands out under /upload/, and the S3 calls of the AWS SDK (path-style,
 * signatures not checked) on every other path.
 *
 * Accounts come from a JSON file (the bundled accounts.json unless another is given). Plan
 * detail is a billing check: the bundled account has no execution slots left.
 *
 * Uploaded files land under the data folder as tenant/build/session/fileName, and S3 objects as
 * s3/bucket/key.
 */
public class ResultsServiceStub {

    public static final String PLAN_DETAIL_PATH = "/v3/planDetail";

    private static final Gson GSON = new Gson();
    private static final Pattern PART_NUMBER = Pattern.compile("<PartNumber>(\\d+)</PartNumber>");

    private final HttpServer server;
    private final File dataDir;
    private final JsonArray accounts;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<JsonObject> results = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, JsonObject> summaries = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Upload id to the file the upload ends in. */
    private final Map<String, File> uploadTargets = new ConcurrentHashMap<>();
    /** Upload id to its parts, by part number. */
    private final Map<String, Map<Integer, byte[]>> uploadParts = new ConcurrentHashMap<>();

    public ResultsServiceStub(int port, File dataDir, String accountsJson) throws IOException {
        this.dataDir = dataDir;
        this.accounts = JsonParser.parseString(accountsJson).getAsJsonArray();
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.createContext("/", this::handle);
    }

    /**
     * The accounts bundled with the stand-in.
     */
    public static String bundledAccounts() throws IOException {
        try (InputStream in = ResultsServiceStub.class.getResourceAsStream("/accounts.json")) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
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

    public List<JsonObject> results() {
        synchronized (results) {
            return new ArrayList<>(results);
        }
    }

    public List<JsonObject> summaries() {
        synchronized (summaries) {
            return new ArrayList<>(summaries.values());
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/v3/oauth2/token")) {
                token(exchange);
            } else if (path.equals(PLAN_DETAIL_PATH)) {
                planDetail(exchange);
            } else if (path.equals("/v3/results") || path.equals("/v3/resultsSummary")) {
                results(exchange, path.endsWith("Summary"));
            } else if (path.startsWith("/presigned/")) {
                presigned(exchange, path.substring("/presigned/".length()).split("/"));
            } else if (path.startsWith("/upload/") && method.equals("PUT")) {
                upload(exchange, path.substring("/upload/".length()).split("/"));
            } else {
                s3(exchange, path.substring(1));
            }
        } catch (Exception e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", String.valueOf(e.getMessage()));
            // Every failure, S3 calls included, is answered as a 400 JSON body. S3 itself answers
            // errors, such as NoSuchUpload for an unknown upload id, as XML with their own status
            // codes.
            send(exchange, 400, error.toString(), "application/json");
        }
    }

    private JsonObject account(JsonObject credentials) {
        for (JsonElement element : accounts) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("client_id").equals(credentials.get("client_id"))
                    && account.get("client_secret").equals(credentials.get("client_secret"))) {
                return account;
            }
        }
        return null;
    }

    private void token(HttpExchange exchange) throws IOException {
        if (account(jsonBody(exchange)) == null) {
            send(exchange, 401, "{\"error\":\"invalid_client\"}", "application/json");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", 3600);
        send(exchange, 200, answer.toString(), "application/json");
    }

    private void planDetail(HttpExchange exchange) throws IOException {
        JsonObject account = account(jsonBody(exchange));
        JsonObject answer = new JsonObject();
        answer.addProperty("error", account == null);
        answer.addProperty("success", account != null);
        answer.addProperty("statusCode", account == null ? 401 : 200);
        answer.addProperty("message", account == null ? "Invalid client id or secret" : "OK");
        if (account != null) {
            JsonObject body = new JsonObject();
            for (String key : new String[] {"organization_id", "testcase_plan_count", "testcase_current_count", "projects"}) {
                body.add(key, account.get(key));
            }
            answer.add("body", body);
        }
        send(exchange, 200, answer.toString(), "application/json");
    }

    /**
     * A post without a token is taken (the V1 runner sends none); one with a token this stand-in
     * did not issue is refused.
     */
    private void results(HttpExchange exchange, boolean summary) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            send(exchange, 200, GSON.toJson(summary ? summaries() : results()), "application/json");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, "{\"error\":\"invalid_token\"}", "application/json");
            return;
        }
        JsonObject posted = jsonBody(exchange);
        if (summary) {
            String id = posted.has("_id") ? posted.get("_id").getAsString() : posted.get("resultSummaryId").getAsString();
            summaries.put(id, posted);
        } else {
            results.add(posted);
        }
        send(exchange, 200, "{\"status\":\"ok\"}", "application/json");
    }

    /**
     * getPresignedUrl/session, initPartsUpload/build/parts and completeMultipartUpload/build, each
     * with the session in the query, as S3UploadUtils calls them.
     */
    private void presigned(HttpExchange exchange, String[] segments) throws IOException {
        JsonObject body = jsonBody(exchange);
        if (!body.has("fileName") || !body.has("tenantId")) {
            throw new IllegalArgumentException("fileName and tenantId are required");
        }
        String sessionId = query(exchange).getOrDefault("sessionId", "");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/upload/";
        JsonObject answer = new JsonObject();
        switch (segments[0]) {
        case "getPresignedUrl": {
            String uploadId = UUID.randomUUID().toString();
            uploadTargets.put(uploadId, target(body, "", sessionId));
            answer.addProperty("url", base + uploadId);
            answer.addProperty("contentType", contentType(body.get("fileName").getAsString()));
            break;
        }
        case "initPartsUpload": {
            String uploadId = UUID.randomUUID().toString();
            uploadTargets.put(uploadId, target(body, segments[1], sessionId));
            uploadParts.put(uploadId, new ConcurrentHashMap<>());
            answer.addProperty("uploadId", uploadId);
            for (int part = 1; part <= Integer.parseInt(segments[2]); part++) {
                answer.addProperty(String.valueOf(part), base + uploadId + "/" + part);
            }
            break;
        }
        case "completeMultipartUpload": {
            String uploadId = body.get("uploadId").getAsString();
            Map<Integer, byte[]> parts = uploadParts.remove(uploadId);
            if (parts == null) {
                throw new IllegalArgumentException("unknown uploadId " + uploadId);
            }
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (JsonElement element : body.getAsJsonArray("PartsData")) {
                JsonObject partData = element.getAsJsonObject();
                byte[] part = parts.get(partData.get("PartNumber").getAsInt());
                if (part == null || partData.get("ETag").isJsonNull() || !eTag(part).equals(partData.get("ETag").getAsString())) {
                    throw new IllegalArgumentException("part " + partData.get("PartNumber") + " does not match its ETag");
                }
                joined.write(part);
            }
            File target = uploadTargets.remove(uploadId);
            write(target, joined.toByteArray());
            answer.addProperty("location", dataDir.toPath().relativize(target.toPath()).toString());
            break;
        }
        default:
            send(exchange, 404, "{\"error\":\"not found\"}", "application/json");
            return;
        }
        send(exchange, 200, answer.toString(), "application/json");
    }

    private void upload(HttpExchange exchange, String[] segments) throws IOException {
        byte[] content = readAll(exchange.getRequestBody());
        if (segments.length == 1) {
            File target = uploadTargets.remove(segments[0]);
            if (target == null) {
                throw new IllegalArgumentException("unknown upload " + segments[0]);
            }
            write(target, content);
        } else {
            Map<Integer, byte[]> parts = uploadParts.get(segments[0]);
            if (parts == null) {
                throw new IllegalArgumentException("unknown upload " + segments[0]);
            }
            parts.put(Integer.parseInt(segments[1]), content);
        }
        exchange.getResponseHeaders().add("ETag", eTag(content));
        send(exchange, 200, "", "text/plain");
    }

    private File target(JsonObject body, String buildId, String sessionId) {
        File folder = new File(dataDir, body.get("tenantId").getAsString());
        for (String segment : new String[] {buildId, sessionId}) {
            if (!segment.isEmpty()) {
                folder = new File(folder, segment);
            }
        }
        return new File(folder, body.get("fileName").getAsString());
    }

    private static String contentType(String fileName) {
        if (fileName.endsWith(".png")) {
            return "image/png";
        }
        return fileName.endsWith(".mp4") ? "video/mp4" : "text/plain";
    }

    /**
     * PutObject, CreateMultipartUpload, UploadPart and CompleteMultipartUpload on bucket/key.
     */
    private void s3(HttpExchange exchange, String bucketAndKey) throws IOException {
        Map<String, String> query = query(exchange);
        File object = new File(new File(dataDir, "s3"), bucketAndKey);
        String method = exchange.getRequestMethod();
        String uploadId = query.get("uploadId");
        if (method.equals("POST") && query.containsKey("uploads")) {
            uploadId = UUID.randomUUID().toString();
            uploadTargets.put(uploadId, object);
            uploadParts.put(uploadId, new ConcurrentHashMap<>());
            // The reply holds only Key and UploadId, without the Bucket element that S3 also
            // returns here.
            send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><InitiateMultipartUploadResult>"
                    + "<Key>" + bucketAndKey + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>",
                    "application/xml");
        } else if (method.equals("PUT")) {
            byte[] content = s3Body(exchange);
            if (uploadId == null) {
                write(object, content);
            } else {
                uploadParts.get(uploadId).put(Integer.parseInt(query.get("partNumber")), content);
            }
            exchange.getResponseHeaders().add("ETag", eTag(content));
            send(exchange, 200, "", "application/xml");
        } else if (method.equals("POST") && uploadId != null) {
            Map<Integer, byte[]> parts = uploadParts.remove(uploadId);
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            // Only part numbers are read from the completion XML. The ETags listed with them are
            // not compared to the stored parts, and their order is not checked, whereas S3 rejects
            // such requests with InvalidPart or InvalidPartOrder.
            Matcher partNumbers = PART_NUMBER.matcher(new String(s3Body(exchange), StandardCharsets.UTF_8));
            while (partNumbers.find()) {
                joined.write(parts.get(Integer.parseInt(partNumbers.group(1))));
            }
            write(uploadTargets.remove(uploadId), joined.toByteArray());
            // This ETag is the MD5 of the whole joined object. S3 gives a multipart object the MD5
            // of its parts' binary MD5s, followed by a dash and the part count.
            send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CompleteMultipartUploadResult>"
                    + "<Key>" + bucketAndKey + "</Key><ETag>" + eTag(joined.toByteArray()) + "</ETag></CompleteMultipartUploadResult>",
                    "application/xml");
        } else {
            // GET, HEAD and DELETE on an object land here with a JSON 404, where S3 would return,
            // describe or remove the object.
            send(exchange, 404, "{\"error\":\"not found\"}", "application/json");
        }
    }

    /**
     * The AWS SDK sends bodies in aws-chunked encoding: hex size[;signature] CRLF data CRLF, ending
     * with a zero-size chunk and optional trailers.
     */
    private static byte[] s3Body(HttpExchange exchange) throws IOException {
        byte[] raw = readAll(exchange.getRequestBody());
        String encoding = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                + String.valueOf(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"));
        if (!encoding.contains("aws-chunked") && !encoding.contains("STREAMING-")) {
            return raw;
        }
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        int position = 0;
        while (true) {
            int lineEnd = indexOfCrlf(raw, position);
            String header = new String(raw, position, lineEnd - position, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            // Anything after the zero-size chunk, such as trailing checksums, is dropped without
            // being checked, while S3 verifies those trailers.
            if (size == 0) {
                return decoded.toByteArray();
            }
            decoded.write(raw, lineEnd + 2, size);
            position = lineEnd + 2 + size + 2;
        }
    }

    private static int indexOfCrlf(byte[] bytes, int from) {
        for (int i = from; i < bytes.length - 1; i++) {
            if (bytes[i] == '\r' && bytes[i + 1] == '\n') {
                return i;
            }
        }
        throw new IllegalArgumentException("malformed aws-chunked body");
    }

    private static void write(File file, byte[] content) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private static String eTag(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String body, String contentType) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
