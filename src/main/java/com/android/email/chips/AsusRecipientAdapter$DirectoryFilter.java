package com.android.email.chips;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Filter;

import java.util.List;
import java.util.Set;

/**
 * Searches one remote directory. It appends into the list and seen-address set owned by the local
 * result, so every directory filter adds to the same rows.
 */
final class AsusRecipientAdapter$DirectoryFilter extends Filter
{
    final AsusRecipientAdapter adapter;
    private int mLimit;
    final List directoryEntries;
    final Set seenAddresses;
    final AsusRecipientAdapter$DirectorySearchParams params;

    public AsusRecipientAdapter$DirectoryFilter(AsusRecipientAdapter adapter, List paramList, Set paramSet, AsusRecipientAdapter$DirectorySearchParams paramDirectorySearchParams)
    {
        this.adapter = adapter;
        this.directoryEntries = paramList;
        this.seenAddresses = paramSet;
        this.params = paramDirectorySearchParams;
    }

    @Override
    protected Filter.FilterResults performFiltering(CharSequence paramCharSequence)
    {
        Filter.FilterResults localFilterResults = new Filter.FilterResults();
        localFilterResults.values = null;
        localFilterResults.count = 0;

        // The "more" placeholder goes away as soon as any directory search begins, even a stale
        // one.
        adapter.removePlaceholder(this.directoryEntries);
        // Runs the query only while this constraint is still the last one published. Otherwise the
        // results carry null values and count 0.
        if (TextUtils.equals(paramCharSequence, adapter.lastConstraint)) {
            Cursor localCursor = null;
            try {
                Uri localUri = adapter.buildSearchUri(paramCharSequence, this.mLimit, this.params.directoryId);
                localCursor = adapter.mContentResolver.query(localUri, adapter.query.getProjection(), null, null, null);
                adapter.collectEntries(adapter.remoteHeader, this.directoryEntries, this.seenAddresses, localCursor, this.params.directoryId);
            } finally {
                if (localCursor != null) {
                    localCursor.close();
                }
            }
            localFilterResults.values = adapter.limitEntries(this.directoryEntries, this.seenAddresses);
            // A count of 1 only marks that values are present. The real size is in the list.
            localFilterResults.count = 1;
        }
        return localFilterResults;
    }

    @Override
    protected void publishResults(CharSequence paramCharSequence, Filter.FilterResults paramFilterResults) {
        // Drops results from older constraints. Otherwise it replaces the displayed list with the
        // limited copy of all rows collected so far.
        if (TextUtils.equals(paramCharSequence, adapter.lastConstraint)) {
            List localList = (List)paramFilterResults.values;
            adapter.clearFilteredEntries();
            adapter.setEntries(localList);
        }
    }

    public synchronized void setLimit(int paramInt)
    {
        this.mLimit = paramInt;
    }
}
