/*
 * Loads one OAuth2 provider's settings, chosen by id, from the app's oauth2 XML resource and
 * builds the authorization request URL from them. The constructor scans the whole resource and
 * fills the fields from each oauth_provider element whose id attribute matches, using
 * readAttribute for every value. The getters and buildAuthorizationUrl then only read those
 * fields. An id with no matching element leaves the parsed fields null, and parse failures are
 * logged rather than thrown.
 */
package com.android.email.activity.setup;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.text.TextUtils;

import com.android.email.R;
import com.android.email.utils.EmailLog;

import org.xmlpull.v1.XmlPullParser;

/**
 * for oAuth2 data from res/xml/oauth2.xml
 */
public class OAuth2Provider {
    private String mId;
    private String mLabel;
    private String providerDomain;
    private String authEndpoint;
    private String authEndpointParameter;
    private String tokenEndpoint;
    private String tokenInfoEndpoint;
    private String userInfoEndpoint;
    private String refreshEndpoint;
    private String redirectUri;
    private String scope;
    private String clientId;
    private String clientSecret;
    private String state;
    private String accountType;
    private String TAG = "OAuth2Provider";
    public OAuth2Provider(Context context, String id){
        // An empty id is only logged and parsing still runs, but no element is ever accepted for
        // it, so every parsed field stays null.
        if (TextUtils.isEmpty(id)) {
            EmailLog.w(TAG, "id is empty!");
        }
        mId = id;

        //need to modify  client secret with provider
        if ("google".equals(mId)){
            clientSecret = "YOUR_CLIENT_SECRET";
        }

        XmlResourceParser xml = null;
        try {
            xml = context.getResources().getXml(R.xml.oauth2);
            while (true) {
                int xmlEventType = xml.next();
                if (xmlEventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if ((xmlEventType == XmlPullParser.START_TAG) && "oauth_provider".equals(xml.getName())) {
                    try {
                        String parseId = readAttribute(context, xml, "id");
                        // Elements with a missing or different id are skipped. If several elements
                        // match, each is read in turn and the last one's values win.
                        if (TextUtils.isEmpty(parseId) || !parseId.equals(mId)){
                            continue;
                        }

                        mLabel = readAttribute(context, xml, "label");
                        providerDomain = readAttribute(context, xml, "provider_domain");
                        authEndpoint = readAttribute(context, xml, "auth_endpoint");
                        authEndpointParameter = readAttribute(context, xml, "auth_endpoint_parameter");
                        tokenEndpoint = readAttribute(context, xml, "token_endpoint");
                        tokenInfoEndpoint = readAttribute(context, xml, "tokeninfo_endpoint");
                        userInfoEndpoint = readAttribute(context, xml, "userinfo_endpoint");
                        refreshEndpoint = readAttribute(context, xml, "refresh_endpoint");
                        redirectUri = readAttribute(context, xml, "redirect_uri");
                        scope = readAttribute(context, xml, "scope");
                        clientId = readAttribute(context, xml, "client_id");
                        state = readAttribute(context, xml, "state");
                        accountType = readAttribute(context, xml, "android_account_type");
                    } catch (IllegalArgumentException e) {
                        EmailLog.w(TAG, "oauth2.xml line: " + xml.getLineNumber() + "; " + e.toString());
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure ends the scan: fields read so far stay set, and the rest stay
            // null.
            EmailLog.e(TAG, "Error while trying to load oauth2 settings.", e);
        } finally {
            // Closes the parser on every path, including after an exception.
            if (xml != null) {
                xml.close();
            }
        }
    }

    private String readAttribute(Context context, XmlResourceParser xml, String capability) {
        final int stringResId = xml.getAttributeResourceValue(null, capability, 0);

        if (stringResId == 0) {
            final String value = xml.getAttributeValue(null, capability);
            return value != null ? value : "";
        } else {
            return context.getString(stringResId);
        }
    }

    /**
     * Only spaces in scope are encoded ("email profile" becomes "email%20profile"). All other
     * stored values are appended exactly as stored; the email address is encoded, all but its @.
     */
    public String buildAuthorizationUrl(String emailAddress) {
        // Example: endpoint E, scope "email profile", redirect R and client C give
        // E?response_type=code&scope=email%20profile&redirect_uri=R&client_id=C. State, the extra
        // parameter string and login_hint are then added in that order, each only when non-empty.
        StringBuilder sb = new StringBuilder(authEndpoint)
                .append("?response_type=code&scope=")
                .append(scope.replace(" ", "%20"))
                .append("&redirect_uri=")
                .append(redirectUri)
                .append("&client_id=")
                .append(clientId);
        if (!TextUtils.isEmpty(state)) {
            sb.append("&state=")
                    .append(state);
        }
        if(!TextUtils.isEmpty(authEndpointParameter)) {
            sb.append("&").append(authEndpointParameter);
        }
        if (!TextUtils.isEmpty(emailAddress)) {
            sb.append("&login_hint=")
                    .append(Uri.encode(emailAddress, "@"));
        }
        return sb == null ? "" : sb.toString();
    }

    public String getClientId() {
        return clientId;
    }

    public String getId() {
        return mId;
    }

    public String getTokenEndpoint() {
        return tokenEndpoint;
    }

    public String getUserInfoEndpoint() {
        return userInfoEndpoint;
    }

    public String getRefreshEndpoint() {
        return refreshEndpoint;
    }

    public String getScope() {
        return scope;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getAccountType() {
        return accountType;
    }
    public String getAuthorizationUrl() {
        // The empty address fails the isEmpty check in buildAuthorizationUrl, so the URL carries
        // no login_hint.
        return buildAuthorizationUrl("");
    }

    public String getProviderDomain() {
        return providerDomain;
    }
    public String getRedirectUri() {
        return redirectUri;
    }
}
