/*
 * Runs the first stage of a recipient search on the filter's worker thread and publishes it on the
 * UI thread. Local sources are queried in order, first the "RSProvider" directory and then the
 * default contacts directory 0, and they share one entry list and one address set. The room left
 * under maxResults decides whether remote directories are loaded. publishResults records the
 * constraint as the adapter's lastConstraint, shows the local rows, then starts one directory
 * filter per remote directory with the remaining room.
 */
package com.android.email.chips;

import android.database.Cursor;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class AsusRecipientAdapter$LocalSearchFilter extends Filter
{
    final AsusRecipientAdapter adapter;

    AsusRecipientAdapter$LocalSearchFilter(AsusRecipientAdapter recipientAdapter)
    {
        this.adapter  = recipientAdapter;
    }

    @Override
    protected Filter.FilterResults performFiltering(CharSequence constraint)
    {
        Filter.FilterResults results = new Filter.FilterResults();
        Cursor rsCursor = null;
        Cursor contactsCursor = null;
        Cursor dirCursor = null;

        // Null, empty or unsearchable text (see isSearchable) returns empty results and clears the
        // shown list.
        if ((constraint != null) && (adapter.isSearchable(constraint.toString()))) {
            try {
                List directories = null;
                List allEntries = new ArrayList();
                Set seenAddresses = new HashSet();
                // The first directory whose account name is "RSProvider" is searched ahead of
                // contacts, with a fixed limit of 100 rows.
                dirCursor = adapter.mContentResolver.query(AsusRecipientAdapter$DirectoryListQuery.URI, 
                        AsusRecipientAdapter$DirectoryListQuery.projection, "accountName=?", new String[] { "RSProvider" }, null);
                if ((dirCursor != null) && (dirCursor.moveToNext())) {
                    long rsDirectoryId = dirCursor.getLong(0);
                    rsCursor = adapter.mContentResolver.query(adapter.buildSearchUri(constraint, 100, rsDirectoryId), adapter.query.getProjection(), null, null, null);
                    adapter.collectEntries(adapter.localHeader, allEntries, seenAddresses, rsCursor, rsDirectoryId);
                }
                // seenAddresses is a set, so a repeated address counts once. For example,
                // maxResults 100 with 30 distinct addresses leaves a limit of 70 for contacts.
                int maxContactResults = adapter.maxResults - seenAddresses.size();

                if (maxContactResults > 0) {
                    contactsCursor = adapter.mContentResolver.query(adapter.buildSearchUri(constraint, maxContactResults, 0L), adapter.query.getProjection(), null, null, null);
                    adapter.collectEntries(adapter.contactsHeader, allEntries, seenAddresses, contactsCursor, 0L);
                }

                int maxRemoteResults = adapter.maxResults - seenAddresses.size();
                // directories stays null when no room is left, which tells publishResults to start
                // no remote searches.
                if (maxRemoteResults > 0) {

                    directories = adapter.loadDirectories();
                    if (directories.size() > 0) {
                        // The "more" row shows that remote results may follow; DirectoryFilter
                        // removes it again.
                        adapter.addPlaceholder(allEntries);
                    }
                }
                // The displayed list is a limited copy, while allEntries itself travels on as the
                // list that remote filters keep appending to.
                results.values = new AsusRecipientAdapter$LocalSearchFilterResult(adapter.limitEntries(allEntries, seenAddresses), allEntries, seenAddresses, directories);
                results.count = 1;

            } finally {
                if (rsCursor != null) {
                    rsCursor.close();
                }
                if (contactsCursor != null) {
                    contactsCursor.close();
                }
                if (dirCursor != null) {
                    dirCursor.close();
                }

            }
        } else {
            // This runs on the worker thread, and results.values stays null, so publishResults
            // only clears the list.
            adapter.clearFilteredEntries();
        }
        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
        // This is set before anything else so that the directory filters started below see this
        // constraint as the current one.
        adapter.lastConstraint = constraint;
        adapter.clearFilteredEntries();
        if (results.values != null) {
            AsusRecipientAdapter$LocalSearchFilterResult values = (AsusRecipientAdapter$LocalSearchFilterResult)results.values;
            adapter.setEntries(values.entries);
            adapter.showAllEntries();
            if (values.directoryList != null) {
                // The room is recomputed from the shared address set. For example, maxResults 100
                // with 70 seen gives each directory filter a limit of 30.
                int remainingCount = adapter.maxResults - values.seenAddresses.size();
                adapter.startDirectorySearches(constraint, values, remainingCount);
            }
        }
    }
}
