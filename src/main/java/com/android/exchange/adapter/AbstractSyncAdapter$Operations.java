package com.android.exchange.adapter;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;

import java.util.ArrayList;

/**
 * The provider operations a sync response gives, in order, and the results of applying them.
 */
public class AbstractSyncAdapter$Operations extends ArrayList<AbstractSyncAdapter$Operation> {
    private static final long serialVersionUID = 1L;
    /** The number of operations (and held slots) so far. */
    public int mCount = 0;
    public ContentProviderResult[] mResults = null;

    public boolean add(ContentProviderOperation.Builder builder) {
        addOperation(new AbstractSyncAdapter$Operation(builder));
        return true;
    }

    /** Puts the operation into the slot held at the index. */
    public void addAt(int index, ContentProviderOperation.Builder builder) {
        set(index, new AbstractSyncAdapter$Operation(builder));
    }

    public void addOperation(AbstractSyncAdapter$Operation operation) {
        super.add(operation);
        mCount++;
    }

    @Override
    public void clear() {
        super.clear();
        mCount = 0;
    }
}
