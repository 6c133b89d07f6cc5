/*
 * Receives Binder transactions for the policy service and turns each one into a call on the
 * abstract IPolicyService methods a subclass implements. onTransact checks the interface token,
 * reads the arguments in a fixed order, makes the call, and then writes the no-exception header,
 * plus the 0 or 1 result for isActive. Codes it does not know go to Binder's own handling.
 */
package com.android.emailcommon.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.android.emailcommon.provider.Policy;

/**
 * The service side of IPolicyService: unpacks each call from its Parcel and packs the answer.
 */
public abstract class IPolicyService$Stub extends Binder implements IPolicyService {
    static final String DESCRIPTOR = "com.android.emailcommon.service.IPolicyService";
    /**
     * The four codes run on from FIRST_CALL_TRANSACTION; the calling side must send the same
     * numbers, or calls reach the wrong method.
     */
    static final int TRANSACTION_isActive = IBinder.FIRST_CALL_TRANSACTION;
    static final int TRANSACTION_setAccountPolicy = IBinder.FIRST_CALL_TRANSACTION + 1;
    static final int TRANSACTION_remoteWipe = IBinder.FIRST_CALL_TRANSACTION + 2;
    static final int TRANSACTION_setAccountHoldFlag = IBinder.FIRST_CALL_TRANSACTION + 3;

    public IPolicyService$Stub() {
        // Registering under DESCRIPTOR lets a caller in the same process get this object back from
        // queryLocalInterface and call it directly.
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    private static Policy readPolicy(Parcel data) {
        // A leading int says whether a Policy follows. Zero gives null; any other value is
        // followed by the fields in writeToParcel's order.
        return data.readInt() != 0 ? Policy.CREATOR.createFromParcel(data) : null;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case TRANSACTION_isActive: {
                // enforceInterface rejects a Parcel whose interface token is not DESCRIPTOR before
                // any argument is read.
                data.enforceInterface(DESCRIPTOR);
                boolean active = isActive(readPolicy(data));
                reply.writeNoException();
                reply.writeInt(active ? 1 : 0);
                return true;
            }
            case TRANSACTION_setAccountPolicy: {
                data.enforceInterface(DESCRIPTOR);
                // The arguments are read in the order they were written: account id, then the
                // optional policy, then the security key string.
                long accountId = data.readLong();
                Policy policy = readPolicy(data);
                setAccountPolicy(accountId, policy, data.readString());
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_remoteWipe:
                data.enforceInterface(DESCRIPTOR);
                remoteWipe();
                reply.writeNoException();
                return true;
            case TRANSACTION_setAccountHoldFlag: {
                data.enforceInterface(DESCRIPTOR);
                long accountId = data.readLong();
                // Any nonzero int counts as true.
                setAccountHoldFlag(accountId, data.readInt() != 0);
                reply.writeNoException();
                return true;
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
