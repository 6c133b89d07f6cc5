package com.android.email.utils;

import android.content.Context;

import com.android.email.Preferences;
import com.android.emailcommon.utility.Utility;

public class BodyTextFontSize {
    public static int scaleFontSize(int size) {
        final float MESSAGE_FONT_SCALE = 0.6f;

        // E.g. 20 gives 12, and 21 gives 12.6, rounded to 13.
        return Math.round(size * MESSAGE_FONT_SCALE);
    }

    public static String readFontSize(Context context, int mMessageContentBlocks) {
        // Returned as is when mMessageContentBlocks is 0 and context is null.
        String fontSize = "20";
        //Get the body text font size
        if (mMessageContentBlocks == 0) {
            // The default body text font size is 20;
            // "filePath" is the disk path of the file that stores the body text font size,
            // so that every activity with a body text font size adjustment view shares the same size.
            if (context != null) {
                String filePath = context.getCacheDir() + "\\" + "text_font_size" + ".txt";
                // Same path that saveFontSize writes to, with "20" passed as the fallback value.
                fontSize = Utility.readFileToString(filePath, "20");
            }
        } else {
            // The reader page keeps its body text font size in the shared preferences.
            fontSize = Preferences.getInstance(context).getPreferenceString("text_message_font_size");
        }
        return fontSize;
    }

    public static int getScaledFontSize(Context context, int mMessageContentBlocks) {
        String fontSize = BodyTextFontSize.readFontSize(context, mMessageContentBlocks);
        // Throws NumberFormatException if the stored value is not an integer string.
        int baseSize = Integer.parseInt(fontSize);
        return BodyTextFontSize.scaleFontSize(baseSize);
    }

    public static void saveFontSize (Context context, String progressStringToSave) {
        if (context != null) {
            String filePath = context.getCacheDir() + "\\" + "text_font_size" + ".txt";

            Utility.writeStringToFile(filePath, progressStringToSave);
        }
    }
}
