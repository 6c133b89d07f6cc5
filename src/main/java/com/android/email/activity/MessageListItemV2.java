/*
 * Custom-drawn list row that paints a message, a conversation thread or a group header straight
 * onto the canvas, with no child views. The adapter binds a row through bindConversation or
 * bindMessage, and both funnel into updateFromCursor. That method copies cursor columns into the
 * metadata object, chooses a view type, builds styled subject and preview text, and requests
 * layout. onMeasure takes the row height from MessageListItemCoordinatesV2, and onLayout fetches
 * that type's coordinates, works out column widths and builds the StaticLayouts that draw and
 * onDraw then paint. Bitmaps, paints and strings are static and shared by every row, loaded once
 * by the first constructor after resetCache. onTouchEvent hit-tests fixed zones and reports taps
 * back to the adapter.
 */
package com.android.email.activity;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.android.email.Email;
import com.android.email.Preferences;
import com.android.email.utils.ThemeUtils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.service.MessageFilter;
import com.android.emailcommon.utility.TextUtilities;
import com.google.common.base.Objects;

/**
 * Custom-drawn message list item.
 *
 * View types: 0 collapsed group, 1 single item or group header, 2 normal child,
 * 3 expanded group, 4 compressed child while a group is selected.
 */
public class MessageListItemV2 extends View {

    // Random work vars
    private SpannableStringBuilder mSubjectText;
    /**
     * Styled preview text, rebuilt in updateFromCursor only when its inputs change. onLayout wraps
     * it in a StaticLayout, and the first bind always builds it because mPreviewString starts null
     * and so differs from the new text.
     */
    private SpannableStringBuilder mPreviewText;
    /**
     * These three layouts are created in onLayout and only read in onDraw, so they stay null until
     * the first layout pass has run.
     */
    private StaticLayout mSenderLayout;       // First column: Sender text
    private StaticLayout mSubjectLayout;      // Second column: Subject text
    private StaticLayout mSnippetLayout;      // Preview/snippet text
    /**
     * Starts at 0, which matches no background resource, so the first draw always installs a
     * background.
     */
    private int mLastBackgroundResId;
    /**
     * Fetched in onLayout for the current view type and width. hitTest, onDraw and
     * drawTouchRegions all read it, so none of them may run before the first layout.
     */
    private MessageListItemCoordinatesV2 mCoordinates;


    // Immutable data
    private Context mContext;
    /**
     * Reassigned on every bind. draw, onDraw and onTouchEvent call into it, so a row must be bound
     * before it is drawn or touched.
     */
    private GroupedMessagesAdapter mAdapter;
    private ThreePaneLayout mPaneLayout;

    // Data derived from backing cursor, and/or set directly
    private GroupedMessagesAdapter$MessageListItemMetadata mCursorData
            = new GroupedMessagesAdapter$MessageListItemMetadata();
    /**
     * One of the view types listed in the class javadoc. It decides the height, the coordinates,
     * which parts are drawn and which touch zones are live.
     */
    private int mViewType;
    /**
     * Set in updateFromCursor. Only the pairs (1 with view type 3) and (5) change the sender
     * column, making it show the subject instead of a name.
     */
    private int mIndicatorType = -1;
    private int mViewWidth = 0;
    private int mViewHeight = 0;
    /**
     * Icon kind for each of the three left-to-right icon positions: 0 empty, 1 response state, 2
     * replied/forwarded, 3 attachment. drawStateIcon interprets the values and onLayout uses them
     * to find where the sender column must stop.
     */
    private int[] mIconSlots;
    private boolean mShowSpecialIcon = false;
    private String mUnreadCountText = "";
    private String mRelativeDateText = "";
    private String mSenderText = null;
    /**
     * 1 sender name, 2 recipient list, 3 subject; bit 8 is ORed in when a placeholder is shown.
     * onLayout matches exact values when deciding on highlighting, so a value with bit 8 set is
     * never highlighted.
     */
    private int mSenderTextFlags = 1;
    private String mSubjectString = null;
    private int mSubjectFlags = 3;
    private String mPreviewString = null;
    private int mPreviewFlags = 4;
    /**
     * 0 unflagged, 1 flagged, 2 completed. onDraw draws all three, but updateFromCursor and the
     * flag tap only ever store 0 or 1.
     */
    private int mFlagState = 0;

    // Touch state
    private int mTouchTarget = 0;

    // Search state
    private String mSearchQuery = null;
    /**
     * Adapter thread topic from the last bind. Its terms are highlighted in the subject, preview
     * and sender text, depending on the filter mode.
     */
    private String mHighlightText = null;

    // Layout data
    private int mSenderLayoutWidth = 0;
    private int mSubjectLayoutWidth = 0;
    private int mSnippetLayoutWidth = 0;

    // Background drawables
    private int mDefaultBackgroundResId;                    // what state drawable to use when normal
    /**
     * Both background ids are chosen in draw from the view type and the dark-theme preference.
     */
    private int mCompactBackgroundResId;                    // what state drawable to use when compact

    // Debug paint
    private static Paint debugPaint = null;

    // Background bitmaps
    private static Bitmap backgroundBitmap;
    private static Bitmap selectedBackgroundBitmap;

    // Cached icons/drawables
    private static Bitmap importanceHighIcon;
    private static Bitmap importanceLowIcon;
    private static Bitmap importanceUrgentIcon;
    private static Bitmap highlightIcon;
    private static Bitmap unansweredIcon;
    private static Bitmap answeredIcon;
    private static Bitmap repliedIcon;
    private static Bitmap forwardedIcon;
    private static Bitmap attachmentIcon;
    private static Bitmap multiAttachmentIcon;
    private static NinePatchDrawable unreadCountBackground;
    private static Bitmap unflaggedIcon;
    private static Bitmap flaggedIcon;
    private static Bitmap completedFlagIcon;
    private static Bitmap groupCollapsedIcon;
    private static Bitmap groupExpandedIcon;
    private static NinePatchDrawable expandedBackground;
    private static NinePatchDrawable collapsedBackground;
    private static Paint lightBarPaint;
    private static Paint darkBarPaint;
    private static Bitmap overlayIcon;

    // Cached strings
    private static String contentDescriptionPrefix;
    private static String defaultContentDescription;
    private static String noSubjectText;
    private static String noPreviewText;
    /**
     * Width of a reference string in the unread count paint. Count badges are widened past their
     * minimum only by the amount the count text exceeds this width.
     */
    private static int maxCountWidth = 0;
    /**
     * True means the shared statics still need loading. initResources clears it after loading, and
     * resetCache sets it again so the next constructed row reloads them.
     */
    private static boolean resourcesLoaded = true;
    private static String emptyDisplayName = "";
    private static String emptyAddress = "";

    // Paints for text items
    private static final TextPaint unreadTextPaint = new TextPaint();
    /**
     * Read and unread paint pairs for each text role. All are static, so a color or size change
     * applies to every row; sizes and typefaces are set once in initResources and colors in
     * updateTextColors.
     */
    private static final TextPaint readTextPaint = new TextPaint();
    private static final TextPaint unreadCompactPaint = new TextPaint();
    private static final TextPaint readCompactPaint = new TextPaint();
    private static final TextPaint unreadExpandedPaint = new TextPaint();
    private static final TextPaint readExpandedPaint = new TextPaint();
    private static final TextPaint unreadSubjectPaint = new TextPaint();
    private static final TextPaint readSubjectPaint = new TextPaint();
    private static final TextPaint unreadSecondaryPaint = new TextPaint();
    private static final TextPaint readSecondaryPaint = new TextPaint();
    private static final TextPaint unreadDatePaint = new TextPaint();
    private static final TextPaint readDatePaint = new TextPaint();
    private static final TextPaint unreadCountPaint = new TextPaint();
    private static final TextPaint readCountPaint = new TextPaint();

    // List item solid background color paints
    private static final ColorDrawable defaultBackground = new ColorDrawable();
    private static final ColorDrawable activatedBackground = new ColorDrawable();
    private static final ColorDrawable pressedBackground = new ColorDrawable();

    // Optional highlight paints
    private Paint highlightPaint = null;
    private Drawable leadingDrawable = null;
    private Drawable trailingDrawable = null;
    private Drawable topDrawable = null;
    private Drawable bottomDrawable = null;
    private Drawable centerDrawable = null;

    /**
     * Dark-theme preference value that the current paint colors were built for. onLayout compares
     * it with the live preference to decide whether to recolor. It stays null until
     * updateTextColors first runs.
     */
    private static Boolean cachedDarkMode;

    // Debugging
    private int mTouchCount = 0;

    // Debug support
    private void drawTouchRegions(Canvas canvasOut) {
        // Sender area
        canvasOut.drawRect(mCoordinates.senderTouchLeft, mCoordinates.senderTouchTop,
                mCoordinates.senderTouchRight, mCoordinates.senderTouchBottom, debugPaint);

        // Flag region
        if (mViewType != 3) {
            // Expanded groups (type 3) skip the flag box here, matching hitTest, which never
            // reports the flag zone for that type.
            canvasOut.drawRect(mCoordinates.flagTouchLeft, mCoordinates.flagTouchTop,
                    mCoordinates.flagTouchRight, mCoordinates.flagTouchBottom, debugPaint);
        }

        // Count badge
        if (mViewType == 0 || mViewType == 3) {
            // The left edge comes from mCountBadgeX, which onLayout sets, so the drawn zone widens
            // together with the badge.
            canvasOut.drawRect(mCountBadgeX - mCoordinates.countTouchMargin, mCoordinates.countTouchTop,
                    mCoordinates.countTouchRight, mCoordinates.countTouchBottom, debugPaint);
        }
    }

    /**
     * type is one value from mIconSlots; 0 and any unknown value draw nothing. The bitmap's
     * top-left corner is placed at (x, y).
     */
    private void drawStateIcon(Canvas canvas, int x, int y, int type) {
        switch (type) {
            case 1:
                // Response state 0 draws the answered icon and 2 draws the unanswered icon; 1,
                // which updateFromCursor never puts in a slot, and any other value draw nothing.
                switch (mCursorData.getResponseState()) {
                    case 0:
                        canvas.drawBitmap(answeredIcon, x, y, null);
                        break;
                    case 2:
                        canvas.drawBitmap(unansweredIcon, x, y, null);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Only bits 4 and 8 are looked at: 4 alone draws replied and 8 alone draws
                // forwarded. With both set the masked value is 12, matching neither case, so
                // nothing is drawn.
                switch (mCursorData.getFlags() & 0xc) {
                    case 4:
                        canvas.drawBitmap(repliedIcon, x, y, null);
                        break;
                    case 8:
                        canvas.drawBitmap(forwardedIcon, x, y, null);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Bit 2 takes priority, so attachment flags of 3 draw only the multi-attachment
                // icon and 1 draws the single icon.
                int attachCount = mCursorData.getAttachmentFlags();
                if ((attachCount & 2) != 0) {
                    canvas.drawBitmap(multiAttachmentIcon, x, y, null);
                    break;
                }
                if ((attachCount & 1) != 0) {
                    canvas.drawBitmap(attachmentIcon, x, y, null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Every construction passes through initResources, but the shared statics are decoded only
     * when resourcesLoaded is set.
     */
    public MessageListItemV2(Context context) {
        super(context);
        initResources(context);
    }

    /**
     * mContext is stored for every instance, while the static block runs once per resetCache. Icon
     * variants follow ThemeUtils.isDarkTheme at load time, so switching those icons to another
     * theme needs resetCache and a newly constructed row.
     */
    private void initResources(Context context) {
        mContext = context;
        if (resourcesLoaded) {
            Resources res = context.getResources();
            contentDescriptionPrefix = res.getString(2131165776) + ", ";
            defaultContentDescription = res.getString(2131165777);
            noSubjectText = res.getString(2131165532);
            noPreviewText = res.getString(2131165533);
            backgroundBitmap = BitmapFactory.decodeResource(res, 2130837520);
            selectedBackgroundBitmap = BitmapFactory.decodeResource(res, 2130837521);
            if (ThemeUtils.isDarkTheme()) {
                importanceHighIcon = BitmapFactory.decodeResource(res, 2130837711);
                importanceLowIcon = BitmapFactory.decodeResource(res, 2130837681);
            } else {
                importanceHighIcon = BitmapFactory.decodeResource(res, 2130837710);
                importanceLowIcon = BitmapFactory.decodeResource(res, 2130837680);
            }
            importanceUrgentIcon = BitmapFactory.decodeResource(res, 2130837712);
            highlightIcon = BitmapFactory.decodeResource(res, 2130837713);
            unansweredIcon = BitmapFactory.decodeResource(res, 2130837682);
            answeredIcon = BitmapFactory.decodeResource(res, 2130837696);
            repliedIcon = BitmapFactory.decodeResource(res, 2130837684);
            forwardedIcon = BitmapFactory.decodeResource(res, 2130837686);
            if (ThemeUtils.isDarkTheme()) {
                attachmentIcon = BitmapFactory.decodeResource(res, 2130837693);
                multiAttachmentIcon
                        = BitmapFactory.decodeResource(res, 2130837691);
            } else {
                attachmentIcon = BitmapFactory.decodeResource(res, 2130837692);
                multiAttachmentIcon
                        = BitmapFactory.decodeResource(res, 2130837690);
            }
            unreadCountBackground = (NinePatchDrawable)res.getDrawable(
                    ThemeUtils.isDarkTheme() ? 2130837727
                                             : 2130837726);
            unflaggedIcon = BitmapFactory.decodeResource(res, 2130837695);
            flaggedIcon = BitmapFactory.decodeResource(res, 2130837694);
            completedFlagIcon = BitmapFactory.decodeResource(res, 2130837532);
            if (ThemeUtils.isDarkTheme()) {
                groupCollapsedIcon
                        = BitmapFactory.decodeResource(res, 2130837528);
                groupExpandedIcon
                        = BitmapFactory.decodeResource(res, 2130837530);
            } else {
                groupCollapsedIcon
                        = BitmapFactory.decodeResource(res, 2130837527);
                groupExpandedIcon
                        = BitmapFactory.decodeResource(res, 2130837529);
            }
            expandedBackground
                    = (NinePatchDrawable) res.getDrawable(2130837516);
            collapsedBackground
                    = (NinePatchDrawable) res.getDrawable(2130837514);
            // In the dark theme both bar paints get the same color resource; the light theme uses
            // separate colors for the light and dark bars.
            lightBarPaint = new Paint();
            lightBarPaint.setColor(
                    res.getColor(ThemeUtils.isDarkTheme() ? 2131493012
                                                          : 2131492976));
            darkBarPaint = new Paint();
            darkBarPaint.setColor(
                    res.getColor(ThemeUtils.isDarkTheme() ? 2131493012
                                                          : 2131492977));
            overlayIcon = BitmapFactory.decodeResource(res, 2130837519);

            unreadTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
            readTextPaint.setTypeface(Typeface.DEFAULT);
            unreadCompactPaint.setTypeface(Typeface.DEFAULT_BOLD);
            readCompactPaint.setTypeface(Typeface.DEFAULT);
            unreadExpandedPaint.setTypeface(Typeface.DEFAULT_BOLD);
            readExpandedPaint.setTypeface(Typeface.DEFAULT);
            unreadSubjectPaint.setTypeface(Typeface.DEFAULT_BOLD);
            readSubjectPaint.setTypeface(Typeface.DEFAULT);
            unreadSecondaryPaint.setTypeface(Typeface.DEFAULT_BOLD);
            readSecondaryPaint.setTypeface(Typeface.DEFAULT);
            unreadDatePaint.setTypeface(Typeface.DEFAULT_BOLD);
            readDatePaint.setTypeface(Typeface.DEFAULT);
            unreadCountPaint.setTypeface(Typeface.DEFAULT_BOLD);
            readCountPaint.setTypeface(Typeface.DEFAULT);

            // Sender text in every view type shares one size; subject, secondary, date and count
            // paints each get their own dimension.
            unreadTextPaint.setTextSize(res.getDimensionPixelSize(2131296410));
            readTextPaint.setTextSize(res.getDimensionPixelSize(2131296410));
            unreadCompactPaint.setTextSize(res.getDimensionPixelSize(2131296410));
            readCompactPaint.setTextSize(res.getDimensionPixelSize(2131296410));
            unreadExpandedPaint.setTextSize(res.getDimensionPixelSize(2131296410));
            readExpandedPaint.setTextSize(res.getDimensionPixelSize(2131296410));
            unreadSubjectPaint.setTextSize(
                    res.getDimensionPixelSize(2131296411));
            readSubjectPaint.setTextSize(
                    res.getDimensionPixelSize(2131296411));
            unreadSecondaryPaint.setTextSize(
                    res.getDimensionPixelSize(2131296412));
            readSecondaryPaint.setTextSize(
                    res.getDimensionPixelSize(2131296412));
            unreadDatePaint.setTextSize(
                    res.getDimensionPixelSize(2131296413));
            readDatePaint.setTextSize(
                    res.getDimensionPixelSize(2131296413));
            unreadCountPaint.setTextSize(
                    res.getDimensionPixelSize(2131296414));
            readCountPaint.setTextSize(
                    res.getDimensionPixelSize(2131296414));
            // updateTextColors reads mContext, which is why mContext is assigned at the top of
            // this method before the static block.
            updateTextColors();

            unreadTextPaint.setAntiAlias(true);
            readTextPaint.setAntiAlias(true);
            unreadCompactPaint.setAntiAlias(true);
            readCompactPaint.setAntiAlias(true);
            unreadExpandedPaint.setAntiAlias(true);
            readExpandedPaint.setAntiAlias(true);
            unreadSubjectPaint.setAntiAlias(true);
            readSubjectPaint.setAntiAlias(true);
            unreadSecondaryPaint.setAntiAlias(true);
            readSecondaryPaint.setAntiAlias(true);
            unreadDatePaint.setAntiAlias(true);
            readDatePaint.setAntiAlias(true);
            unreadCountPaint.setAntiAlias(true);
            readCountPaint.setAntiAlias(true);

            // Measured only after typeface and size have been set above, since measureText depends
            // on both.
            maxCountWidth = (int) unreadCountPaint.measureText(res.getString(2131166030));

            // Default and pressed backgrounds use the same color resource; activated uses a
            // separate one.
            defaultBackground.setColor(res.getColor(2131492968));
            activatedBackground.setColor(res.getColor(2131492972));
            pressedBackground.setColor(res.getColor(2131492968));

            // Initialize the debug paint
            debugPaint = new Paint();
            debugPaint.setColor(0xabe0fe46);

            // Init done
            resourcesLoaded = false;
        }
    }

    /**
     * Central bind step. It compares the previous metadata with the new cursor row so that spans
     * and the relative date are rebuilt only when needed. It ends with requestLayout, because
     * widths and StaticLayouts depend on the new view type and text.
     */
    private void updateFromCursor(GroupedMessagesAdapter adapter, ThreePaneLayout paneLayout,
            Cursor cursor, boolean isGroup, boolean forceExpanded, boolean scrolling) {
        mAdapter = adapter;
        mPaneLayout = paneLayout;
        boolean titleChanged;
        boolean previewChanged;
        boolean readChanged;
        String newSenderText;
        String newTitleText;
        String newPreviewText;

        // Snag the last conversation
        long lastConversationId = mCursorData.getMessageId();

        // Snag the last date timestamp
        long lastDateLong = mCursorData.getTimestamp();

        // Save off the old read state
        boolean wasRead = mCursorData.isRead();

        // Update the data
        mCursorData.readFromCursor(cursor, true);

        // Reset the touch count if this is a different conversation
        if (mCursorData.getMessageId() != lastConversationId) {
            // mTouchCount counts sender taps on one message. It restarts when the row is rebound
            // to another id, so the debug touch overlay needs five taps on the same message.
            mTouchCount = 0;
        }

        // Save off new read state
        readChanged = (wasRead != mCursorData.isRead());

        // Set some quick view style vars
        if (mCursorData.isThread()) {

            // Threaded item
            int unreadCount;

            // Total count when read, unread count otherwise
            if (mCursorData.isRead()) {
                // A read thread shows its total message count, an unread one shows only its unread
                // count.
                unreadCount = mCursorData.getMessageCount();
            } else {
                unreadCount = mCursorData.getGroupingUnreadCount();
            }
            // Counts above 999 are replaced by a fixed string resource: 999 shows "999", 1000
            // shows the resource text.
            mUnreadCountText = unreadCount > 999
                    ? mContext.getString(2131166022) : Integer.toString(unreadCount);

            // Set the specific view style for the item
            if (mCursorData.getMessageCount() < 2) {
                // A thread with fewer than two messages is drawn as a single item even when
                // forceExpanded is set. Below, the indicator is 1 when cursor column 5 is named
                // "threadTopic" and 4 otherwise.
                mViewType = 1;
            } else if (forceExpanded) {
                mViewType = 3;
            } else {
                mViewType = 0;
            }

            // Thread title or thread preview, depending on the cursor's columns
            mIndicatorType = cursor.getColumnName(5).equals("threadTopic")
                    ? 1
                    : 4;

        } else if (isGroup) {

            // Group header
            mViewType = 1;
            mIndicatorType = 0;

        } else {

            // Child item (normal or compressed)
            mViewType = scrolling && mAdapter.isGroupSelected()
                    ? 4
                    : 2;

            // Grouping display preference 0 maps to indicator 2 and 2 maps to 5; any other value
            // gives -1. Of these, only 5 makes the sender column show the subject.
            switch (Preferences.getInstance(mContext).getGroupingDisplay()) {
                case 0:
                    mIndicatorType = 2;
                    break;
                case 2:
                    mIndicatorType = 5;
                    break;
                default:
                    mIndicatorType = -1;
                    break;
            }
        }

        // Special icon only for single items in the -10 view of the "all" mailbox type
        final int accountType = mAdapter.getCachedMailboxType(mCursorData.getMailboxKey());
        // accountType is the adapter's cached type for this row's mailbox. The special icon needs
        // a non-group type, the -10 initial id and type 5, and onDraw then moves the importance
        // icon to its shifted Y.
        mShowSpecialIcon = mViewType != 0
                && mViewType != 3
                && mAdapter.getInitialId() == -10L
                && accountType == 5;

        // Current lock state of this conversation
        final int viewLockState = mAdapter.getItemViewLock()
                .getLockedValue(mCursorData.getMessageId(),
                        (isGroup
                                ? 1
                                : 2));

        // Update the icons
        final int flagsLocal = mCursorData.getFlags();

        // Icons fill the slots from the last one backwards
        int slot = 2;
        // Filling starts at slot 2 and moves left. With an attachment, a reply flag and a response
        // state all present, the result is [1, 2, 3]; with only a response state it is [0, 0, 1].
        mIconSlots = new int[3];

        // Set the attachment icon
        if (mCursorData.getAttachmentFlags() != 0) {
            mIconSlots[2] = 3;
            slot = 1;
        }

        // Set the replied/forwarded icon
        if ((flagsLocal & 0xc) != 0) {
            mIconSlots[slot] = 2;
            slot--;
        }

        // Set the response icon
        if (mCursorData.getResponseState() != 1) {
            // Response state 1 means no response icon. The response icon is placed last, so slot
            // is not decremented after it.
            mIconSlots[slot] = 1;
        }

        // Flag, unless the flag is locked
        if ((viewLockState & 1) == 0) {
            // The lock value comes from the adapter's view lock for this id, in domain 1 for
            // groups and 2 otherwise. After a local flag toggle the touch handler locks the id
            // with value 1, and while bit 1 is set the cursor's flag state is not copied over
            // mFlagState.
            mFlagState = mCursorData.getFlagState() != 0 ? 1 : 0;
        }

        // Changes in search state may force rebind of data model
        boolean searchChanged = !Objects.equal(mSearchQuery, mAdapter.getQuery())
                || !Objects.equal(mHighlightText, mAdapter.getThreadTopic())
                || mFilterMode != mAdapter.getListMode();
        // searchChanged must be computed before these three fields take the adapter's new values,
        // or it would always be false.
        mSearchQuery = mAdapter.getQuery();
        mHighlightText = mAdapter.getThreadTopic();
        mFilterMode = mAdapter.getListMode();

        // Set the content description
        if (!TextUtils.isEmpty(mCursorData.getSubject())) {
            // The prefix string already ends with ", ", so the result reads "prefix, subject".
            setContentDescription(contentDescriptionPrefix + mCursorData.getSubject());
        } else {
            setContentDescription(defaultContentDescription);
        }

        // Sender text
        if ((mIndicatorType == 1
                && mViewType == 3)
                || (mIndicatorType == 5)) {
            // Here's the threaded case
            mSenderTextFlags = 3;
            // Subject shown in the sender column: flags 3, or 11 when the placeholder is used.
            if (TextUtils.isEmpty(mCursorData.getSubject())) {
                newSenderText = noSubjectText;
                mSenderTextFlags |= 8;
            } else {
                newSenderText = mCursorData.getSubject();
            }
        } else if ((accountType == 3
                || accountType == 4
                || accountType == 5)
                && mAdapter.getInitialId() != -10L) {
            // Mailbox types 3, 4 and 5 show the recipients
            if (TextUtils.isEmpty(mCursorData.getToList())) {
                newSenderText = emptyAddress;
                mSenderTextFlags |= 8;
            } else {
                // The To list is stored packed; it is unpacked into addresses and joined as
                // friendly names.
                Address[] addrs = Address.unpack(mCursorData.getToList());
                newSenderText = Address.toFriendly(addrs);
                mSenderTextFlags = 2;
            }
        } else {
            // Otherwise, just grab the sender name
            if (TextUtils.isEmpty(mCursorData.getDisplayName())) {
                newSenderText = emptyDisplayName;
                mSenderTextFlags |= 8;
            } else {
                newSenderText = mCursorData.getDisplayName();
                mSenderTextFlags = 1;
            }
        }

        // Set the sender text data member, and note if it changed
        titleChanged = !Objects.equal(newSenderText, mSenderText);
        if (titleChanged) {
            mSenderText = newSenderText;
        }

        // Title text
        mSubjectFlags = 3;
        // Reset to 3 on every bind; 11 marks the no-subject placeholder, which keeps the highlight
        // test below from matching.
        if (TextUtils.isEmpty(mCursorData.getSubject())) {
            newTitleText = noSubjectText;
            mSubjectFlags |= 8;
        } else {
            newTitleText = mCursorData.getSubject();
        }
        boolean titleSubjectChanged = !Objects.equal(newTitleText, mSubjectString);
        if (titleSubjectChanged) {
            mSubjectString = newTitleText;
        }

        // Preview text
        mPreviewFlags = 4;
        // Reset to 4 on every bind; 12 marks the placeholder, which blocks the thread-topic
        // highlight pass.
        if (TextUtils.isEmpty(mCursorData.getSnippet())) {
            newPreviewText = noPreviewText;
            mPreviewFlags |= 8;
        } else {
            newPreviewText = mCursorData.getSnippet();
        }
        previewChanged = !Objects.equal(newPreviewText, mPreviewString);
        if (previewChanged) {
            mPreviewString = newPreviewText;
        }

        // Preprocess the subject and preview strings as necessary
        if (titleSubjectChanged || previewChanged || readChanged || mAdapter.isSearching()
                || searchChanged
                || mSubjectString == null && mPreviewString == null) {

            // Title item
            if (!TextUtils.isEmpty(mSubjectString)) {
                // Thread-topic highlighting applies only to a real subject (flags exactly 3) and
                // only under the ALL or SUBJECT filter.
                if (!TextUtils.isEmpty(mHighlightText)
                        && (mSubjectFlags == 3
                            && (mFilterMode == MessageFilter.FILTER_ALL
                                    || mFilterMode == MessageFilter.FILTER_SUBJECT))) {
                    mSubjectText = (SpannableStringBuilder)
                            TextUtilities.highlightTerms(mSubjectString, mHighlightText,
                                    ThemeUtils.isDarkTheme());
                } else {
                    mSubjectText = new SpannableStringBuilder(mSubjectString);
                }
                // Bold or normal weight is applied over the whole string on top of any highlight
                // spans that were already added.
                mSubjectText.setSpan(
                        new StyleSpan(mCursorData.isRead() ? Typeface.NORMAL : Typeface.BOLD),
                        0, mSubjectString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                mSubjectText = new SpannableStringBuilder();
            }

            // Preview item
            if (!TextUtils.isEmpty(mPreviewString)) {
                // The preview can get two highlight passes: first the search query, then the
                // thread topic, the second only for a real snippet under the ALL filter.
                CharSequence previewText = TextUtils.isEmpty(mSearchQuery)
                        ? mPreviewString
                        : TextUtilities.highlightTerms(mPreviewString, mSearchQuery,
                                ThemeUtils.isDarkTheme());
                if (!TextUtils.isEmpty(mHighlightText)
                        && (mPreviewFlags == 4
                                && mFilterMode == MessageFilter.FILTER_ALL)) {
                    mPreviewText = (SpannableStringBuilder)
                            TextUtilities.highlightTerms(previewText, mHighlightText,
                                    ThemeUtils.isDarkTheme());
                } else {
                    mPreviewText = new SpannableStringBuilder(previewText);
                }
                // The span length is taken from the plain preview string, which the highlighted
                // builder wraps.
                mPreviewText.setSpan(
                        new StyleSpan(mCursorData.isRead() ? Typeface.NORMAL : Typeface.BOLD),
                        0, mPreviewString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                mPreviewText = new SpannableStringBuilder();
            }
        }

        // Pre-process the date item
        if (mCursorData.getTimestamp() != lastDateLong) {
            // Relative text is rebuilt only when the timestamp differs from the previous bind, so
            // rebinding a row with the same timestamp keeps the earlier string.
            mRelativeDateText = DateUtils.getRelativeTimeSpanString(mContext,
                    mCursorData.getTimestamp()).toString();
        }

        // Look for account color highlight: not on expanded groups
        if (mViewType != 3
                && mAdapter.isShowMailbox()) {
            // Account color strip, drawn in onDraw at the account color coordinates; it is dropped
            // for expanded groups and when the adapter does not show the mailbox.
            highlightPaint = mAdapter.getResourceHelper().getAccountPaint(mCursorData.getAccountKey());
        } else {
            highlightPaint = null;
        }

        // We're dirty
        requestLayout();
    }

    // Applies the text colors for the current theme
    private void updateTextColors() {
        // Colors come from the app preference, not from ThemeUtils, and the value used is saved so
        // onLayout can detect a later change. The paints are static, so every row is recolored at
        // once.
        cachedDarkMode = Preferences.getInstance(mContext).isApplyDarkThemeFlagEnabled();
        if (cachedDarkMode) {
            unreadTextPaint.setColor(mContext.getResources().getColor(2131492994));
            readTextPaint.setColor(mContext.getResources().getColor(2131492993));
            unreadCompactPaint.setColor(
                    mContext.getResources().getColor(2131492996));
            readCompactPaint.setColor(
                    mContext.getResources().getColor(2131492995));
            unreadExpandedPaint.setColor(
                    mContext.getResources().getColor(2131492998));
            readExpandedPaint.setColor(
                    mContext.getResources().getColor(2131492997));
            unreadSubjectPaint.setColor(
                    mContext.getResources().getColor(2131493000));
            readSubjectPaint.setColor(
                    mContext.getResources().getColor(2131492999));
            unreadSecondaryPaint.setColor(
                    mContext.getResources().getColor(2131493002));
            readSecondaryPaint.setColor(
                    mContext.getResources().getColor(2131493001));
            unreadDatePaint.setColor(
                    mContext.getResources().getColor(2131493004));
            readDatePaint.setColor(
                    mContext.getResources().getColor(2131493003));
            unreadCountPaint.setColor(
                    mContext.getResources().getColor(2131493006));
            readCountPaint.setColor(
                    mContext.getResources().getColor(2131493005));
        } else {
            unreadTextPaint.setColor(mContext.getResources().getColor(2131492955));
            readTextPaint.setColor(mContext.getResources().getColor(2131492954));
            unreadCompactPaint.setColor(
                    mContext.getResources().getColor(2131492957));
            readCompactPaint.setColor(
                    mContext.getResources().getColor(2131492956));
            unreadExpandedPaint.setColor(
                    mContext.getResources().getColor(2131492959));
            readExpandedPaint.setColor(
                    mContext.getResources().getColor(2131492958));
            unreadSubjectPaint.setColor(
                    mContext.getResources().getColor(2131492961));
            readSubjectPaint.setColor(
                    mContext.getResources().getColor(2131492960));
            unreadSecondaryPaint.setColor(
                    mContext.getResources().getColor(2131492963));
            readSecondaryPaint.setColor(
                    mContext.getResources().getColor(2131492962));
            unreadDatePaint.setColor(mContext.getResources().getColor(2131492965));
            readDatePaint.setColor(mContext.getResources().getColor(2131492964));
            unreadCountPaint.setColor(
                    mContext.getResources().getColor(2131492967));
            readCountPaint.setColor(mContext.getResources().getColor(2131492966));
        }
    }

    /**
     * Reset cached data and assets.
     */
    public static void resetCache() {
        // Clears the cached coordinates and re-arms resource loading. The statics are reloaded
        // when the next row is constructed, and because they are shared, existing rows draw with
        // the new ones from then on.
        MessageListItemCoordinatesV2.clearCache();
        resourcesLoaded = true;
    }

    /**
     * Count badge geometry, computed in onLayout for view types 0 and 3 only; -1 and 0 until then.
     */
    private int mCountX = -1;
    private int mCountY = -1;
    private int mCountTextWidth = 0;
    private int mCountTextHeight = 0;
    private int mCountBadgeX = -1;
    private int mCountBadgeWidth = 0;

    // Hit test routine based on zones defined in MessageListItemCoordinatesV2:
    // 1 sender area, 2 flag, 3 count badge, 4 undo, 0 nothing
    private int hitTest(int x, int y) {

        // Test the sender
        if (x > mCoordinates.senderTouchLeft
                && x < mCoordinates.senderTouchRight
                && y > mCoordinates.senderTouchTop
                && y < mCoordinates.senderTouchBottom) {
            // All comparisons are strict, so points exactly on a zone edge fall outside it. The
            // sender zone is tested first, so where zones overlap the sender wins.
            return 1;
        }

        // Test the message state flag
        if (mViewType != 3) {
            if (x > mCoordinates.flagTouchLeft
                    && x < mCoordinates.flagTouchRight
                    && y > mCoordinates.flagTouchTop
                    && y < mCoordinates.flagTouchBottom) {
                return 2;
            }
        } else {
            // Anywhere else on an expanded group counts as the count badge
            return 3;
        }

        // Test the count badge
        if (mViewType == 0
                && x > mCountBadgeX - mCoordinates.countTouchMargin
                && x < mCoordinates.countTouchRight
                && y > mCoordinates.countTouchTop
                && y < mCoordinates.countTouchBottom) {
            // The count zone is live only on collapsed groups; its left edge follows the badge
            // width that onLayout computed.
            return 3;
        }

        // Test the undo button
        if (mViewType == 4
                && x > mCoordinates.undoTouchLeft
                && x < mCoordinates.undoTouchRight
                && y > mCoordinates.undoTouchTop
                && y < mCoordinates.undoTouchBottom) {
            // Only a compressed child (type 4) has a live undo zone.
            return 4;
        }
        return 0;
    }

    /**
     * Group binding: selected becomes forceExpanded and scrolling is false, so a group never gets
     * the compressed type 4.
     */
    public void bindConversation(GroupedMessagesAdapter adapter, ThreePaneLayout paneLayout,
            Cursor cursor, boolean selected) {
        updateFromCursor(adapter, paneLayout, cursor, true, selected, false);
    }

    /**
     * updateFromCursor checks the cursor's thread flag before isGroup, so a threaded row bound
     * through here still gets a group view type.
     */
    public void bindMessage(GroupedMessagesAdapter adapter, ThreePaneLayout paneLayout,
            Cursor cursor, boolean scrolling) {
        // Message rows are never forced expanded. The last child of an open group that fills most
        // of the list (the adapter's isGroupSelected) is drawn compressed (view type 4); a tap on
        // its middle closes the group.
        updateFromCursor(adapter, paneLayout, cursor, false, false, scrolling);
    }

    /**
     * Fills the event from this row alone and returns true, so the event carries the content
     * description built in updateFromCursor.
     */
    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        event.setClassName(this.getClass().getName());
        event.setPackageName(this.getContext().getPackageName());
        event.setEnabled(true);
        event.setContentDescription(getContentDescription());
        return true;
    }

    /**
     * Selected and activated state are recomputed on every frame from the adapter and pane layout.
     * Activation needs two-pane mode, this row's id equal to the adapter's pending id, a visible
     * message pane and a type other than 3.
     */
    @Override
    public void draw(Canvas canvas) {

        // Set the background depending on selection mode
        boolean newSelected = mAdapter.isItemSelected(this);
        setSelected(newSelected);
        boolean newActivated = mViewType != 3
                && UiUtilities.useTwoPane(mContext)
                && mCursorData.getMessageId() == mAdapter.getPendingId()
                && mPaneLayout.isMessageVisible();
        setActivated(newActivated);
        int backgroundResId;
        switch (mViewType) {
            case 2:
            case 4:
                mCompactBackgroundResId = Preferences.getInstance(mContext).isApplyDarkThemeFlagEnabled()
                        ? 2130837507
                        : 2130837508;
                backgroundResId = mCompactBackgroundResId;
                break;
            default:
                mDefaultBackgroundResId = Preferences.getInstance(mContext).isApplyDarkThemeFlagEnabled()
                        ? 2130837505
                        : 2130837506;
                backgroundResId = mDefaultBackgroundResId;
                break;
        }
        // The drawable is replaced only when the resource id changes, which happens when the view
        // type or the dark preference changes, so ordinary frames skip the resource lookup.
        if (backgroundResId != mLastBackgroundResId) {
            setBackground(mContext.getResources().getDrawable(backgroundResId));
            mLastBackgroundResId = backgroundResId;
            requestLayout();
            invalidate();
        }

        // Draw, of course
        super.draw(canvas);
    }

    public long getMessageId() {
        return mCursorData.getMessageId();
    }

    public long getMailboxId() {
        return mCursorData.getMailboxKey();
    }

    public long getAccountId() {
        return mCursorData.getAccountKey();
    }

    /**
     * Returns the same id as getMessageId; the metadata keeps one id for both uses.
     */
    public long getConversationId() {
        return mCursorData.getMessageId();
    }

    public boolean hasThread() {
        return mCursorData.isThread();
    }

    public boolean isCompact() {
        return mViewType == 2
                || mViewType == 4;
    }

    /**
     * Ids of the messages grouped under this row, as held by the metadata.
     */
    public long[] getChildIds() {
        return mCursorData.getGroupedMessageIds();
    }

    public String getSubject() {
        return mCursorData.getSubject();
    }

    public String getDisplayName() {
        return mCursorData.getDisplayName();
    }

    public boolean isRead() {
        return mCursorData.isRead();
    }

    public int getFlagState() {
        return mFlagState;
    }

    public boolean isExpanded() {
        return mViewType == 3;

    }

    /**
     * Reads mCoordinates, the StaticLayouts and the date and count positions, all produced by
     * onLayout, so layout must have run since the last bind.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // Draw the background graphic
        canvas.drawBitmap(mAdapter.isItemSelected(this) ? selectedBackgroundBitmap : backgroundBitmap,
                mCoordinates.backgroundX, mCoordinates.backgroundY, null);

        // Draw the sender text
        canvas.save();
        canvas.translate(mCoordinates.senderX, mCoordinates.senderY);
        mSenderLayout.draw(canvas);
        canvas.restore();

        // Draw the account strip
        if (mViewType != 3) {
            if (highlightPaint != null) {
                canvas.drawRect(mCoordinates.accountColorLeft, mCoordinates.accountColorTop,
                        mCoordinates.accountColorRight, mCoordinates.accountColorBottom,
                        highlightPaint);
            }

            // Draw the importance indicator
            int calendarImportanceY = mShowSpecialIcon
                    ? mCoordinates.importanceShiftedY : mCoordinates.importanceY;
            // Two importance bits: 0x40000 alone draws high, 0x80000 alone draws low, and both
            // together (0xC0000) draw urgent.
            switch (mCursorData.getFlags() & 0xc0000) {
                case 262144:
                    canvas.drawBitmap(importanceHighIcon, mCoordinates.importanceX, calendarImportanceY,
                            null);
                    break;
                case 524288:
                    canvas.drawBitmap(importanceLowIcon, mCoordinates.importanceX, calendarImportanceY, null);
                    break;
                case 786432:
                    canvas.drawBitmap(importanceUrgentIcon, mCoordinates.importanceX, calendarImportanceY,
                            null);
                    break;
                default:
                    break;
            }

            // Draw the special icon if needed
            if (mShowSpecialIcon) {
                canvas.drawBitmap(highlightIcon, mCoordinates.specialIconX, mCoordinates.specialIconY, null);
            }

            // Draw the title
            if (mViewType != 2
                    && mViewType != 4) {
                canvas.save();
                canvas.translate(mCoordinates.subjectX, mCoordinates.subjectY);
                mSubjectLayout.draw(canvas);
                canvas.restore();
            }

            // Draw the snippet
            canvas.save();
            canvas.translate(mCoordinates.snippetX, mCoordinates.snippetY);
            mSnippetLayout.draw(canvas);
            canvas.restore();

            // Draw the icons
            drawStateIcon(canvas, mCoordinates.firstIconX, mCoordinates.iconY, mIconSlots[0]);
            drawStateIcon(canvas, mCoordinates.secondIconX, mCoordinates.iconY, mIconSlots[1]);
            drawStateIcon(canvas, mCoordinates.thirdIconX, mCoordinates.iconY, mIconSlots[2]);

            // Draw the date string
            int datePadding
                    = Math.round((mCursorData.isRead() ? readDatePaint : unreadDatePaint).ascent()
                    * 3 / 4);
            // mDateX already has the measured width subtracted, so the date ends at the
            // coordinates' dateRight.
            canvas.drawText(mRelativeDateText, 0, mRelativeDateText.length(), mDateX,
                    mDateY, mCursorData.isRead() ? readDatePaint : unreadDatePaint);

            // Checkbox/flag
            switch (mFlagState) {
                // Completed (2) is drawn here even though binding and tapping only set 0 or 1.
                case 0:
                    canvas.drawBitmap(unflaggedIcon, mCoordinates.flagX, mCoordinates.flagY,
                            null);
                    break;
                case 1:
                    canvas.drawBitmap(flaggedIcon, mCoordinates.flagX, mCoordinates.flagY,
                            null);
                    break;
                case 2:
                    canvas.drawBitmap(completedFlagIcon, mCoordinates.flagX, mCoordinates.flagY,
                            null);
                    break;
                default:
                    break;
            }
        }

        // Unread count badge
        if (mViewType == 0
                || mViewType == 3) {
            // Text is center-aligned, so mCountX is the badge center. A read group shows plain
            // text; an unread group first stretches the nine-patch to the badge size behind the
            // number.
            if (mCursorData.isRead()) {
                readCountPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mUnreadCountText, mCountX, mCountY, readCountPaint);
            } else {
                canvas.save();
                canvas.translate(mCountBadgeX, mCoordinates.countTop);
                unreadCountBackground.setBounds(0, 0, mCountBadgeWidth, mCoordinates.countHeight);
                unreadCountBackground.draw(canvas);
                canvas.restore();
                unreadCountPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mUnreadCountText, mCountX, mCountY, unreadCountPaint);
            }
            // The group icon shows whether the group is collapsed (type 0) or expanded (type 3).
            canvas.drawBitmap(
                    mViewType == 0
                            ? groupCollapsedIcon
                            : groupExpandedIcon,
                    mCoordinates.groupIconX, mCoordinates.groupIconY, null);
        }

        // Dividers and decorations
        switch (mViewType) {
            // Headers and singles get the light bar. A compressed child (4) draws the overlay and
            // falls through to the same dark bar as a normal child (2). Expanded groups use their
            // own divider rectangle.
            case 0:
            case 1:
                canvas.drawRect(mCoordinates.dividerLeft, mCoordinates.dividerTop,
                        mCoordinates.dividerRight, mCoordinates.dividerBottom,
                        lightBarPaint);
                break;
            case 4:
                canvas.drawBitmap(overlayIcon, mCoordinates.overlayX, mCoordinates.overlayY,
                        null);
                // Fall through
            case 2:
                canvas.drawRect(mCoordinates.dividerLeft, mCoordinates.dividerTop,
                        mCoordinates.dividerRight, mCoordinates.dividerBottom,
                        darkBarPaint);
                break;
            case 3:
                canvas.drawRect(mCoordinates.expandedDividerLeft, mCoordinates.expandedDividerTop,
                        mCoordinates.expandedDividerRight, mCoordinates.expandedDividerBottom,
                        darkBarPaint);
                break;
            default:
                // No border/highlights
                break;
        }

        // Draw debug regions
        if (Email.DEBUG && mTouchCount >= 5) {
            // The debug overlay appears only in debug builds after five or more sender taps on the
            // same message.
            drawTouchRegions(canvas);
        }
    }

    /**
     * List filter mode copied from the adapter on each bind and compared with MessageFilter
     * constants when choosing which text to highlight.
     */
    private int mFilterMode;
    private int mDateX = -1;
    private int mDateWidth = 0;
    private int mDateY = -1;

    /**
     * Layout current data as for a given viewWidth
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Uses mViewWidth from onMeasure rather than right minus left, so the coordinates match
        // the measured width.
        super.onLayout(changed, left, top, right, bottom);

        // Ensure we're auto-updating if the theme changes
        if (cachedDarkMode.booleanValue() !=
                Preferences.getInstance(mContext).isApplyDarkThemeFlagEnabled()) {
            updateTextColors();
        }

        // Get the coordinates (either cached or newly allocated, as necessary)
        mCoordinates = MessageListItemCoordinatesV2.getCoordinates(mContext,
                mViewType, mViewWidth);

        // Date
        if (mViewType != 3) {
            // The date is right-aligned: with dateRight 300 and a text width of 60, mDateX is 240.
            mDateWidth = (int) (mCursorData.isRead() ? readDatePaint : unreadDatePaint)
                    .measureText(mRelativeDateText);
            mDateX = mCoordinates.dateRight - mDateWidth;
        }

        // Count width
        if (mViewType == 0
                || mViewType == 3) {
            // getTextBounds gives the tight ink box, so width and height follow the actual glyphs
            // of the count text.
            TextPaint paint = mCursorData.isRead() ? readCountPaint : unreadCountPaint;
            Rect textBounds = new Rect();
            paint.getTextBounds(mUnreadCountText, 0, mUnreadCountText.length(), textBounds);
            mCountTextWidth = textBounds.width();
            mCountTextHeight = textBounds.height();
            // The badge grows by the excess over maxCountWidth. With countMinWidth 40,
            // maxCountWidth 20 and a text width of 26, the badge is 46 wide and starts 46 left of
            // countRight.
            if (mCountTextWidth > maxCountWidth) {
                mCountBadgeWidth = mCoordinates.countMinWidth + mCountTextWidth - maxCountWidth;
            } else {
                mCountBadgeWidth = mCoordinates.countMinWidth;
            }
            mCountBadgeX = mCoordinates.countRight - mCountBadgeWidth;
            mCountX = mCountBadgeX + mCountBadgeWidth / 2;
            // Vertical centering of the baseline: bounds.top is negative. With countTop 10,
            // countHeight 30, top -14 and bottom 0, mCountY = 10 + (30 - 0 + 14) / 2 = 32.
            mCountY = mCoordinates.countTop
                    + (mCoordinates.countHeight - textBounds.bottom - textBounds.top) / 2;
        }

        // The sender text ends at the leftmost state icon, or at the flag if there is none
        int flagIconLeft = mCoordinates.flagX;
        // The slots are checked left to right, so the first filled slot is the leftmost icon. With
        // no icons the sender runs up to the flag.
        if (mIconSlots[0] != 0) {
            flagIconLeft = mCoordinates.firstIconX;
        } else if (mIconSlots[1] != 0) {
            flagIconLeft = mCoordinates.secondIconX;
        } else if (mIconSlots[2] != 0) {
            flagIconLeft = mCoordinates.thirdIconX;
        }

        // Horizontal measures: sender
        switch (mViewType) {
            case 0:
            case 1:
            case 2:
            case 4:
                // Icons
                mSenderLayoutWidth = flagIconLeft - mCoordinates.senderLeft;
                break;
            case 3:
                // Count badge
                mSenderLayoutWidth = mCountBadgeX - mCoordinates.senderLeft;
                break;
            default:
                break;
        }

        // Subject width
        switch (mViewType) {
            case 0:
            case 1:
                // Subject ends at the date
                mSubjectLayoutWidth = mDateX - mCoordinates.subjectLeft;
                break;
            default:
                break;
        }

        // Snippet width
        switch (mViewType) {
            case 0:
                // A collapsed group's snippet stops at the count badge, a single item's at the
                // date's right edge, and a child's at the date's left edge.
                mSnippetLayoutWidth = mCountBadgeX - mCoordinates.snippetLeft;
                break;

            case 1:
                mSnippetLayoutWidth = mCoordinates.dateRight - mCoordinates.snippetLeft;
                break;

            case 2:
            case 4:
                mSnippetLayoutWidth = mDateX - mCoordinates.snippetLeft;
                break;
            default:
                break;
        }

        // Sanity check some widths for degenerate layouts
        mSenderLayoutWidth = mSenderLayoutWidth < 0 ? 0 : mSenderLayoutWidth;
        mSubjectLayoutWidth = mSubjectLayoutWidth < 0 ? 0 : mSubjectLayoutWidth;
        mSnippetLayoutWidth = mSnippetLayoutWidth < 0 ? 0 : mSnippetLayoutWidth;

        SpannableStringBuilder tempBuffer;

        // Apply highlight styling to the sender text if the filter matches it
        if (!TextUtils.isEmpty(mSenderText)) {
            // && binds tighter than ||, so the last clause reads FILTER_SUBJECT together with
            // flags 3. Recipients highlight under RECIPIENT, the sender name under SENDER, any
            // sender-column text under ALL, and a subject shown as sender under SUBJECT.
            if (!TextUtils.isEmpty(mHighlightText)
                    && ((mFilterMode == MessageFilter.FILTER_RECIPIENT
                            && mSenderTextFlags == 2)
                    || (mFilterMode == MessageFilter.FILTER_SENDER
                            && mSenderTextFlags == 1)
                    || mFilterMode == MessageFilter.FILTER_ALL
                    || mFilterMode == MessageFilter.FILTER_SUBJECT
                            && mSenderTextFlags == 3)) {
                tempBuffer = new SpannableStringBuilder(
                        TextUtilities.highlightTerms(mSenderText, mHighlightText,
                                ThemeUtils.isDarkTheme()));
            } else {
                tempBuffer = new SpannableStringBuilder(mSenderText);
            }
            // Update the font (boldness)
            tempBuffer.setSpan(
                    new StyleSpan(
                            mCursorData.isRead() ? Typeface.NORMAL : Typeface.BOLD),
                    0, mSenderText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            tempBuffer = new SpannableStringBuilder();
        }

        // Set the text paint based on view type and unread state
        TextPaint titlePaint;
        // Children use the compact paints, expanded groups the expanded paints, and every other
        // type the standard pair, each chosen by read state.
        switch (mViewType) {
            case 2:
            case 4:
                titlePaint = mCursorData.isRead() ? readCompactPaint : unreadCompactPaint;
                break;
            case 3:
                titlePaint = mCursorData.isRead() ? readExpandedPaint : unreadExpandedPaint;
                break;
            default:
                titlePaint = mCursorData.isRead() ? readTextPaint : unreadTextPaint;
                break;
        }

        // Sender layout, ellipsized if it doesn't fit
        mSenderLayout = new StaticLayout(tempBuffer, titlePaint, mSenderLayoutWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // When the text needs more lines than allowed, it is ellipsized to one line fitting 97% of
        // the width and laid out again at full width.
        if (mCoordinates.senderMaxLines < mSenderLayout.getLineCount()) {
            mSenderLayout = new StaticLayout(TextUtils
                    .ellipsize(tempBuffer, titlePaint, 0.97f * mSenderLayoutWidth,
                            TextUtils.TruncateAt.END),
                    titlePaint, mSenderLayoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                    false);
        }

        // Next, subject
        mSubjectLayout = new StaticLayout(mSubjectText,
                (mCursorData.isRead() ? readSubjectPaint : unreadSubjectPaint),
                mSubjectLayoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        // Same single-line ellipsizing fallback as the sender, with the subject paint for the
        // current read state.
        if (mCoordinates.subjectMaxLines < mSubjectLayout.getLineCount()) {
            mSubjectLayout = new StaticLayout(TextUtils
                    .ellipsize(mSubjectText,
                            mCursorData.isRead() ? readSubjectPaint : unreadSubjectPaint,
                            0.97f
                                    * mSubjectLayoutWidth, TextUtils.TruncateAt.END),
                    mCursorData.isRead() ? readSubjectPaint : unreadSubjectPaint,
                    mSubjectLayoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        }

        // Finally, the preview/snippet
        mSnippetLayout = new StaticLayout(mPreviewText,
                mCursorData.isRead() ? readSecondaryPaint : unreadSecondaryPaint,
                mSnippetLayoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                false);
        // The snippet is cut at the end of the last allowed line rather than ellipsized. With
        // snippetMaxLines 2 the text is cut at getLineEnd(1) and laid out again with font padding
        // included.
        if (mCoordinates.snippetMaxLines < mSnippetLayout.getLineCount()) {
            int lastLinePosition = mCoordinates.snippetMaxLines - 1;
            int lastLineEnd = mSnippetLayout.getLineEnd(lastLinePosition);
            mSnippetLayout = new StaticLayout(mPreviewText.subSequence(0, lastLineEnd),
                    mCursorData.isRead() ? readSecondaryPaint : unreadSecondaryPaint,
                    mSnippetLayoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                    true);
        }

        // Vertical coordinates
        if (mViewType != 3) {
            // The date baseline is centered against the subject layout's height, starting from
            // subjectY for headers and singles and from snippetY for children.
            TextPaint datePaint = mCursorData.isRead() ? readDatePaint : unreadDatePaint;
            Rect textBounds = new Rect();
            datePaint.getTextBounds(mRelativeDateText, 0, mRelativeDateText.length(), textBounds);
            int from = ((mViewType == 0
                    || mViewType == 1)
                    ? mCoordinates.subjectY : mCoordinates.snippetY);
            mDateY = from + (mSubjectLayout.getHeight() - textBounds.bottom - textBounds.top) / 2;
        }
    }

    /**
     * Handle the measurement of this view.
     * <p/>
     * The height comes from the coordinates for the view type and is capped by the
     * height spec when it is EXACTLY or AT_MOST.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Measure the view
        if (widthMeasureSpec != 0 || mViewWidth == 0) {
            // A spec of 0 (UNSPECIFIED, size 0) reuses the width and height from the previous
            // pass; any other spec, or the very first pass, recomputes them.
            mViewWidth = MeasureSpec.getSize(widthMeasureSpec);
            mViewHeight = MessageListItemCoordinatesV2.getItemHeight(mContext, mViewType,
                    mViewWidth);
            int desiredHeightMode = MeasureSpec.getMode(heightMeasureSpec);
            int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);

            // Ensure we conform to AT_MOST and EXACTLY
            if (desiredHeightMode == MeasureSpec.EXACTLY
                    || (desiredHeightMode == MeasureSpec.AT_MOST
                        && mViewHeight > desiredHeight)) {
                // EXACTLY always takes the spec size, while AT_MOST only lowers a taller natural
                // height: natural 120 with AT_MOST 100 gives 100, with AT_MOST 150 keeps 120.
                mViewHeight = desiredHeight;
            }
        }

        // Do the deed
        setMeasuredDimension(mViewWidth, mViewHeight);
    }

    /**
     * A tap fires only if ACTION_UP lands in the same zone as ACTION_DOWN. Events outside any zone
     * on down are passed to View's default handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        boolean handled = false;
        boolean doClick = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches that start outside every zone return false, so the default View handling
                // sees them.
                mTouchTarget = hitTest(x, y);
                if (mTouchTarget != 0) {
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_UP:

                // Check that the user is still over the same target
                doClick = (hitTest(x, y) == mTouchTarget);
                // When both down and up hit no zone the values are both 0, so handled still
                // becomes true but the switch fires nothing.
                if (doClick) {
                    handled = true;

                    // Fire the action
                    switch (mTouchTarget) {
                        case 1:
                            // A tap on the sender zone is reported to the adapter as a long click
                            // and also counts toward the debug overlay.
                            mAdapter.onItemLongClicked(this);
                            mTouchCount++;
                            break;
                        case 2:

                            // Determine the lock domain
                            int viewLockDomain;
                            // Lock domain 1 for group types 0 and 1, 2 for child types 2 and 4.
                            // hitTest never returns the flag zone for type 3, so the exception
                            // branch is not reached from there.
                            switch (mViewType) {
                                case 0:
                                    // Fall through
                                case 1:
                                    viewLockDomain = 1;
                                    break;
                                case 2:
                                    // Fall through
                                case 4:
                                    viewLockDomain = 2;
                                    break;
                                default:
                                    throw new IllegalStateException(
                                            "Flag (touch) event triggered on item that does not "
                                            + "have a flag icon");
                            }

                            // Check the view lock
                            if ((mAdapter.getItemViewLock().getLockedValue(mCursorData.getMessageId(),
                                    viewLockDomain) & 1) == 0) {

                                // Notify of potential state change
                                boolean wasFlagged = mFlagState == 1;

                                // Handle the state change logic
                                if (mFlagState == 0) {
                                    // Any nonzero state toggles to 0. The id is then locked with
                                    // value 1 so later binds keep this local state, and the
                                    // adapter gets the old and new flagged values.
                                    mFlagState = 1;
                                } else {
                                    mFlagState = 0;
                                }

                                // Set the view lock
                                mAdapter.getItemViewLock()
                                        .lock(mCursorData.getMessageId(),
                                                1,
                                                viewLockDomain);

                                // Badge
                                mAdapter.onItemChecked(this, wasFlagged, mFlagState == 1);
                            }
                            break;
                        case 3:
                            // Taps on the count badge, or anywhere outside the sender on an
                            // expanded group, toggle the adapter's selection for this row.
                            mAdapter.toggleSelection(this);
                            break;
                        case 4:
                            // The undo zone exists only on compressed children and is reported as
                            // a plain item click.
                            mAdapter.onItemClicked(this);
                            break;
                        default:
                            break;
                    }
                }

                // Nuke touch state
                mTouchTarget = 0;
                break;
            case MotionEvent.ACTION_CANCEL:

                // Nuke touch state
                mTouchTarget = 0;
                break;
        }

        // Invalidate the view if the handler triggered
        if (handled) {
            // Any handled event redraws the row so the new flag or selection state shows
            // immediately.
            invalidate();
        } else {
            // Unhandled events fall back to View's default handling, which decides the return
            // value.
            handled = super.onTouchEvent(event);
        }
        return handled;
    }
}
