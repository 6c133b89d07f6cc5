// Stand-in for a mail provider's OAuth2 sign-in server (authorization page, token, refresh and
// user-info endpoints), which can't be had here. It runs on loopback; res/xml/oauth2.xml points
// the app's provider "google" at http://127.0.0.1:8089. Users are added with addUser. A user's
// access token stays good and is handed out again with each grant; a mail server beside it takes
// getAccessToken as the user's XOAUTH2 secret.
package oauth2.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OAuth2SignInServer {
    private final HttpServer mServer;
    private final Map<String, String> mPasswords = new HashMap<String, String>();
    /** Codes, refresh tokens and access tokens, each to the address it was given for. */
    private final Map<String, String> mCodes = new HashMap<String, String>();
    private final Map<String, String> mRefreshTokens = new HashMap<String, String>();
    private final Map<String, String> mAccessTokens = new HashMap<String, String>();
    /** Each user's current access token. */
    private final Map<String, String> mUserTokens = new HashMap<String, String>();

    public OAuth2SignInServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/o/oauth2/auth", this::authorizationPage);
        mServer.createContext("/o/oauth2/approve", this::approve);
        mServer.createContext("/o/oauth2/token", this::token);
        mServer.createContext("/oauth2/userinfo", this::userInfo);
    }

    public synchronized void addUser(String email, String password) {
        mPasswords.put(email, password);
    }

    /** The user's current access token, made when there is none yet. */
    public synchronized String getAccessToken(String email) {
        String access = mUserTokens.get(email);
        if (access == null) {
            access = UUID.randomUUID().toString();
            mUserTokens.put(email, access);
            mAccessTokens.put(access, email);
        }
        return access;
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The sign-in form; it posts the address and password, with the redirect URI and state. */
    private void authorizationPage(HttpExchange x) throws IOException {
        Map<String, String> q = parse(x.getRequestURI().getRawQuery());
        String hint = q.containsKey("login_hint") ? q.get("login_hint") : "";
        String page = "<html><body><form method=\"post\" action=\"/o/oauth2/approve\">"
                + "<input name=\"email\" value=\"" + hint + "\"/>"
                + "<input name=\"password\" type=\"password\"/>"
                + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + q.get("redirect_uri") + "\"/>"
                + "<input type=\"hidden\" name=\"state\" value=\"" + (q.containsKey("state") ? q.get("state") : "") + "\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>";
        send(x, 200, "text/html", page);
    }

    /** A right password is sent back to the redirect URI with a code; a wrong one with an error. */
    private void approve(HttpExchange x) throws IOException {
        Map<String, String> f = parse(body(x));
        String email = f.get("email");
        String target = f.get("redirect_uri") + "/?";
        synchronized (this) {
            if (email != null && mPasswords.containsKey(email)
                    && mPasswords.get(email).equals(f.get("password"))) {
                String code = UUID.randomUUID().toString();
                mCodes.put(code, email);
                target += "code=" + code;
            } else {
                target += "error=access_denied";
            }
        }
        if (f.get("state") != null && f.get("state").length() > 0) {
            target += "&state=" + URLEncoder.encode(f.get("state"), "UTF-8");
        }
        x.getResponseHeaders().set("Location", target);
        send(x, 302, "text/plain", "");
    }

    /** Tokens for a code or a refresh token (each code once); an id_token carries the address. */
    private void token(HttpExchange x) throws IOException {
        Map<String, String> f = parse(body(x));
        String email;
        synchronized (this) {
            if ("authorization_code".equals(f.get("grant_type"))) {
                email = mCodes.remove(f.get("code"));
            } else if ("refresh_token".equals(f.get("grant_type"))) {
                email = mRefreshTokens.get(f.get("refresh_token"));
            } else {
                email = null;
            }
            if (email == null) {
                send(x, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            String access = getAccessToken(email);
            String json = "{\"access_token\":\"" + access + "\",\"expires_in\":3600";
            if ("authorization_code".equals(f.get("grant_type"))) {
                String refresh = UUID.randomUUID().toString();
                mRefreshTokens.put(refresh, email);
                Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
                String idToken = b64.encodeToString("{\"alg\":\"none\"}".getBytes("UTF-8")) + "."
                        + b64.encodeToString(("{\"email\":\"" + email + "\"}").getBytes("UTF-8")) + ".";
                json += ",\"refresh_token\":\"" + refresh + "\",\"id_token\":\"" + idToken + "\"";
            }
            send(x, 200, "application/json", json + "}");
        }
    }

    /** The address of the bearer token's user. */
    private void userInfo(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String email;
        synchronized (this) {
            email = auth != null && auth.startsWith("Bearer ")
                    ? mAccessTokens.get(auth.substring(7)) : null;
        }
        if (email == null) {
            send(x, 401, "application/json", "{\"error\":\"invalid_token\"}");
        } else {
            send(x, 200, "application/json", "{\"email\":\"" + email + "\"}");
        }
    }

    private static String body(HttpExchange x) throws IOException {
        InputStream in = x.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (form == null) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void send(HttpExchange x, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = x.getResponseBody();
            out.write(bytes);
            out.close();
        }
        x.close();
    }
}
