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

/**
 * Autocomplete adapter for recipients. The list mixes header rows (type 1) and person rows (type
 * 0). LocalSearchFilter fills it from the "RSProvider" directory and the default contacts
 * directory. One DirectoryFilter per remaining directory then appends to the same list.
 */
public class AsusRecipientAdapter extends BaseAdapter implements Filterable, AccountSpecifier {
    final String contactsHeader;
    final ContentResolver mContentResolver;
    private final Context mContext;
    final Handler mHandler;
    private final LayoutInflater mInflater;
    private String searchSuffix;
    final String localHeader;
    final int maxResults;
    private final String moreLabel;
    private final int primaryTextColor;
    private final int queryType;
    final String remoteHeader;
    private final int secondaryTextColor;
    private AsusRecipientEntry placeholderEntry;
    CharSequence lastConstraint;
    private Account account;
    private List filteredEntries;
    private List cachedEntries;
    final LruCache photoCache;
    final Queries$Query query;
    private AsusRecipientAdapter$EntriesUpdatedObserver entriesUpdatedObserver;

    private boolean networkConnected = false;

    /**
     * Uses up to 100 results and query type 0, which selects email addresses.
     */
    public AsusRecipientAdapter(Context context)
    {
        this(context, 100, 0);
    }

    public AsusRecipientAdapter(Context context, int maxResults, int queryType) {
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
        // Type 0 means email and 1 means phone. Any other value falls back to email and is only
        // logged.
        if (queryType == 0)
            this.query = Queries.EMAIL;
        else if (queryType == 1){
            this.query = Queries.PHONE;
        } else {
            this.query = Queries.EMAIL;
            EmailLog.e("AsusRecipientAdapter", "Unsupported query type: " + queryType);
        }

        // Read once here. loadDirectories uses it to leave out the exchange directory while
        // offline, so later connectivity changes are not seen.
        updateNetworkState();
    }

    /**
     * The constraint becomes a path segment, and limit and directory become query parameters. For
     * example, "ann", 100, 0 gives <filter uri>/ann?limit=100&directory=0.
     */
    Uri buildSearchUri(CharSequence paramCharSequence, int paramInt, long paramLong) {
        Uri.Builder uriBuilder = this.query.getContentFilterUri().buildUpon();
        uriBuilder.appendPath(paramCharSequence.toString());
        uriBuilder.appendQueryParameter("limit", String.valueOf(paramInt));
        uriBuilder.appendQueryParameter("directory", String.valueOf(paramLong));
        return uriBuilder.build();
    }

    /**
     * The counter is checked before each add and headers count too. With maxResults 100, up to 101
     * rows are copied. The original list is left as it is.
     */
    final List limitEntries(List paramList, Set paramSet) {
        ArrayList localArrayList = new ArrayList();
        int i = 0;
        Iterator localIterator = paramList.iterator();
        while (true) {
            if ((i > this.maxResults) || (!localIterator.hasNext()))
                return localArrayList;
            AsusRecipientEntry localAsusRecipientEntry = (AsusRecipientEntry) localIterator.next();
            localArrayList.add(localAsusRecipientEntry);
            ++i;
        }
    }

    /**
     * Every directory filter shares the same entry list and seen-address set, so results pile up
     * across directories. Each filter runs asynchronously on its own worker thread.
     */
    void startDirectorySearches(CharSequence paramCharSequence, AsusRecipientAdapter$LocalSearchFilterResult paramAsusRecipientAdapter$LocalSearchFilterResult, int paramInt) {
        Iterator localIterator = paramAsusRecipientAdapter$LocalSearchFilterResult.directoryList.iterator();
        while (localIterator.hasNext()) {
            AsusRecipientAdapter$DirectorySearchParams localDirectorySearchParams = (AsusRecipientAdapter$DirectorySearchParams) localIterator.next();
            localDirectorySearchParams.constraint = paramCharSequence;
            localDirectorySearchParams.filter = new AsusRecipientAdapter$DirectoryFilter(this, paramAsusRecipientAdapter$LocalSearchFilterResult.directoryEntries, paramAsusRecipientAdapter$LocalSearchFilterResult.seenAddresses, localDirectorySearchParams);
            localDirectorySearchParams.filter.setLimit(paramInt);
            localDirectorySearchParams.filter.filter(paramCharSequence);
        }
    }

    /**
     * A null or empty cursor adds nothing, not even a header. The header is added with the first
     * row only, because addEntry always returns true.
     */
    void collectEntries(String paramString, List paramList, Set paramSet, Cursor paramCursor, long paramLong) {
        boolean flag = false;
        if (paramCursor == null)
            return;
        if (paramCursor.getCount() <= 0)
            return;
        while (true) {
            if (!paramCursor.moveToNext()) {

                return;
            }
            flag = addEntry(flag, paramString, new AsusRecipientAdapter$TemporaryEntry(paramCursor, paramLong), paramList, paramSet);
        }
    }

    /**
     * The address goes into the seen set even when it is null or already present. The row is
     * appended to the list either way, so the set size counts distinct addresses, not rows.
     */
    private boolean addEntry(boolean paramBoolean, String paramString, AsusRecipientAdapter$TemporaryEntry paramAsusRecipientAdapter$TemporaryEntry, List paramList, Set paramSet) {
        String str = null;
        boolean flag = true;
        paramSet.add(paramAsusRecipientAdapter$TemporaryEntry.email);
        if (!TextUtils.isEmpty(paramAsusRecipientAdapter$TemporaryEntry.email)) {
            str = paramAsusRecipientAdapter$TemporaryEntry.email;
        }
        else if (!TextUtils.isEmpty(paramAsusRecipientAdapter$TemporaryEntry.mDisplayName)) {
            str = paramAsusRecipientAdapter$TemporaryEntry.mDisplayName;
        }
        if ((str != null) && (!TextUtils.isEmpty(str)) && (!TextUtils.isEmpty(this.searchSuffix))) {
            flag = str.toLowerCase().endsWith(this.searchSuffix);
        }
        if (!paramBoolean) {
            paramList.add(AsusRecipientEntry.createHeader(paramString));
        }
        paramList.add(AsusRecipientEntry.createEntry(paramAsusRecipientAdapter$TemporaryEntry.mDisplayName, paramAsusRecipientAdapter$TemporaryEntry.nameSource, paramAsusRecipientAdapter$TemporaryEntry.email, paramAsusRecipientAdapter$TemporaryEntry.emailType, paramAsusRecipientAdapter$TemporaryEntry.label, paramAsusRecipientAdapter$TemporaryEntry.dataId, paramAsusRecipientAdapter$TemporaryEntry.contactId, paramAsusRecipientAdapter$TemporaryEntry.lookupKey, paramAsusRecipientAdapter$TemporaryEntry.lookupUri, flag));
        return true;
    }

    /**
     * Returns false for null or empty text. Returns true when the first character is '_' or '-',
     * or when any character is rejected by SearchUtility.isAllowedChar. Text made only of allowed
     * characters returns false.
     */
    final boolean isSearchable(String paramString)
    {
        boolean bool = false;
        if (!TextUtils.isEmpty(paramString)) {
            if ((paramString.charAt(0) == '_') || (paramString.charAt(0) == '-')) {
                bool = true;
            } else {
                char[] arrayOfChar = paramString.toCharArray();
                for (int i = 0; i < arrayOfChar.length; i++) {
                    if (!SearchUtility.isAllowedChar(arrayOfChar[i]))
                        return true;
                }
            }
        }
        return bool;
    }

    /**
     * Synchronized because directory filters call this from worker threads on the shared list.
     * Only one placeholder is tracked, so an earlier one is removed first. It is a header row, so
     * it cannot be selected.
     */
    final synchronized void addPlaceholder(List paramList) {
        if (this.placeholderEntry != null)
            paramList.remove(this.placeholderEntry);
        this.placeholderEntry = AsusRecipientEntry.createHeader(this.moreLabel);
        paramList.add(this.placeholderEntry);
    }

    /**
     * Does nothing when no placeholder is tracked.
     */
    final synchronized void removePlaceholder(List paramList) {
        if (this.placeholderEntry != null) {
            paramList.remove(this.placeholderEntry);
            this.placeholderEntry = null;
        }
    }

    /**
     * Requires setEntriesUpdatedObserver to have been called before any filter publishes. The
     * observer sees the list before the view is told to refresh.
     */
    final void setEntries(List paramList) {
        this.cachedEntries = paramList;
        this.entriesUpdatedObserver.onEntriesUpdated(paramList);
        notifyDataSetChanged();
    }

    /**
     * filteredEntries wins whenever it is set. The result can be null before the first publish.
     * getCount handles that case, but getItem, getView and isEnabled do not.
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
     * Leaves out directory ids 0 (ContactsContract Directory.DEFAULT) and 1
     * (Directory.LOCAL_INVISIBLE), the RSProvider account, and the exchange account while offline.
     * The default directory is searched separately by LocalSearchFilter.
     */
    final List loadDirectories() {
        PackageManager localPackageManager = this.mContext.getPackageManager();
        ArrayList localArrayList = new ArrayList();
        Cursor localCursor = this.mContentResolver.query(AsusRecipientAdapter$DirectoryListQuery.URI, AsusRecipientAdapter$DirectoryListQuery.projection, null, null, null);
        AsusRecipientAdapter$DirectorySearchParams asusDirectorySearchParams = null;
        while (localCursor.moveToNext()) {
            long id = localCursor.getLong(0);
            if (id != 1){
                AsusRecipientAdapter$DirectorySearchParams localDirectorySearchParams = new AsusRecipientAdapter$DirectorySearchParams();
                String str1 = localCursor.getString(4);
                int i = localCursor.getInt(5);
                localDirectorySearchParams.directoryId = id;
                localDirectorySearchParams.displayName = localCursor.getString(3);
                localDirectorySearchParams.accountName = localCursor.getString(1);
                localDirectorySearchParams.accountType = localCursor.getString(2);
                // Skip the default and RSProvider directories, and the exchange directory while offline
                if (id != 0 && !"RSProvider".equals(localDirectorySearchParams.accountName) && (!"com.teltario.exchange".equals(localDirectorySearchParams.accountName) || this.networkConnected)){
                    // The type label comes from the directory package's resources. When that
                    // package cannot be found, resolvedName stays null and the error is only
                    // logged.
                    if ((str1 != null) && (i != 0)) {
                        try {
                            String localObject = localPackageManager.getResourcesForApplication(str1).getString(i);
                            localDirectorySearchParams.resolvedName = localObject;
                        } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
                            EmailLog.e("AsusRecipientAdapter", "Cannot resolve directory name: " + i + "@" + str1, localNameNotFoundException);
                        }   
                    }
                    // The directory of the current account is kept aside and inserted at position 1
                    if ((this.account == null) || (!this.account.name.equals(localDirectorySearchParams.accountName)) || (!this.account.type.equals(localDirectorySearchParams.accountType))) {
                        localArrayList.add(localDirectorySearchParams);
                    } else {
                        asusDirectorySearchParams = localDirectorySearchParams;
                    }
                }
            }
        }//end while:

        // The current account's directory goes in at index 1, right after the first directory
        // found.
        if (asusDirectorySearchParams != null) {
            localArrayList.add(1, asusDirectorySearchParams);
        }
        if (localCursor != null) {
            localCursor.close();
        }
        return localArrayList;
    }

    /**
     * After this, both fields point at the same list object.
     */
    final void showAllEntries() {
        this.filteredEntries = this.cachedEntries;
    }

    final void clearFilteredEntries()
    {
        this.filteredEntries = null;
    }

    @Override
    public void onAccountSelected(Account paramAccount) {
        if (paramAccount != null) {
            this.searchSuffix = Utility.getEmailAddressPart(paramAccount.name, true);
            if (this.searchSuffix != null) {
                this.searchSuffix = this.searchSuffix.toLowerCase();
            }
            this.account = new Account(paramAccount.name, "Unknown");
        }
    }

    public void setEntriesUpdatedObserver(AsusRecipientAdapter$EntriesUpdatedObserver paramEntriesUpdatedObserver) {
        this.entriesUpdatedObserver = paramEntriesUpdatedObserver;
    }

    public void setSearchSuffix(String paramString) {
        this.searchSuffix = paramString;
    }

    protected int getDefaultPhotoResId() {
        return 2130837766;
    }

    protected int getDisplayNameViewId() {
        return 16908310;
    }

    protected int getLabelViewId() {
        return 16908308;
    }

    /**
     * Entry type 1 (header) gets its own layout. Every other type gets the person layout. This
     * must stay in step with getViewTypeCount.
     */
    protected int getLayoutResId(int entryType) {
        return (entryType == 1) ? 2130968615 : 2130968616;
    }

    protected int getPhotoViewId() {
        return 16908294;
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
    public Object getItem(int paramInt)
    {
        return getEntries().get(paramInt);
    }

    @Override
    public long getItemId(int paramInt)
    {
        // The position is used as the id, so ids are not stable across filter updates.
        return paramInt;
    }

    @Override
    public int getItemViewType(int paramInt) {
        return ((AsusRecipientEntry)getEntries().get(paramInt)).getEntryType();
    }

    @Override
    public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
    {
        // Reusing convertView is correct only because getItemViewType returns the entry type,
        // which makes the list hand back a view of the matching layout.
        AsusRecipientEntry localAsusRecipientEntry = (AsusRecipientEntry)getEntries().get(paramInt);
        String str1 = localAsusRecipientEntry.getDisplayName();
        String str2 = localAsusRecipientEntry.getEmail();
        int i = localAsusRecipientEntry.getEntryType();
        if (paramView== null)
            paramView = this.mInflater.inflate(getLayoutResId(i), paramViewGroup, false);

        if (i == 0){
            paramView.setId(0);
            // Without a distinct display name, the address becomes the title and no label is shown
            if (TextUtils.isEmpty(str1) || (TextUtils.equals(str1, str2))) {
                str1 = str2;
                str2 = null;
            }
            TextView localTextView1 = (TextView)paramView.findViewById(getDisplayNameViewId());
            TextView localTextView2 = (TextView)paramView.findViewById(getLabelViewId());
            ImageView localImageView = (ImageView)paramView.findViewById(getPhotoViewId());
            localTextView1.setText(str1);
            if (!TextUtils.isEmpty(str2))
                localTextView2.setText(str2);
            else
                localTextView2.setText(null);

            localTextView1.setVisibility(View.VISIBLE);
            if (localImageView != null) {
                localImageView.setVisibility(View.VISIBLE);
                byte[] arrayOfByte = localAsusRecipientEntry.getPhotoBytes();
                // The photo is decoded again on every bind. Entries without bytes show the default
                // photo.
                if ((arrayOfByte != null) && (localImageView != null))
                    localImageView.setImageBitmap(BitmapFactory.decodeByteArray(arrayOfByte, 0, arrayOfByte.length));
                else
                    localImageView.setImageResource(getDefaultPhotoResId());

            }
            // Highlighted rows use the theme colors. Other rows show the label in red, and the
            // title turns red only when no label line is shown.
            if (localAsusRecipientEntry.isHighlighted()) {
                localTextView2.setTextColor(this.secondaryTextColor);
                localTextView1.setTextColor(this.primaryTextColor);
            } else {
                localTextView2.setTextColor(Color.RED);
                if (TextUtils.isEmpty(str2))
                    localTextView1.setTextColor(Color.RED);
                else
                    localTextView1.setTextColor(this.primaryTextColor);
            }
            Utils.disableAirView(localTextView2);
            Utils.disableAirView(localTextView1);

        } else {
            paramView.setId(1);
            TextView headerView = (TextView)paramView.findViewById(2131755143);
            headerView.setText(str1);
            Utils.disableAirView(headerView);
        }

        return paramView;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two entry types, 0 (person) and 1 (header).
        return 2;
    }

    @Override
    public boolean isEnabled(int paramInt) {
        // Headers, including the "more" placeholder, cannot be clicked.
        return ((AsusRecipientEntry)getEntries().get(paramInt)).isSelectable();
    }

    public int getQueryType() {
        return this.queryType;
    }

}
