package com.jalnetra.googleapis;

import android.util.Pair;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * OAuth2 token requests of the web sign-in, posted as forms to the token endpoint.
 */
class HttpOAuthHelper {
    /** The token endpoint. */
    static String tokenUrl = "https://oauth2.googleapis.com/token";

    /** Returns a new access token for the refresh token (refresh-token grant). */
    static String getNewAccessToken(String clientId, String clientSecret, String refreshToken) throws IOException {
        Map<String, String> form = new HashMap<>();
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", refreshToken);
        JSONObject reply = post(clientId, clientSecret, form);
        try {
            return reply.getString("access_token");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Exchanges an authorization code; first is the refresh token, second the access token. */
    static Pair<String, String> getTokens(String clientId, String clientSecret, String authCode, String redirectUri) throws IOException {
        Map<String, String> form = new HashMap<>();
        form.put("grant_type", "authorization_code");
        form.put("code", authCode);
        form.put("redirect_uri", redirectUri);
        JSONObject reply = post(clientId, clientSecret, form);
        try {
            return new Pair<>(reply.getString("refresh_token"), reply.getString("access_token"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Posts the form with the client's id (and secret, when there is one) and returns the JSON reply; non-2xx throws. */
    private static JSONObject post(String clientId, String clientSecret, Map<String, String> form) throws IOException {
        form.put("client_id", clientId);
        if (clientSecret != null)
            form.put("client_secret", clientSecret);
        HttpResponse response = new NetHttpTransport().createRequestFactory()
                .buildPostRequest(new GenericUrl(tokenUrl), new UrlEncodedContent(form)).execute();
        try {
            return new JSONObject(response.parseAsString());
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            response.disconnect();
        }
    }
}
