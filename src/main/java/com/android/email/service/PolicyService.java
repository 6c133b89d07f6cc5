/*
 * Bound service that exposes SecurityPolicy over IPC. onBind sets the context and policy fields
 * each time it runs, then returns the single binder created with the service.
 */
package com.android.email.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.android.email.SecurityPolicy;
import com.android.emailcommon.service.IPolicyService$Stub;

public class PolicyService extends Service {
    SecurityPolicy securityPolicy;
    Context mContext;

    private final IPolicyService$Stub binder = new PolicyService$1(this);

    @Override
    public IBinder onBind(Intent intent) {
        mContext = this;
        securityPolicy = SecurityPolicy.getInstance(this);
        return binder;
    }
}
