/*
 * Decides which characters search input may contain: only characters in the Bopomofo or spacing
 * modifier letter blocks, plus '_' and '-'.
 */
package com.android.emailcommon.utility;

import android.util.Log;

public class SearchUtility {

    public static boolean isAllowedChar(char searchChar) {
        boolean allow = true;

        // A character outside any block gives null, which matches none of the block checks.
        Character.UnicodeBlock block = Character.UnicodeBlock.of(searchChar);
        try {
            /* search must allow those blocks */
            allow = (block == Character.UnicodeBlock.BOPOMOFO)
                    || (block == Character.UnicodeBlock.SPACING_MODIFIER_LETTERS)
                    || (searchChar == '_') || (searchChar == '-');
        } catch (Exception ex) {
            Log.e("Email", "Unable to filter these unicode blocks: " + ex);
        }

        return allow;
    }
}
