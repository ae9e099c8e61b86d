package com.pelralio.java.core.client;

import com.pelralio.java.core.Constants;
import com.pelralio.java.core.DigyUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gets an OAuth token for the results API with the client id and secret.
 */
public class AuthClient {

    /**
     * Posts the client id and secret as JSON to pelralio.auth.url + /v3/oauth2/token. Returns the
     * Authorization header value "Bearer <access_token>", or null when no token was had.
     */
    public String auth(String clientId, String clientSecret) throws Exception {
        JsonObject data = new JsonObject();
        data.addProperty("client_id", clientId);
        data.addProperty("client_secret", clientSecret);

        URL url = new URL(DigyUtils.resolveAttribute(Constants.AUTH_URL_PROPERTY) + Constants.AUTH_URL_PATH);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8")) {
            writer.write(data.toString());
        }
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
            JsonElement token = JsonParser.parseReader(reader).getAsJsonObject().get("access_token");
            return token == null || token.isJsonNull() ? null : "Bearer " + token.getAsString();
        }
    }
}
