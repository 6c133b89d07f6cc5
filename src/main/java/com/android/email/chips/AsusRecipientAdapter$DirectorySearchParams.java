/*
 * Describes one remote directory to search. It is filled from a directory row, and it is given its
 * constraint and its own filter when the searches start.
 */
package com.android.email.chips;

public final class AsusRecipientAdapter$DirectorySearchParams
{
    public long directoryId;
    public String displayName;
    public String accountName;
    public String accountType;
    public String resolvedName;
    public CharSequence constraint;
    public AsusRecipientAdapter$DirectoryFilter filter;
}
