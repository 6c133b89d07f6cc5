/*
 * Fetches matches from one remote directory for a search that the local filter has already
 * published. All directory filters of one search share the same entry list and address set, so
 * each filter appends its rows to the list the others have filled and republishes the whole list.
 * Both the filtering and the publishing step compare the constraint with the adapter's
 * lastConstraint, so results of a superseded search are dropped.
 */
package com.android.email.chips;

import android.database.Cursor;
import android.text.TextUtils;
import android.widget.Filter;

import java.util.List;
import java.util.Set;

final class AsusRecipientAdapter$DirectoryFilter extends Filter
{
    final AsusRecipientAdapter adapter;
    private int mLimit;
    final List directoryEntries;
    final Set seenAddresses;
    final AsusRecipientAdapter$DirectorySearchParams params;

    public AsusRecipientAdapter$DirectoryFilter(AsusRecipientAdapter adapter, List entries, Set addresses, AsusRecipientAdapter$DirectorySearchParams searchParams)
    {
        this.adapter = adapter;
        this.directoryEntries = entries;
        this.seenAddresses = addresses;
        this.params = searchParams;
    }

    @Override
    protected Filter.FilterResults performFiltering(CharSequence constraint)
    {
        Filter.FilterResults results = new Filter.FilterResults();
        results.values = null;
        results.count = 0;

        // The placeholder is removed from the shared list before any check, so the "more" row
        // disappears once any directory answers, even a stale one.
        adapter.removePlaceholder(this.directoryEntries);
        // lastConstraint is set by the local filter's publishResults. A different value means a
        // newer search has been published, so the query is skipped and values stays null.
        if (TextUtils.equals(constraint, adapter.lastConstraint)) {
            Cursor cursor = null;
            try {
                cursor = adapter.mContentResolver.query(adapter.buildSearchUri(constraint, this.mLimit, this.params.directoryId), adapter.query.getProjection(), null, null, null);
                adapter.collectEntries(adapter.remoteHeader, this.directoryEntries, this.seenAddresses, cursor, this.params.directoryId);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            results.values = adapter.limitEntries(this.directoryEntries, this.seenAddresses);
            // A count of 1 only marks that results exist; values holds the limited copy of the
            // shared list.
            results.count = 1;
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
        // The constraint is checked again because the user may have typed more between filtering
        // and publishing.
        if (TextUtils.equals(constraint, adapter.lastConstraint)) {
            List limitedEntries = (List)results.values;
            adapter.clearFilteredEntries();
            adapter.setEntries(limitedEntries);
        }
    }

    public synchronized void setLimit(int limit)
    {
        this.mLimit = limit;
    }
}
