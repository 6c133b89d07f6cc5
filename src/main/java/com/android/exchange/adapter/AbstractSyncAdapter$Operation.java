package com.android.exchange.adapter;

import android.content.ContentProviderOperation;

/**
 * One provider operation of a sync batch; without a builder it holds a slot for a later one.
 */
public class AbstractSyncAdapter$Operation {
    final ContentProviderOperation.Builder mBuilder;

    AbstractSyncAdapter$Operation(ContentProviderOperation.Builder builder) {
        mBuilder = builder;
    }
}
