/*
 * Computes and caches the pixel positions for drawing one message list row. getCoordinates keys
 * the cache by view type and width, runs compute once on a miss, and returns the shared instance
 * afterwards. compute derives every field from an 8dp pad, a 24dp icon size and the line heights
 * of three text sizes, so the fields hold values only after compute. clearCache drops all entries.
 */
package com.android.email.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextPaint;

import java.util.HashMap;

/**
 * Positions of everything MessageListItemV2 draws, and its touch zones, for one view type and row
 * width (0 collapsed group, 1 single message, 2 child, 3 expanded group header, 4 compressed
 * child). They are worked out from the row's text sizes and the screen density, and cached.
 */
public class MessageListItemCoordinatesV2 {
    /**
     * Guarded by the synchronized static methods; entries are shared between callers, so their
     * fields are read, not changed.
     */
    private static final HashMap<String, MessageListItemCoordinatesV2> sCache =
            new HashMap<String, MessageListItemCoordinatesV2>();

    int height;

    int senderTouchLeft, senderTouchTop, senderTouchRight, senderTouchBottom;
    int flagTouchLeft, flagTouchTop, flagTouchRight, flagTouchBottom;
    int countTouchMargin, countTouchTop, countTouchRight, countTouchBottom;
    int undoTouchLeft, undoTouchTop, undoTouchRight, undoTouchBottom;

    int backgroundX, backgroundY;
    int accountColorLeft, accountColorTop, accountColorRight, accountColorBottom;
    int importanceX, importanceY, importanceShiftedY;
    int specialIconX, specialIconY;
    int groupIconX, groupIconY;
    int overlayX, overlayY;

    int senderLeft, senderX, senderY, senderMaxLines;
    int subjectLeft, subjectX, subjectY, subjectMaxLines;
    int snippetLeft, snippetX, snippetY, snippetMaxLines;

    int firstIconX, secondIconX, thirdIconX, iconY;
    int flagX, flagY;
    int dateRight;
    int countTop, countHeight, countRight, countMinWidth;

    int dividerLeft, dividerTop, dividerRight, dividerBottom;
    int expandedDividerLeft, expandedDividerTop, expandedDividerRight, expandedDividerBottom;

    private MessageListItemCoordinatesV2() {
    }

    public static synchronized void clearCache() {
        sCache.clear();
    }

    public static int getItemHeight(Context context, int viewType, int width) {
        return getCoordinates(context, viewType, width).height;
    }

    public static synchronized MessageListItemCoordinatesV2 getCoordinates(Context context,
            int viewType, int width) {
        // For example, view type 2 at width 720 gives the key "2:720".
        final String key = viewType + ":" + width;
        MessageListItemCoordinatesV2 coordinates = sCache.get(key);
        if (coordinates == null) {
            coordinates = new MessageListItemCoordinatesV2();
            coordinates.compute(context.getResources(), viewType, width);
            sCache.put(key, coordinates);
        }
        return coordinates;
    }

    private static int lineHeight(Resources res, int textSizeId) {
        final TextPaint paint = new TextPaint();
        paint.setTextSize(res.getDimensionPixelSize(textSizeId));
        final Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // Ascent is negative in font metrics, so ascent -30 and descent 8 give a line height of
        // 38.
        return metrics.descent - metrics.ascent;
    }

    private void compute(Resources res, int viewType, int width) {
        final float density = res.getDisplayMetrics().density;
        // At density 2.0, pad is 16 and icon is 48, so text starts at senderLeft = 2*16+48 = 80.
        final int pad = Math.round(8 * density);
        final int icon = Math.round(24 * density);
        final int senderHeight = lineHeight(res, 2131296410);
        final int subjectHeight = lineHeight(res, 2131296411);
        final int snippetHeight = lineHeight(res, 2131296412);
        final boolean compact = viewType == 2 || viewType == 4;

        // Left column: group icon, importance and special icons; text starts right of it.
        groupIconX = pad;
        groupIconY = pad;
        overlayX = pad;
        overlayY = pad;
        senderLeft = 2 * pad + icon;
        subjectLeft = senderLeft;
        snippetLeft = senderLeft;
        senderX = senderLeft;
        subjectX = subjectLeft;
        snippetX = snippetLeft;

        // Rows: sender, then subject (headers only), then snippet.
        senderMaxLines = 1;
        subjectMaxLines = 1;
        // Compact types 2 and 4 allow one snippet line and put the snippet on the subject's row;
        // the other types allow two.
        snippetMaxLines = compact ? 1 : 2;
        senderY = compact ? pad / 2 : pad;
        subjectY = senderY + senderHeight;
        snippetY = compact ? subjectY : subjectY + subjectHeight;
        switch (viewType) {
            case 3:
                // Header example: pad 16, senderHeight 38, icon 48 gives 16+48+16 = 80.
                height = senderY + Math.max(senderHeight, icon) + pad;
                break;
            case 2:
            case 4:
                height = snippetY + snippetHeight + pad / 2;
                break;
            default:
                // Default example with pad 16 and 38px lines: senderY 16, subjectY 54, snippetY
                // 92, height 92+2*38+16 = 184.
                height = snippetY + snippetMaxLines * snippetHeight + pad;
                break;
        }
        importanceX = pad;
        importanceY = subjectY;
        importanceShiftedY = snippetY;
        specialIconX = pad;
        specialIconY = subjectY;

        // Right side: the flag at the edge, the three state icons left of it on the sender row.
        flagX = width - pad - icon;
        flagY = senderY;
        // With width 720, pad 16 and icon 48: flagX 656, thirdIconX 600, secondIconX 552,
        // firstIconX 504.
        thirdIconX = flagX - pad / 2 - icon;
        secondIconX = thirdIconX - icon;
        firstIconX = secondIconX - icon;
        iconY = senderY;
        dateRight = width - pad;

        // Count badge: on the sender row of an expanded header, on the snippet row otherwise.
        countHeight = Math.round(20 * density);
        countMinWidth = Math.round(28 * density);
        // Both branches give width minus pad, because dateRight is also width minus pad.
        countRight = viewType == 3 ? width - pad : dateRight;
        countTop = viewType == 3 ? senderY : snippetY;

        backgroundX = 0;
        backgroundY = 0;
        accountColorLeft = 0;
        accountColorTop = 0;
        accountColorRight = Math.round(4 * density);
        accountColorBottom = height;

        // Touch zones (exclusive bounds): sender is the left column, flag the right top corner.
        senderTouchLeft = -1;
        senderTouchTop = -1;
        senderTouchRight = senderLeft - pad / 2;
        senderTouchBottom = height + 1;
        flagTouchLeft = flagX - pad;
        flagTouchTop = -1;
        flagTouchRight = width + 1;
        flagTouchBottom = flagY + icon + pad;
        countTouchMargin = pad;
        countTouchTop = countTop - pad;
        countTouchRight = width + 1;
        countTouchBottom = countTop + countHeight + pad;
        // The undo zone is the middle strip between the sender zone and the flag zone.
        undoTouchLeft = senderTouchRight;
        undoTouchTop = -1;
        undoTouchRight = flagTouchLeft;
        undoTouchBottom = height + 1;

        // The divider is the rounded density thick, but at least 1px; the expanded divider is
        // twice that.
        final int line = Math.max(1, Math.round(density));
        dividerLeft = 0;
        dividerRight = width;
        dividerTop = height - line;
        dividerBottom = height;
        expandedDividerLeft = 0;
        expandedDividerRight = width;
        expandedDividerTop = height - 2 * line;
        expandedDividerBottom = height;
    }
}
