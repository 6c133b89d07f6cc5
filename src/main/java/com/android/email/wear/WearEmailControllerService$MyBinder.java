/*
 * Binder that gives a bound client whatever service its package-private field holds.
 */
package com.android.email.wear;

import android.os.Binder;

public class WearEmailControllerService$MyBinder extends Binder {
    WearEmailControllerService service;

    public WearEmailControllerService getService() {
        return service;
    }
}
