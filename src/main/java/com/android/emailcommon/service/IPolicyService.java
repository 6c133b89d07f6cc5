package com.android.emailcommon.service;

import android.os.IInterface;
import android.os.RemoteException;

import com.android.emailcommon.provider.Policy;

/**
 * The device security policy service the sync side binds to (PolicyService).
 */
public interface IPolicyService extends IInterface {
    boolean isActive(Policy policy) throws RemoteException;

    void setAccountPolicy(long accountId, Policy policy, String securityKey) throws RemoteException;

    void remoteWipe() throws RemoteException;

    void setAccountHoldFlag(long accountId, boolean enabled) throws RemoteException;
}
