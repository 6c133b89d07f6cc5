/*
 * Starts an OAuth2SignInServer with one user, signs in on its approve page to get an authorization
 * code from the redirect, and exchanges that code through OAuth2Authenticator, with the provider
 * read from app resources. setUp must have started the server before signIn is called; tearDown
 * stops it.
 */
package com.android.email.mail.internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.android.email.activity.setup.OAuth2Provider;
import com.android.emailcommon.mail.MessagingException;

import oauth2.signin.OAuth2SignInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The token exchange of OAuth2 sign-in against the provider that res/xml/oauth2.xml names (the
 * sign-in server on loopback): a code gives tokens, the refresh token the user's address, and a
 * code can't be used twice.
 */
@RunWith(RobolectricTestRunner.class)
public class OAuth2AuthenticatorTest {
    OAuth2SignInServer mServer;

    @Before
    public void setUp() throws Exception {
        // Fixed port 8089, because signIn's URL names it.
        mServer = new OAuth2SignInServer(8089);
        mServer.addUser("me@gmail.com", "secret");
        mServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Signs in on the provider's page as a user would; the page redirects to the returned URL. */
    public static String signIn(String email, String password, String redirectUri) throws Exception {
        // Redirects are not followed, so the 302 and its Location header carrying the code can be
        // read directly.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8089/o/oauth2/approve")
                .openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        // The form is posted as a body; email and password are URL-encoded, while redirectUri is
        // appended as given.
        out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password="
                + URLEncoder.encode(password, "UTF-8") + "&redirect_uri=" + redirectUri)
                .getBytes("UTF-8"));
        out.close();
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    @Test
    public void codeGivesTokensAndTheAddress() throws Exception {
        OAuth2Provider provider = new OAuth2Provider(RuntimeEnvironment.getApplication(), "google");
        String location = signIn("me@gmail.com", "secret", provider.getRedirectUri());
        // Takes everything after "code=", so the code must be the last parameter of the redirect.
        String code = location.substring(location.indexOf("code=") + 5);
        OAuth2Authenticator auth = new OAuth2Authenticator();
        OAuth2Authenticator.AuthenticationResult result = auth.requestAccessToken(provider, code, true);
        assertNotNull(result.accessToken);
        assertNotNull(result.idToken);
        assertEquals(3600, result.expiresIn);
        // The refresh token alone is enough to fetch the signed-in user's address.
        assertEquals("me@gmail.com", auth.fetchUserEmail(provider, result.refreshToken));
        try {
            // Exchanging the same code a second time must throw; the catch below checks the
            // exception's type.
            auth.requestAccessToken(provider, code, true);
            fail("a code is good once");
        } catch (MessagingException e) {
            assertEquals(19, e.getExceptionType());
        }
    }
}
