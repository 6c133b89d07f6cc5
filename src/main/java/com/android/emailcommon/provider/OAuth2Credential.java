/*
 * Stores one OAuth2 sign-in's tokens and expiry as a row of the OAuth2Credential table, loaded by
 * id or from a Parcel. refreshAccessToken sends a refresh token to the OAuth2Authenticator, using
 * an OAuth2Provider built from mProviderId. It then replaces both tokens and the expiry in memory,
 * and writes them to the provider only when the row already exists. A credential that is not yet
 * saved keeps its new tokens until it is saved, for example through HostAuth.save.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.email.activity.setup.OAuth2Provider;
import com.android.email.mail.internet.OAuth2Authenticator;
import com.android.emailcommon.mail.MessagingException;

import java.io.IOException;

/**
 * A row of the OAuth2Credential table: the tokens of an OAuth2 sign-in, shared by the
 * HostAuths that name it in oauth2CredentialKey.
 */
public class OAuth2Credential extends EmailContent implements Parcelable {
    public static final String TABLE_NAME = "OAuth2Credential";

    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/credential");

    public static final int CONTENT_ID_COLUMN = 0;
    public static final int CONTENT_PROVIDER_COLUMN = 1;
    public static final int CONTENT_ACCESS_TOKEN_COLUMN = 2;
    public static final int CONTENT_REFRESH_TOKEN_COLUMN = 3;
    public static final int CONTENT_EXPIRATION_COLUMN = 4;
    public static final String[] CONTENT_PROJECTION = new String[] {
        "_id", "provider", "accessToken", "refreshToken", "expiration"
    };

    public String mProviderId;
    public String mAccessToken;
    public String mRefreshToken;
    // Time (ms since the epoch) when the access token expires
    public long mExpiration;

    public OAuth2Credential() {
        mBaseUri = CONTENT_URI;
    }

    public static OAuth2Credential restoreCredentialsWithId(Context context, long id) {
        return EmailContent.restoreContentWithId(context, OAuth2Credential.class, CONTENT_URI,
                CONTENT_PROJECTION, id);
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    /**
     * Trades the refresh token for a new access token at the credential's provider, and saves
     * the new tokens. On failure the credential stays as it was.
     */
    public void refreshAccessToken(Context context, String refreshToken) {
        try {
            OAuth2Authenticator.AuthenticationResult result = new OAuth2Authenticator()
                    .requestRefresh(new OAuth2Provider(context, mProviderId), refreshToken);
            // The fields change only after requestRefresh returns. When it throws, the catch
            // blocks run before any field is assigned, so the old tokens and expiry remain.
            mAccessToken = result.accessToken;
            mRefreshToken = result.refreshToken;
            // expiresIn is in seconds. Multiplying by 1000L makes it milliseconds in long
            // arithmetic, so 3600 adds 3,600,000 ms to the current time.
            mExpiration = System.currentTimeMillis() + result.expiresIn * 1000L;
            // Only a row that already exists is updated here. An unsaved credential keeps the new
            // tokens in memory only.
            if (isSaved()) {
                update(context, toContentValues());
            }
        } catch (IOException e) {
            // Network and server refusals are logged and not rethrown, so callers get no signal
            // that the refresh failed.
            Log.w("OAuth2Credential", "refresh failed", e);
        } catch (MessagingException e) {
            Log.w("OAuth2Credential", "refresh refused", e);
        }
    }

    @Override
    public void restore(Cursor cursor) {
        mBaseUri = CONTENT_URI;
        mId = cursor.getLong(CONTENT_ID_COLUMN);
        mProviderId = cursor.getString(CONTENT_PROVIDER_COLUMN);
        mAccessToken = cursor.getString(CONTENT_ACCESS_TOKEN_COLUMN);
        mRefreshToken = cursor.getString(CONTENT_REFRESH_TOKEN_COLUMN);
        mExpiration = cursor.getLong(CONTENT_EXPIRATION_COLUMN);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("provider", mProviderId);
        values.put("accessToken", mAccessToken);
        values.put("refreshToken", mRefreshToken);
        values.put("expiration", mExpiration);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the OAuth2Credential(Parcel) constructor.
        dest.writeLong(mId);
        dest.writeString(mProviderId);
        dest.writeString(mAccessToken);
        dest.writeString(mRefreshToken);
        dest.writeLong(mExpiration);
    }

    public OAuth2Credential(Parcel in) {
        mBaseUri = CONTENT_URI;
        mId = in.readLong();
        mProviderId = in.readString();
        mAccessToken = in.readString();
        mRefreshToken = in.readString();
        mExpiration = in.readLong();
    }

    public static final Parcelable.Creator<OAuth2Credential> CREATOR =
            new Parcelable.Creator<OAuth2Credential>() {
        @Override
        public OAuth2Credential createFromParcel(Parcel in) {
            return new OAuth2Credential(in);
        }

        @Override
        public OAuth2Credential[] newArray(int size) {
            return new OAuth2Credential[size];
        }
    };
}
