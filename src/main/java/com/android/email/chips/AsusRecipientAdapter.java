/*
 * Supplies the rows of a recipient autocomplete list: header rows, and selectable person rows for
 * email or phone matches. getFilter hands out a LocalSearchFilter, which searches local sources
 * and then starts one DirectoryFilter per remote directory. Both kinds of filter publish through
 * setEntries, and the remote filters keep extending the list the local one built. lastConstraint,
 * the placeholder row and the shared address set decide whether late results are shown. getView
 * renders filteredEntries, falling back to cachedEntries, and photos that arrive later are kept in
 * photoCache.
 */
package com.android.email.chips;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.email.utils.EmailLog;
import com.android.email.utils.Utils;
import com.android.emailcommon.utility.SearchUtility;
import com.android.emailcommon.utility.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AsusRecipientAdapter extends BaseAdapter implements Filterable, AccountSpecifier {
    final String contactsHeader;
    final ContentResolver mContentResolver;
    private final Context mContext;
    final Handler mHandler;
    private final LayoutInflater mInflater;
    /**
     * Lowercased address part of the selected account. Rows whose match text does not end with it
     * are drawn unhighlighted.
     */
    private String searchSuffix;
    final String localHeader;
    final int maxResults;
    private final String moreLabel;
    private final int primaryTextColor;
    private final int queryType;
    final String remoteHeader;
    private final int secondaryTextColor;
    /**
     * The one "more" row currently in a list. Synchronized methods replace or remove it because
     * filters touch it from worker threads.
     */
    private AsusRecipientEntry placeholderEntry;
    /**
     * Constraint of the last published local search; DirectoryFilter drops results for any other
     * constraint.
     */
    CharSequence lastConstraint;
    private Account account;
    /**
     * When non-null, this list is shown instead of cachedEntries; showAllEntries and
     * clearFilteredEntries switch between the two.
     */
    private List filteredEntries;
    private List cachedEntries;
    /**
     * Holds up to 20 photo blobs keyed by photo URI, filled on the handler thread.
     */
    final LruCache photoCache;
    final Queries$Query query;
    private AsusRecipientAdapter$EntriesUpdatedObserver entriesUpdatedObserver;

    /**
     * Sampled once by updateNetworkState in the constructor and read by loadDirectories.
     */
    private boolean networkConnected = false;

    public AsusRecipientAdapter(Context context)
    {
        // Defaults to 100 results and query type 0, the email query.
        this(context, 100, 0);
    }

    public AsusRecipientAdapter(Context context, int maxResults, int queryType) {
        // A Handler created with no arguments is bound to the constructing thread's looper, so
        // photo results posted to it run on that thread.
        this.mHandler = new Handler();
        this.mContext = context;
        this.mContentResolver = context.getContentResolver();
        this.mInflater = LayoutInflater.from(context);
        this.maxResults = maxResults;
        this.photoCache = new LruCache(20);
        this.queryType = queryType;
        Resources res = this.mContext.getResources();
        this.contactsHeader = res.getString(2131165517);
        this.localHeader = res.getString(2131165516);
        this.remoteHeader = res.getString(2131165518);
        this.moreLabel = res.getString(2131165519);
        this.primaryTextColor = res.getColor(2131492896);
        this.secondaryTextColor = res.getColor(2131492898);
        // Type 0 selects the email query and 1 the phone query; any other value logs an error and
        // falls back to email.
        if (queryType == 0)
            this.query = Queries.EMAIL;
        else if (queryType == 1){
            this.query = Queries.PHONE;
        } else {
            this.query = Queries.EMAIL;
            EmailLog.e("AsusRecipientAdapter", "Unsupported query type: " + queryType);
        }

        // Network state is read only here, so later connectivity changes do not alter which
        // directories are searched.
        updateNetworkState();
    }

    /**
     * The constraint becomes a path segment, and limit and directory become query parameters. For
     * example, "ann", 70 and 0 give .../ann?limit=70&directory=0 on the query's filter URI.
     */
    Uri buildSearchUri(CharSequence constraint, int limit, long directoryId) {
        Uri.Builder uriBuilder = this.query.getContentFilterUri().buildUpon();
        uriBuilder.appendPath(constraint.toString());
        uriBuilder.appendQueryParameter("limit", String.valueOf(limit));
        uriBuilder.appendQueryParameter("directory", String.valueOf(directoryId));
        return uriBuilder.build();
    }

    /**
     * Copies entries in order into a new list until the counter passes maxResults or the input
     * runs out. Header rows count like any other row.
     */
    final List limitEntries(List entries, Set seenAddresses) {
        ArrayList limited = new ArrayList();
        int i = 0;
        Iterator iterator = entries.iterator();
        while (true) {
            if ((i > this.maxResults) || (!iterator.hasNext()))
                return limited;
            AsusRecipientEntry entry = (AsusRecipientEntry) iterator.next();
            limited.add(entry);
            ++i;
        }
    }

    /**
     * Each remote directory gets its own filter. The filters all share the local result's entry
     * list and address set and all receive the same limit, and filter() then runs each of them
     * asynchronously.
     */
    void startDirectorySearches(CharSequence constraint, AsusRecipientAdapter$LocalSearchFilterResult localSearchResult, int limit) {
        Iterator iterator = localSearchResult.directoryList.iterator();
        while (iterator.hasNext()) {
            AsusRecipientAdapter$DirectorySearchParams searchParams = (AsusRecipientAdapter$DirectorySearchParams) iterator.next();
            searchParams.constraint = constraint;
            searchParams.filter = new AsusRecipientAdapter$DirectoryFilter(this, localSearchResult.directoryEntries, localSearchResult.seenAddresses, searchParams);
            searchParams.filter.setLimit(limit);
            searchParams.filter.filter(constraint);
        }
    }

    /**
     * A null or empty cursor adds nothing, not even the header. Otherwise the header is written
     * once, before the first row, because addEntry always returns true.
     */
    void collectEntries(String header, List entries, Set seenAddresses, Cursor cursor, long directoryId) {
        boolean headerAdded = false;
        if (cursor == null)
            return;
        if (cursor.getCount() <= 0)
            return;
        while (true) {
            if (!cursor.moveToNext()) {

                return;
            }
            headerAdded = addEntry(headerAdded, header, new AsusRecipientAdapter$TemporaryEntry(cursor, directoryId), entries, seenAddresses);
        }
    }

    /**
     * Records the address, picks the email (or else the display name) as the match text, then
     * appends the header if it is not yet added, followed by a person entry.
     */
    private boolean addEntry(boolean headerAdded, String header, AsusRecipientAdapter$TemporaryEntry row, List entries, Set seenAddresses) {
        String matchText = null;
        boolean highlighted = true;
        // The address is added even when it is null or already present; the set only grows by
        // distinct values.
        seenAddresses.add(row.email);
        if (!TextUtils.isEmpty(row.email)) {
            matchText = row.email;
        }
        else if (!TextUtils.isEmpty(row.mDisplayName)) {
            matchText = row.mDisplayName;
        }
        // With no suffix, each row stays highlighted. Otherwise the lowercased match text must end
        // with the suffix: "Ann" with suffix "nn" stays highlighted, and with suffix "bo" it does
        // not.
        if ((matchText != null) && (!TextUtils.isEmpty(matchText)) && (!TextUtils.isEmpty(this.searchSuffix))) {
            highlighted = matchText.toLowerCase().endsWith(this.searchSuffix);
        }
        if (!headerAdded) {
            entries.add(AsusRecipientEntry.createHeader(header));
        }
        entries.add(AsusRecipientEntry.createEntry(row.mDisplayName, row.nameSource, row.email, row.emailType, row.label, row.dataId, row.contactId, row.lookupKey, row.lookupUri, highlighted));
        return true;
    }

    /**
     * Returns true for text starting with '_' or '-', or for text containing any character that
     * SearchUtility.isAllowedChar rejects. Null or empty text returns false.
     */
    final boolean isSearchable(String text)
    {
        boolean searchable = false;
        if (!TextUtils.isEmpty(text)) {
            if ((text.charAt(0) == '_') || (text.charAt(0) == '-')) {
                searchable = true;
            } else {
                char[] chars = text.toCharArray();
                for (int i = 0; i < chars.length; i++) {
                    if (!SearchUtility.isAllowedChar(chars[i]))
                        return true;
                }
            }
        }
        return searchable;
    }

    /**
     * Called from filter worker threads. It removes the previous placeholder from this list before
     * adding a new "more" header at the end.
     */
    final synchronized void addPlaceholder(List entries) {
        if (this.placeholderEntry != null)
            entries.remove(this.placeholderEntry);
        this.placeholderEntry = AsusRecipientEntry.createHeader(this.moreLabel);
        entries.add(this.placeholderEntry);
    }

    /**
     * Removes and forgets the placeholder. Further calls do nothing until addPlaceholder runs
     * again.
     */
    final synchronized void removePlaceholder(List entries) {
        if (this.placeholderEntry != null) {
            entries.remove(this.placeholderEntry);
            this.placeholderEntry = null;
        }
    }

    /**
     * An observer must be set through setEntriesUpdatedObserver first, since it is called without
     * a null check.
     */
    final void setEntries(List entries) {
        this.cachedEntries = entries;
        this.entriesUpdatedObserver.onEntriesUpdated(entries);
        notifyDataSetChanged();
    }

    /**
     * filteredEntries wins when set and cachedEntries is the fallback. Both may be null, which
     * getCount reports as 0.
     */
    private List getEntries() {
        if (this.filteredEntries != null)
            return this.filteredEntries;

        return this.cachedEntries;
    }

    private void updateNetworkState(){
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);  
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();  

        if (activeNetwork != null && activeNetwork.isConnected())
            this.networkConnected = true;
        else
            this.networkConnected = false;
    }

    /**
     * Reads each directory row, builds search parameters for the remote ones and returns them in
     * cursor order, with the current account's directory moved near the front.
     */
    final List loadDirectories() {
        PackageManager packageManager = this.mContext.getPackageManager();
        ArrayList directories = new ArrayList();
        Cursor cursor = this.mContentResolver.query(AsusRecipientAdapter$DirectoryListQuery.URI, AsusRecipientAdapter$DirectoryListQuery.projection, null, null, null);
        AsusRecipientAdapter$DirectorySearchParams accountDirectory = null;
        while (cursor.moveToNext()) {
            long id = cursor.getLong(0);
            // Directory id 1 is skipped before any other column is read.
            if (id != 1){
                AsusRecipientAdapter$DirectorySearchParams searchParams = new AsusRecipientAdapter$DirectorySearchParams();
                String packageName = cursor.getString(4);
                int typeResourceId = cursor.getInt(5);
                searchParams.directoryId = id;
                searchParams.displayName = cursor.getString(3);
                searchParams.accountName = cursor.getString(1);
                searchParams.accountType = cursor.getString(2);
                // Skip the default and RSProvider directories, and the exchange directory while offline
                if (id != 0 && !"RSProvider".equals(searchParams.accountName) && (!"com.teltario.exchange".equals(searchParams.accountName) || this.networkConnected)){
                    if ((packageName != null) && (typeResourceId != 0)) {
                        try {
                            // The directory's type label comes from the owning package's
                            // resources; a missing package is logged and resolvedName stays null.
                            searchParams.resolvedName = packageManager.getResourcesForApplication(packageName).getString(typeResourceId);
                        } catch (PackageManager.NameNotFoundException e) {
                            EmailLog.e("AsusRecipientAdapter", "Cannot resolve directory name: " + typeResourceId + "@" + packageName, e);
                        }   
                    }
                    // The directory of the current account is kept aside and inserted at position 1
                    if ((this.account == null) || (!this.account.name.equals(searchParams.accountName)) || (!this.account.type.equals(searchParams.accountType))) {
                        directories.add(searchParams);
                    } else {
                        accountDirectory = searchParams;
                    }
                }
            }
        }//end while:

        // The current account's directory goes in at index 1, right after the first directory
        // found, or first when it is the only one.
        if (accountDirectory != null) {
            directories.add(Math.min(1, directories.size()), accountDirectory);
        }
        if (cursor != null) {
            cursor.close();
        }
        return directories;
    }

    final void showAllEntries() {
        this.filteredEntries = this.cachedEntries;
    }

    /**
     * With this cleared, getEntries falls back to cachedEntries, so the next setEntries call is
     * shown directly.
     */
    final void clearFilteredEntries()
    {
        this.filteredEntries = null;
    }

    @Override
    public void onAccountSelected(Account selectedAccount) {
        if (selectedAccount != null) {
            this.searchSuffix = Utility.getEmailAddressPart(selectedAccount.name, true);
            if (this.searchSuffix != null) {
                this.searchSuffix = this.searchSuffix.toLowerCase();
            }
            this.account = new Account(selectedAccount.name, "com.teltario.email");
        }
    }

    public void setEntriesUpdatedObserver(AsusRecipientAdapter$EntriesUpdatedObserver observer) {
        this.entriesUpdatedObserver = observer;
    }

    /**
     * The suffix is stored as given, unlike in onAccountSelected. Because the match text is
     * lowercased before endsWith, a suffix with uppercase letters never matches.
     */
    public void setSearchSuffix(String suffix) {
        this.searchSuffix = suffix;
    }

    protected int getDefaultPhotoResId() {
        return 2130837766;
    }

    protected int getDisplayNameViewId() {
        return android.R.id.title;
    }

    protected int getLabelViewId() {
        return android.R.id.text1;
    }

    /**
     * Entry type 1 (header) gets one layout and every other type gets the other.
     */
    protected int getLayoutResId(int entryType) {
        return (entryType == 1) ? 2130968615 : 2130968616;
    }

    protected int getPhotoViewId() {
        return android.R.id.icon;
    }

    @Override
    public int getCount() {
        List entries = getEntries();
        return ((entries != null) ? entries.size() : 0);
    }

    @Override
    public Filter getFilter() {
        return new AsusRecipientAdapter$LocalSearchFilter(this);
    }

    @Override
    public Object getItem(int position)
    {
        return getEntries().get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for person rows and 1 for headers, matching the two types from
        // getViewTypeCount, so a recycled view handed to getView has the layout for its type.
        return ((AsusRecipientEntry)getEntries().get(position)).getEntryType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        AsusRecipientEntry entry = (AsusRecipientEntry)getEntries().get(position);
        String displayName = entry.getDisplayName();
        String address = entry.getEmail();
        int entryType = entry.getEntryType();
        if (convertView== null)
            convertView = this.mInflater.inflate(getLayoutResId(entryType), parent, false);

        // Person rows are handled here; any other type is drawn as a header.
        if (entryType == 0){
            convertView.setId(0);
            // Without a distinct display name, the address becomes the title and no label is shown
            if (TextUtils.isEmpty(displayName) || (TextUtils.equals(displayName, address))) {
                displayName = address;
                address = null;
            }
            TextView displayNameView = (TextView)convertView.findViewById(getDisplayNameViewId());
            TextView labelView = (TextView)convertView.findViewById(getLabelViewId());
            ImageView photoView = (ImageView)convertView.findViewById(getPhotoViewId());
            displayNameView.setText(displayName);
            if (!TextUtils.isEmpty(address))
                labelView.setText(address);
            else
                labelView.setText(null);

            displayNameView.setVisibility(View.VISIBLE);
            if (photoView != null) {
                photoView.setVisibility(View.VISIBLE);
                byte[] photoBytes = entry.getPhotoBytes();
                // Stored bytes are decoded on every bind; without them the default photo resource
                // is shown.
                if ((photoBytes != null) && (photoView != null))
                    photoView.setImageBitmap(BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length));
                else
                    photoView.setImageResource(getDefaultPhotoResId());

            }
            // Unhighlighted rows turn the label red, and the name too when no separate address
            // line is shown.
            if (entry.isHighlighted()) {
                labelView.setTextColor(this.secondaryTextColor);
                displayNameView.setTextColor(this.primaryTextColor);
            } else {
                labelView.setTextColor(Color.RED);
                if (TextUtils.isEmpty(address))
                    displayNameView.setTextColor(Color.RED);
                else
                    displayNameView.setTextColor(this.primaryTextColor);
            }
            Utils.disableAirView(labelView);
            Utils.disableAirView(displayNameView);

        } else {
            convertView.setId(1);
            // The header text is the entry's display name, which createHeader fills with the
            // header string.
            TextView headerView = (TextView)convertView.findViewById(2131755143);
            headerView.setText(displayName);
            Utils.disableAirView(headerView);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are not selectable, so only person rows can be picked.
        return ((AsusRecipientEntry)getEntries().get(position)).isSelectable();
    }

    public int getQueryType() {
        return this.queryType;
    }

}
