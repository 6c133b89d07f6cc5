/*
 * Carries the local search's outcome to the UI thread. It holds the limited list to show, plus the
 * full list, the address set and the directory list that remote searches continue from.
 */
package com.android.email.chips;

import java.util.List;
import java.util.Set;

class AsusRecipientAdapter$LocalSearchFilterResult
{
    public final List entries;
    public final List directoryEntries;
    public final Set seenAddresses;
    public final List directoryList;

    public AsusRecipientAdapter$LocalSearchFilterResult(List entries, List sharedEntries, Set addresses, List dirList)
    {
        this.entries = entries;
        this.directoryEntries = sharedEntries;
        this.seenAddresses = addresses;
        this.directoryList = dirList;
    }
}
