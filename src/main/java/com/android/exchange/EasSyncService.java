package com.android.exchange;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.android.emailcommon.Device;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.HostAuth;
import com.android.emailcommon.provider.Mailbox;
import com.android.exchange.adapter.AbstractSyncAdapter;
import com.android.exchange.adapter.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks Exchange ActiveSync for one account: each command is an HTTP POST of a WBXML body to
 * the account's server, in the protocol version the account has agreed with it.
 */
public class EasSyncService {
    public final Context mContext;
    public final ContentResolver mContentResolver;
    public final Account mAccount;
    /** The folder being synced. */
    public Mailbox mMailbox;
    public final double mProtocolVersionDouble;
    /** Messages the server no longer has are deleted here too. */
    public boolean mDeleteStaleMessages;
    /** Why the sync runs; 0 is a sync the user asked for. */
    public int syncReason;
    private final Object mSynchronizer = new Object();
    private volatile boolean mStopped;

    public EasSyncService(Context context, Account account) {
        mContext = context;
        mContentResolver = context.getContentResolver();
        mAccount = account;
        mProtocolVersionDouble = account.mProtocolVersion == null ? 2.5 : Double.parseDouble(account.mProtocolVersion);
    }

    /** Held while a response is written to the provider, so that a stop waits for it. */
    public Object getSynchronizer() {
        return mSynchronizer;
    }

    public boolean isStopped() {
        return mStopped;
    }

    public void stop() {
        synchronized (mSynchronizer) {
            mStopped = true;
        }
    }

    public EasResponse sendCommand(String command, byte[] body) throws IOException {
        HostAuth hostAuth = mAccount.getRecvAuth(mContext);
        boolean ssl = (hostAuth.mFlags & HostAuth.FLAG_SSL) != 0;
        Uri uri = new Uri.Builder().scheme(ssl ? "https" : "http")
                .encodedAuthority(hostAuth.mAddress + (hostAuth.mPort > 0 ? ":" + hostAuth.mPort : ""))
                .path("/Microsoft-Server-ActiveSync")
                .appendQueryParameter("Cmd", command)
                .appendQueryParameter("User", hostAuth.mLogin)
                .appendQueryParameter("DeviceId", Device.getDeviceId(mContext))
                .appendQueryParameter("DeviceType", "Android")
                .build();
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        String credentials = hostAuth.mLogin + ":" + hostAuth.mPassword;
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
        connection.setRequestProperty("MS-ASProtocolVersion", String.valueOf(mProtocolVersionDouble));
        connection.setRequestProperty("Content-Type", "application/vnd.ms-sync.wbxml");
        OutputStream out = connection.getOutputStream();
        try {
            out.write(body);
        } finally {
            out.close();
        }
        return new EasResponse(connection);
    }

    /**
     * Syncs the adapter's folder until the server has no more: each round sends a Sync with the
     * folder's key, its options and (past the first round) the local changes, and reads the answer.
     */
    public void sync(AbstractSyncAdapter adapter) throws IOException {
        boolean moreAvailable = true;
        while (moreAvailable && !isStopped()) {
            String syncKey = adapter.getSyncKey();
            boolean initialSync = syncKey.equals("0");
            Serializer s = new Serializer();
            s.start(5).start(28).start(15);                 // Sync, Collections, Collection
            if (mProtocolVersionDouble < 12.1) {
                s.text(16, adapter.getFolderName());        // Class
            }
            s.text(11, syncKey).text(18, mMailbox.mServerId);
            if (!initialSync) {
                s.empty(19);                                // GetChanges
            }
            adapter.writeSyncOptions(mProtocolVersionDouble, s, initialSync);
            if (!initialSync) {
                adapter.sendLocalChanges(s);
            }
            s.end().end().end();
            s.done();
            EasResponse response = sendCommand("Sync", s.toByteArray());
            try {
                int status = response.getStatus();
                if (status != 200) {
                    throw new IOException("Sync of " + mMailbox.mDisplayName + " failed, code " + status);
                }
                InputStream in = response.getInputStream();
                try {
                    moreAvailable = adapter.parseResponse(in);
                } finally {
                    in.close();
                }
            } finally {
                response.close();
            }
        }
    }
}
