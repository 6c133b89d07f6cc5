package com.android.email.mail.internet;

import com.android.email.activity.setup.OAuth2Provider;
import com.android.emailcommon.mail.MessagingException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The HTTP side of OAuth2 sign-in with a provider of res/xml/oauth2.xml: an authorization code or
 * a refresh token is exchanged for tokens at the provider's token endpoint, and the user's
 * details are read from its user-info endpoint. A refusal by the provider is a MessagingException
 * of type 19 (OAuth failed); a broken connection an IOException.
 */
public class OAuth2Authenticator {
    private static final int OAUTH_FAILED = 19;

    /** The tokens a provider gives; expiresIn is in seconds. */
    public static class AuthenticationResult {
        public String accessToken;
        public String refreshToken;
        public String idToken;
        public int expiresIn;
    }

    /**
     * Exchanges an authorization code for tokens. The redirect URI is sent along when the code
     * came back to it (the web sign-in), not for a code handed over by the device.
     */
    public AuthenticationResult requestAccessToken(OAuth2Provider provider, String code,
            boolean withRedirectUri) throws IOException, MessagingException {
        StringBuilder body = new StringBuilder();
        param(body, "code", code);
        param(body, "client_id", provider.getClientId());
        param(body, "client_secret", provider.getClientSecret());
        if (withRedirectUri) {
            param(body, "redirect_uri", provider.getRedirectUri());
        }
        param(body, "grant_type", "authorization_code");
        return parseTokens(request(provider.getTokenEndpoint(), body.toString(), null), null);
    }

    /** New tokens for a refresh token; the refresh token stays when no new one is given. */
    public AuthenticationResult requestRefresh(OAuth2Provider provider, String refreshToken)
            throws IOException, MessagingException {
        StringBuilder body = new StringBuilder();
        param(body, "refresh_token", refreshToken);
        param(body, "client_id", provider.getClientId());
        param(body, "client_secret", provider.getClientSecret());
        param(body, "grant_type", "refresh_token");
        return parseTokens(request(provider.getRefreshEndpoint(), body.toString(), null), refreshToken);
    }

    /** The user's details (JSON) that the access token opens. */
    public String getUserInfo(OAuth2Provider provider, String accessToken)
            throws IOException, MessagingException {
        return request(provider.getUserInfoEndpoint(), null, accessToken);
    }

    /** The user's address, read with a fresh access token for the refresh token. */
    public String fetchUserEmail(OAuth2Provider provider, String refreshToken)
            throws IOException, MessagingException {
        String info = getUserInfo(provider, requestRefresh(provider, refreshToken).accessToken);
        try {
            return new JSONObject(info).getString("email");
        } catch (JSONException e) {
            throw new MessagingException(OAUTH_FAILED, "no email in user info");
        }
    }

    private static void param(StringBuilder body, String name, String value) throws IOException {
        if (value == null) {
            return;
        }
        if (body.length() > 0) {
            body.append('&');
        }
        body.append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }

    private static AuthenticationResult parseTokens(String json, String refreshToken)
            throws MessagingException {
        try {
            JSONObject o = new JSONObject(json);
            AuthenticationResult result = new AuthenticationResult();
            result.accessToken = o.getString("access_token");
            result.refreshToken = o.optString("refresh_token", refreshToken);
            result.idToken = o.optString("id_token", null);
            result.expiresIn = o.optInt("expires_in", 0);
            return result;
        } catch (JSONException e) {
            throw new MessagingException(OAUTH_FAILED, "bad token response");
        }
    }

    /** POSTs the form body (or GETs without one), with the access token as bearer if given. */
    private static String request(String endpoint, String form, String accessToken)
            throws IOException, MessagingException {
        HttpURLConnection c = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            if (accessToken != null) {
                c.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            if (form != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = c.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
            }
            String response = bytes.toString("UTF-8");
            if (status >= 400) {
                throw new MessagingException(OAUTH_FAILED, "HTTP " + status + ": " + response);
            }
            return response;
        } finally {
            c.disconnect();
        }
    }
}
