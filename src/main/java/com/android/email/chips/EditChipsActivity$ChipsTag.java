/*
 * Tag names and indices of the three tabs; the indices must match the To, Cc, Bcc order in which
 * setupTabs adds them.
 */
package com.android.email.chips;

class EditChipsActivity$ChipsTag {
    static int bccTabIndex;
    static String bccTabTag;
    static int ccTabIndex;
    static String ccTabTag;
    static int toTabIndex;
    static String toTabTag;

    private EditChipsActivity$ChipsTag() {
    }

    static {
        toTabTag = "to_tab";
        ccTabTag = "cc_tab";
        bccTabTag = "bcc_tab";
        toTabIndex = 0;
        ccTabIndex = 1;
        bccTabIndex = 2;
    }
}
