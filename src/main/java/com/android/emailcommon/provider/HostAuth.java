/*
 * Holds one mail server's connection and login settings as a row of the HostAuth table. A HostAuth
 * is filled in one of three ways: from a provider cursor by restore, from a Parcel by the Parcel
 * constructor, or from a server URI string by setFromUri. setLogin and getOrCreateCredential then
 * adjust the mFlags bits. An OAuth2 sign-in is linked through mCredentialKey, and the matching
 * OAuth2Credential is loaded lazily into the transient mCredential. save writes a new credential
 * before the HostAuth row, so the row stores the credential's id.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * A row of the HostAuth table: how to reach and log in to one mail server (an account has one
 * to receive and one to send). With an OAuth2 sign-in the tokens are in OAuth2Credential.
 */
public class HostAuth extends EmailContent implements Parcelable {
    public static final String TABLE_NAME = "HostAuth";

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/hostauth");

    // Bits of mFlags
    public static final int FLAG_NONE = 0x00;
    /**
     * These bits combine in mFlags. setFromUri sets only SSL, TLS and TRUST_ALL, setLogin sets
     * only AUTHENTICATE, and getOrCreateCredential sets only OAUTH, so each setter leaves the
     * other bits alone.
     */
    public static final int FLAG_SSL = 0x01;
    public static final int FLAG_TLS = 0x02;
    public static final int FLAG_AUTHENTICATE = 0x04;
    public static final int FLAG_TRUST_ALL = 0x08;
    public static final int FLAG_OAUTH = 0x10;

    /**
     * Each index is the position of its column name in CONTENT_PROJECTION. restore reads columns
     * by these indices, so reordering the array without renumbering them would read the wrong
     * columns.
     */
    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_PROTOCOL_COLUMN = 1;
    public static final int CONTENT_ADDRESS_COLUMN = 2;
    public static final int CONTENT_PORT_COLUMN = 3;
    public static final int CONTENT_FLAGS_COLUMN = 4;
    public static final int CONTENT_LOGIN_COLUMN = 5;
    public static final int CONTENT_PASSWORD_COLUMN = 6;
    public static final int CONTENT_DOMAIN_COLUMN = 7;
    public static final int CONTENT_ACCOUNT_KEY_COLUMN = 8;
    public static final int CONTENT_CLIENT_CERT_ALIAS_COLUMN = 9;
    public static final int CONTENT_CREDENTIAL_KEY_COLUMN = 10;
    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", "protocol", "address", "port", "flags", "login", "password", "domain",
        "accountKey", "certAlias", "oauth2CredentialKey"
    };

    public static final String[] ID_PROJECTION = EmailContent.ID_PROJECTION;

    public String mProtocol;
    public String mAddress;
    public int mPort;
    public int mFlags;
    public String mLogin;
    public String mPassword;
    public String mDomain;
    public long mAccountKey;
    public String mClientCertAlias;
    /**
     * -1 means no credential row; isOAuth, getCredential and restore all treat any value below 0
     * as "none".
     */
    public long mCredentialKey = -1;

    /**
     * mCredential is a cached object and is not stored in this row; equals and hashCode compare
     * only mCredentialKey, never this object.
     */
    public transient OAuth2Credential mCredential;

    public HostAuth() {
        mBaseUri = CONTENT_URI;
        // A port of -1 marks it as unset until setFromUri or restore fills it in.
        mPort = -1;
    }

    public static HostAuth restoreHostAuthWithId(Context context, long id) {
        return EmailContent.restoreContentWithId(context, HostAuth.class, CONTENT_URI,
                CONTENT_PROJECTION, id);
    }

    /** The port as text, for reports. */
    public static String getServerPort(HostAuth hostAuth) {
        return Integer.toString(hostAuth.mPort);
    }

    /**
     * Sets protocol, security flags, address and port from a server URI such as
     * "imap+ssl+://imap.example.com" or "smtp+tls+://smtp.example.com:587". A scheme part
     * "trustallcerts" accepts any certificate. The port defaults to the protocol's usual one.
     */
    public static void setFromUri(HostAuth hostAuth, String uriString) throws URISyntaxException {
        URI uri = new URI(uriString);
        // For "imap+ssl+" the split gives ["imap", "ssl"], because String.split drops the trailing
        // empty string.
        String[] schemeParts = uri.getScheme().split("\\+");
        hostAuth.mProtocol = schemeParts[0];
        // Only the transport and certificate bits are cleared before being rebuilt, so
        // FLAG_AUTHENTICATE and FLAG_OAUTH survive a call.
        int flags = hostAuth.mFlags & ~(FLAG_SSL | FLAG_TLS | FLAG_TRUST_ALL);
        // Index 0 is the protocol. Later parts that are not ssl, tls or trustallcerts are ignored.
        for (int i = 1; i < schemeParts.length; i++) {
            if ("ssl".equals(schemeParts[i])) {
                flags |= FLAG_SSL;
            } else if ("tls".equals(schemeParts[i])) {
                flags |= FLAG_TLS;
            } else if ("trustallcerts".equals(schemeParts[i])) {
                flags |= FLAG_TRUST_ALL;
            }
        }
        hostAuth.mFlags = flags;
        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            // The user info is split at its first colon: "joe:pw" gives login "joe" and password
            // "pw", while "joe" gives login "joe" and a null password. When the URI has no user
            // info, the existing login is kept.
            int colon = userInfo.indexOf(':');
            hostAuth.setLogin(colon < 0 ? userInfo : userInfo.substring(0, colon),
                    colon < 0 ? null : userInfo.substring(colon + 1));
        }
        hostAuth.mAddress = uri.getHost();
        // URI.getPort returns -1 when no port is given. "imap+ssl+://host" then gets 993, while
        // "smtp+tls+://host:587" keeps the explicit 587.
        hostAuth.mPort = uri.getPort() != -1 ? uri.getPort()
                : defaultPort(hostAuth.mProtocol, (flags & FLAG_SSL) != 0);
    }

    private static int defaultPort(String protocol, boolean ssl) {
        // Only the SSL bit picks the port, so a TLS-only smtp URI with no port gets 587. The
        // protocol match is exact and case-sensitive.
        if ("imap".equals(protocol)) {
            return ssl ? 993 : 143;
        } else if ("pop3".equals(protocol)) {
            return ssl ? 995 : 110;
        } else if ("smtp".equals(protocol)) {
            return ssl ? 465 : 587;
        }
        // Any other protocol falls back to the web ports, 443 with SSL and 80 without.
        return ssl ? 443 : 80;
    }

    /** Sets login and password; a login means the server wants authentication. */
    public void setLogin(String login, String password) {
        mLogin = login;
        mPassword = password;
        // Only a null login clears FLAG_AUTHENTICATE; an empty string still sets it.
        if (mLogin == null) {
            mFlags &= ~FLAG_AUTHENTICATE;
        } else {
            mFlags |= FLAG_AUTHENTICATE;
        }
    }

    public boolean isOAuth() {
        // This tests the key and the cached object, not FLAG_OAUTH, so a credential made in memory
        // but not yet saved already counts.
        return mCredentialKey >= 0 || mCredential != null;
    }

    /** The OAuth2 credential, read from the provider the first time; null when there is none. */
    public OAuth2Credential getCredential(Context context) {
        // The restore runs only while nothing is cached. If it returns null, the next call queries
        // again.
        if (mCredential == null && mCredentialKey >= 0) {
            mCredential = OAuth2Credential.restoreCredentialsWithId(context, mCredentialKey);
        }
        return mCredential;
    }

    /** The OAuth2 credential, made new when there is none yet. */
    public OAuth2Credential getOrCreateCredential(Context context) {
        // FLAG_OAUTH is set even when a credential already exists. A newly made one stays unsaved,
        // and mCredentialKey stays -1, until save runs.
        mFlags |= FLAG_OAUTH;
        if (getCredential(context) == null) {
            mCredential = new OAuth2Credential();
        }
        return mCredential;
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mProtocol = cursor.getString(CONTENT_PROTOCOL_COLUMN);
        mAddress = cursor.getString(CONTENT_ADDRESS_COLUMN);
        mPort = cursor.getInt(CONTENT_PORT_COLUMN);
        mFlags = cursor.getInt(CONTENT_FLAGS_COLUMN);
        mLogin = cursor.getString(CONTENT_LOGIN_COLUMN);
        mPassword = cursor.getString(CONTENT_PASSWORD_COLUMN);
        mDomain = cursor.getString(CONTENT_DOMAIN_COLUMN);
        mAccountKey = cursor.getLong(CONTENT_ACCOUNT_KEY_COLUMN);
        mClientCertAlias = cursor.getString(CONTENT_CLIENT_CERT_ALIAS_COLUMN);
        // The explicit null check keeps "no credential" as -1, instead of depending on what
        // getLong returns for a null column.
        mCredentialKey = cursor.isNull(CONTENT_CREDENTIAL_KEY_COLUMN) ? -1
                : cursor.getLong(CONTENT_CREDENTIAL_KEY_COLUMN);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("protocol", mProtocol);
        values.put("address", mAddress);
        values.put("port", mPort);
        values.put("flags", mFlags);
        values.put("login", mLogin);
        values.put("password", mPassword);
        values.put("domain", mDomain);
        values.put("accountKey", mAccountKey);
        values.put("certAlias", mClientCertAlias);
        // When there is no credential, -1 is written rather than a null column value.
        values.put("oauth2CredentialKey", mCredentialKey);
        return values;
    }

    /** Saves the credential first (when it is new), then this row with its key. */
    @Override
    public Uri save(Context context) {
        // The credential must be saved first so that its new mId can be copied into mCredentialKey
        // before super.save writes this row. In the reverse order the row would keep the old key.
        if (mCredential != null && !mCredential.isSaved()) {
            mCredential.save(context);
            mCredentialKey = mCredential.mId;
        }
        return super.save(context);
    }

    /** Equal when every stored field is equal (a HostAuth is a key of the Store cache). */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HostAuth)) {
            return false;
        }
        HostAuth that = (HostAuth) o;
        // Every stored column is compared, including mId and the password. Changing any one of
        // them gives a different cache key.
        return mId == that.mId && mPort == that.mPort && mFlags == that.mFlags
                && mAccountKey == that.mAccountKey && mCredentialKey == that.mCredentialKey
                && java.util.Objects.equals(mProtocol, that.mProtocol)
                && java.util.Objects.equals(mAddress, that.mAddress)
                && java.util.Objects.equals(mLogin, that.mLogin)
                && java.util.Objects.equals(mPassword, that.mPassword)
                && java.util.Objects.equals(mDomain, that.mDomain)
                && java.util.Objects.equals(mClientCertAlias, that.mClientCertAlias);
    }

    @Override
    public int hashCode() {
        // Only fields that equals also compares are hashed, so equal objects always have equal
        // hash codes.
        return java.util.Objects.hash(mId, mProtocol, mAddress, mPort, mLogin, mPassword);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mProtocol);
        dest.writeString(mAddress);
        dest.writeInt(mPort);
        dest.writeInt(mFlags);
        dest.writeString(mLogin);
        dest.writeString(mPassword);
        dest.writeString(mDomain);
        dest.writeLong(mAccountKey);
        dest.writeString(mClientCertAlias);
        dest.writeLong(mCredentialKey);
        // The write order must match the read order in HostAuth(Parcel). A null mCredential is
        // written as a null parcelable and read back as null.
        dest.writeParcelable(mCredential, flags);
    }

    public HostAuth(Parcel in) {
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mProtocol = in.readString();
        mAddress = in.readString();
        mPort = in.readInt();
        mFlags = in.readInt();
        mLogin = in.readString();
        mPassword = in.readString();
        mDomain = in.readString();
        mAccountKey = in.readLong();
        mClientCertAlias = in.readString();
        mCredentialKey = in.readLong();
        // HostAuth's own class loader is passed so that the OAuth2Credential class in this package
        // can be resolved when the object is unparcelled.
        mCredential = in.readParcelable(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<HostAuth> CREATOR = new Parcelable.Creator<HostAuth>() {
        @Override
        public HostAuth createFromParcel(Parcel in) {
            return new HostAuth(in);
        }

        @Override
        public HostAuth[] newArray(int size) {
            return new HostAuth[size];
        }
    };
}
