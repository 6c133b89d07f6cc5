/*
 * Implements the mail compose screen. The launching intent's action decides the starting state: a
 * blank message, fields filled from a share or mailto intent, a loaded draft, a reply or forward
 * built from a source message, or a calendar invitation or decline/cancel notice. Each recipient
 * field keeps three structures in step: the editable chip text view, the grid layout of chip views
 * and an Address list, which fillMessageFields packs into the outgoing message. Edits reach
 * updateSendButtonState through one shared text watcher and set mSaveNeeded. saveIfNeeded and
 * sendAndFinish then start a background send-or-save task whose request id survives recreation
 * through a static map.
 */
package com.android.email.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Time;
import android.text.util.Rfc822Tokenizer;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.calendarcommon2.EventRecurrence;
import com.android.email.Controller;
import com.android.email.Email;
import com.android.email.EmailAddressAdapter;
import com.android.email.EmailAddressValidator;
import com.android.email.EmailConnectivityManager;
import com.android.email.Preferences;
import com.android.email.activity.setup.AccountSettings;
import com.android.email.chips.AccountSpecifier;
import com.android.email.chips.AsusChipsEditTextView;
import com.android.email.chips.AsusChipsEditTextView$RecipientType;
import com.android.email.chips.AsusChipsEditTextView$AsusChipsEditTextCallBack;
import com.android.email.chips.AsusChipsEntry;
import com.android.email.chips.AsusChipsTextView;
import com.android.email.chips.AsusChipsTextView$RecipientType;
import com.android.email.chips.AsusChipsTextView$ChipsCallBack;
import com.android.email.chips.AsusChipsUtils;
import com.android.email.chips.AsusRecipientAdapter;
import com.android.email.chips.ChipsActionDialog;
import com.android.email.chips.ChipsActionDialog$RecipientAction;
import com.android.email.chips.ChipsActionDialog$ChipsActionCallBack;
import com.android.email.chips.ContactsGroupListDialog;
import com.android.email.chips.EditChipsActivity;
import com.android.email.chips.FixGridLayout;
import com.android.email.chips.FixGridLayout$OnChildCoundChanged;
import com.android.email.dependedpackages.AsusGalleryPackageInfo;
import com.android.email.dependedpackages.DependedPackageManager;
import com.android.email.mail.internet.EmailHtmlUtil;
import com.android.email.utils.BodyTextFontSize;
import com.android.email.utils.ColorfulBarUtils;
import com.android.email.utils.EmailLog;
import com.android.email.utils.PermissionUtils;
import com.android.email.utils.ThemeUtils;
import com.android.email.utils.Utils;
import com.android.email.view.NonLockingScrollView;
import com.android.email.view.QuoteWebViewWrapper;
import com.android.emailcommon.internet.MimeUtility;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent$Attachment;
import com.android.emailcommon.provider.EmailContent$Body;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.utility.AttachmentUtilities;
import com.android.emailcommon.utility.CalendarUtilities;
import com.android.emailcommon.utility.ContactsUtils;
import com.android.emailcommon.utility.EmailAsyncTask;
import com.android.emailcommon.utility.Utility;
import com.teltario.ieservice.IEServiceConnection;
import com.teltario.analytics.EventSender;
import com.teltario.analytics.GATracker;
import com.teltario.analytics.TrackerManager;
import com.teltario.calendarcommonres.EventRecurrenceFormatter;
import com.teltario.commonui.clearableedittextlayout.ClearableEditTextLayout;
import com.teltario.laterhandle.DoItLaterHelper;
import com.teltario.pimcommon.AMAXReflector;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Serves as the callback target for the back-key, discard, generic dialog, quick-response, chip
 * edit, chip click, chip action and grid child-count interfaces, so those dialogs and chip widgets
 * call straight back into this activity and its fields rather than keeping their own copy of the
 * compose state.
 */
public class MessageCompose extends Activity implements View.OnClickListener, View.OnFocusChangeListener, ComposeBackkeyDialog.Callback,
  DeleteMessageConfirmationDialog.Callback, EmailDialogFragment.Callback, InsertQuickResponseDialog.Callback,
  AsusChipsEditTextView$AsusChipsEditTextCallBack, AsusChipsTextView$ChipsCallBack, ChipsActionDialog$ChipsActionCallBack,
  FixGridLayout$OnChildCoundChanged, DoItLaterHelper.DoItLaterCallback {
    /**
     * Result extra set by sendAndFinish and onDeleteConfirmed, so a caller that started this
     * screen for a result (startDraft uses request code 6) learns which draft id was sent or
     * discarded.
     */
    private static final String EXTRA_PROCESSED_DRAFT_ID = "com.teltario.email.intent.result.PROCESSED_DRAFT_ID";

    /**
     * Private actions read by resolveIntent2, each selecting a different loading path;
     * setupActionBarSpinner also uses them to decide whether the title dropdown offers accounts or
     * compose actions.
     */
    private static final String ACTION_REPLY = "com.teltario.email.intent.action.REPLY";
    private static final String ACTION_REPLY_ALL = "com.teltario.email.intent.action.REPLY_ALL";
    private static final String ACTION_FORWARD = "com.teltario.email.intent.action.FORWARD";
    private static final String ACTION_EDIT_DRAFT = "com.teltario.email.intent.action.EDIT_DRAFT";
    private static final String ACTION_REPLY_INVITATION = "com.teltario.email.intent.action.REPLY_INVITATION";
    private static final String ACTION_INVITATION_FROM_CALENDAR = "com.android.email.intent.action.INVITATION_FROM_CALENDAR";
    private static final String ACTION_DECLINE_OR_CANCEL_EVENT = "com.android.email.intent.action.DECLINE_OR_CANCEL_EVENT";
    private static final String ACTION_AUTO_REPLY = "com.teltario.email.intent.action.AUTO_REPLY";

    /**
     * Standard platform actions used by share and mailto launches; resolveIntent2 sends all four
     * through initFromIntent, and the SEND and SEND_MULTIPLE ones also bring attachment streams.
     */
    private static final String ACTION_VIEW = "android.intent.action.VIEW";
    private static final String ACTION_SENDTO = "android.intent.action.SENDTO";
    private static final String ACTION_SEND = "android.intent.action.SEND";
    private static final String ACTION_SEND_MULTIPLE = "android.intent.action.SEND_MULTIPLE";

    /**
     * Extras shared by the static start methods and resolveIntent2; a missing message or account
     * id is read back as -1.
     */
    private static final String EXTRA_MESSAGE_ID = "message_id";
    private static final String EXTRA_ACCOUNT_ID = "account_id";
    private static final String EXTRA_FROM_OUTBOX = "from_outbox";
    private static final String EXTRA_WEARABLE_REPLY_WORD = "wearable_reply_word";
    private static final String EXTRA_FROM_WITHIN_APP = "from_within_app";

    /**
     * Instance-state keys written by onSaveInstanceState and read in onCreate and
     * onRestoreInstanceState; the request id lets a recreated activity find a save task its
     * predecessor started.
     */
    private static final String STATE_KEY_QUOTED_TEXT_SHOWN =
      "com.teltario.email.activity.MessageCompose.quotedTextShown";
    private static final String STATE_KEY_DRAFT_ID =
      "com.teltario.email.activity.MessageCompose.draftId";
    private static final String STATE_KEY_ACTION = "com.teltario.email.activity.MessageCompose.action";
    private static final String STATE_KEY_REQUEST_ID =
      "com.teltario.email.activity.MessageCompose.requestId";
    private static final String STATE_KEY_ACCOUNT = "account_id";

    /**
     * Keys for the clicked chip's type and entry, so a chip action chosen after recreation can
     * still find which chip it was meant for.
     */
    private static final String STATE_CLICK_CHIPS_TYPE = "click_chips_type";
    private static final String FROM_DOMAIN = "from_domain";
    private static final String STATE_CLICK_CHIPS_ENTRY = "click_chips_entry";
    private static final String STATE_LOOKUPTABLE = "gal_lookup_uri_table";

    // Save three selected chips type and entry
    private static final String EXTRA_TO_ENTRY = "recipient_to_entry";
    private static final String EXTRA_CC_ENTRY = "recipient_cc_entry";
    private static final String EXTRA_BCC_ENTRY = "recipient_bcc_entry";

    /**
     * Labels sent to analytics by the static start methods to record how a compose session began.
     */
    private static final String ANALYTICS_ACTION_REPLY = "Reply";
    private static final String ANALYTICS_ACTION_REPLY_ALL = "ReplyAll";
    private static final String ANALYTICS_ACTION_DRAFT = "Draft";
    private static final String ANALYTICS_ACTION_FORWARD = "Forward";
    private static final String ANALYTICS_ACTION_NEW = "New";
    private static final String ANALYTICS_ACTION_NEWWITHMAILTO = "NewWithMailTo";

    /**
     * Formats the source message date in the quoted header built by fillMessageFields; the US
     * locale keeps day and month names in English whatever the device language.
     */
    private static final SimpleDateFormat RFC822_DATE_FORMAT = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    /**
     * Asks the provider for column 0 as the content size in loadAttachmentInfo2.
     */
    private static final String[] SIZE_PROJECTION = {"_size"};
    /**
     * Written to saved attachment rows by clearPendingAttachmentFlags; the static block fills it
     * with flags = 4.
     */
    private static final ContentValues DEFAULT_VALUES = new ContentValues();
    /**
     * Column order matters: buildFromAdapter reads index 0 as the account id, 2 as the address and
     * 1 as the display name.
     */
    private static final String[] ACCOUNT_PROJECTION;
    /**
     * Static and keyed by request id so a recreated instance can pick up the save task its
     * predecessor started; saveDraft holds this map's lock while allocating ids.
     */
    static final ConcurrentHashMap<Long, MessageCompose$SendOrSaveMessageTask> ACTIVE_SAVE_TASKS;
    /**
     * Only read and incremented inside saveDraft's synchronized block, so ids stay unique across
     * instances.
     */
    private static long nextRequestId;
    /**
     * Query pieces for messages with the same thread topic in the same mailbox, newest first; the
     * first row's id is what showNewerMessageBanner compares with the source message.
     */
    static String[] ID_PROJECTION;
    static String THREAD_SELECTION;
    static String THREAD_SORT_ORDER;
    /**
     * Installed on all three recipient fields in setupFieldsAndListeners.
     */
    @VisibleForTesting
    static final InputFilter RECIPIENT_FILTER;

    private AsusChipsEditTextView mBccChipsView;
    /**
     * Chip containers for the three recipient fields; this activity listens to their child counts
     * through onChildAdded and onChildRemoved to show or hide each field's add button.
     */
    FixGridLayout mToLayout;
    FixGridLayout mCcLayout;
    FixGridLayout mBccLayout;
    private RelativeLayout mContainerLayout;
    private ImageButton mAddToButton;
    private ImageButton mAddCcButton;
    private ImageButton mAddBccButton;
    private ImageButton mExpandCcBccButton;
    private View mToAnchorView;
    private View mCcAnchorView;
    private View mBccAnchorView;
    private View mDividerView;
    private View mSubjectAnchorView;
    EditText mSubjectView;
    private EditText mBodyView;
    LinearLayout mAttachmentContainer;
    private View mQuotedTextArea;
    private CheckBox mShowQuotedTextCheckBox;
    QuoteWebViewWrapper mQuoteWebView;
    ComposeActionAdapter mComposeActionAdapter;
    private TextView mQuotedLabelView;
    private View mAttachmentTopDivider;
    private View mAttachmentBottomDivider;
    private View mAttachmentSummaryView;
    private View mAttachmentExpandView;
    EmailConnectivityManager mConnectivityManager;
    /**
     * The message being replied to or forwarded; null for new messages, and hasSourceMessage keys
     * the reply processing off it.
     */
    EmailContent$Message mSourceMessage;
    AsusChipsEditTextView mToChipsView;
    private AsusChipsEditTextView mCcChipsView;
    /**
     * The chip whose action dialog is open, or null after recreation, when only mActiveChipEntry
     * survives through the bundle.
     */
    AsusChipsTextView mActiveChipView;
    AsusChipsEntry mActiveChipEntry;
    /**
     * Width handed to every chip helper call; computed in onCreate before any intent handling adds
     * chips.
     */
    int mChipsWidth;
    private Drawable mActionBarBackground;
    private ImageView mActionBarIcon;
    ActionbarDropDownPopup mActionbarDropDownPopup;
    private ViewGroup mDetailsContainer;
    private ScrollView mScrollView;
    IEServiceConnection mIeService;
    private NonCancelableProgressDialog mProgressDialog;
    private View mAttachmentCollapseView;
    private TextView mAttachmentNameView;
    private TextView mAttachmentCountView;
    private TextView mAttachmentSizeView;
    private TextView mAttachmentSizeSummaryView;
    private ImageView mToIconView;
    private ImageView mCcIconView;
    private ImageView mAttachmentIconView;
    private ImageView mBccIconView;
    /**
     * Drives the save menu item's enabled state and whether saveIfNeeded writes a draft;
     * updateSendButtonState is the usual writer.
     */
    private boolean mSaveNeeded;
    /**
     * saveDraft does nothing until this is true, so a half-loaded compose is never stored.
     */
    private boolean mMessageLoaded;
    /**
     * Snapshot from setMessageLoaded: when the compose started empty, it only counts as changed
     * once it gains content, a new importance or an unsaved attachment.
     */
    private boolean mComposeEmptyAtLoad;
    private AccountSpecifier mToAdapter;
    private AccountSpecifier mCcAdapter;
    private AccountSpecifier mBccAdapter;
    ComposeFromAdapter mFromAdapter;
    private AttachmentItemIcon mAttachmentIcon;
    Drawable mHighPriorityDrawable;
    Drawable mLowPriorityDrawable;
    /**
     * Maps view and menu ids to action names whose usage counter handleMenuAction increments
     * before dispatching.
     */
    public HashMap<Integer, String> mComposeActionMap;
    String mAction;
    private ActionBar mActionBar;
    Controller mController;
    String mFromDomain;
    private ViewGroup mActionBarCustomView;
    ViewGroup mActionBarTitleContainer;
    private TextView mFromNameView;
    private TextView mActionBarSubtitleView;
    Account mAccount;
    boolean mMessageProcessed = false;
    /**
     * Id of the latest save request, -1 before any; saved in the bundle so onCreate can look the
     * task up in ACTIVE_SAVE_TASKS.
     */
    private long mRequestId = -1L;
    /**
     * Set from the intent only for ACTION_EDIT_DRAFT and returned in the result extra;
     * mDraftMessage.mId is the id the draft row actually has.
     */
    private long mDraftId = -1L;
    EmailContent$Message mDraftMessage = new EmailContent$Message();
    /**
     * Outgoing attachments; addAttachment, removeAttachmentView and processSourceMessageIfNeeded
     * keep mAttachmentTotalSize equal to the sum of their sizes.
     */
    final ArrayList<EmailContent$Attachment> mAttachments = new ArrayList<>();
    /**
     * Attachments of the source message, compared by file name with mAttachments when the action
     * switches between reply and forward.
     */
    ArrayList<EmailContent$Attachment> mSourceAttachments = new ArrayList<>();
    long mAttachmentTotalSize = 0L;
    boolean mAwaitingActivityResult = false;
    /**
     * Shows and enables the quick-response menu item; setQuickResponsesAvailable refreshes the
     * menu only when it changes.
     */
    private Boolean mQuickResponsesAvailable = true;
    final EmailAsyncTask.Tracker mAsyncTaskTracker = new EmailAsyncTask.Tracker();
    private boolean mImportanceChanged = false;
    /**
     * Committed recipients per field; fillMessageFields packs these, not the text views, into the
     * message.
     */
    ArrayList<Address> mToAddresses = new ArrayList<>();
    ArrayList<Address> mCcAddresses = new ArrayList<>();
    ArrayList<Address> mBccAddresses = new ArrayList<>();
    /**
     * Address to lookup-uri pairs filled by addChipAddress and kept across recreation in the
     * bundle.
     */
    MessageCompose$GalLookupTable mGalLookupTable = new MessageCompose$GalLookupTable();
    String mClickedChipType = null;
    /**
     * Set only by the menu action that also forces a save.
     */
    boolean mSendRequested = false;
    boolean mIsBlank = false;
    long mIeStartTime = 0L;
    /**
     * Delay, 3000 ms, before mIeTimeoutRunnable ends a running IE detection.
     */
    private long mIeTimeoutMillis = 3000L;
    /**
     * onPause synchronizes on this and skips the automatic save while detection is running.
     */
    MessageCompose$IEDetectionState mIeDetectionState = MessageCompose$IEDetectionState.NOT_RUNNING;
    Handler mHandler = new Handler();
    /**
     * Set once a send has started or a discard is confirmed; saveIfNeeded then refuses to save so
     * onPause does not write the draft again.
     */
    private boolean mFinishing = false;
    /**
     * Blocks a second chip action dialog while one is open; cleared when an action is chosen or
     * cancelled.
     */
    private boolean mChipActionPending = false;
    private boolean mDiscarding = false;
    /**
     * Starts at 20 and is replaced by the stored font size in setupFieldsAndListeners.
     */
    private int mBodyTextSize = Integer.valueOf("20");
    /**
     * True while the storage permission request for a shared stream is pending; onPause skips
     * saving meanwhile, and the flag is kept across recreation.
     */
    private boolean mShowingPermissionDialog = false;
    /**
     * One watcher instance is shared by the To, Cc, Bcc, subject and body fields so
     * addTextWatchers and removeTextWatchers pair up exactly.
     */
    private final TextWatcher mTextWatcher = new MessageCompose$ComposeTextWatcher(this);
    Runnable mIeTimeoutRunnable = new MessageCompose$IeDetectionTimeoutRunnable(this);
    /**
     * Registered on message content in onCreate and unregistered in onDestroy.
     */
    MessageCompose$MyContentObserver mContentObserver = new MessageCompose$MyContentObserver(this, new Handler());

    static {
        // The attachment flags value clearPendingAttachmentFlags writes to saved rows.
        DEFAULT_VALUES.put("flags", Integer.valueOf(4));
        ACCOUNT_PROJECTION = new String[]{"_id", "displayName", "emailAddress"};
        ACTIVE_SAVE_TASKS = new ConcurrentHashMap<>();
        // Ids start at 1, so the -1 default of mRequestId never matches a live task.
        nextRequestId = 1L;
        ID_PROJECTION = new String[]{"_id"};
        THREAD_SELECTION = "threadTopic=? AND mailboxKey=? ";
        THREAD_SORT_ORDER = "timeStamp DESC";
        RECIPIENT_FILTER = new MessageCompose$RecipientInputFilter();
    }

    /**
     * Records reply or reply-all for analytics, then launches with the source message id;
     * resolveIntent2 loads that message and builds the reply.
     */
    public static void startReply(Context context, long originalMessageId, boolean replyAll) {
        EventSender.sendComposeMailType(context.getApplicationContext(), replyAll ? ANALYTICS_ACTION_REPLY_ALL : ANALYTICS_ACTION_REPLY);
        startActivityWithMessage2(context, replyAll ? ACTION_REPLY_ALL : ACTION_REPLY, originalMessageId);
    }

    /**
     * Records a forward for analytics and launches with the source message id, which
     * resolveIntent2 loads asynchronously.
     */
    public static void startForward(Context context, long originalMessageId) {
        EventSender.sendComposeMailType(context.getApplicationContext(), ANALYTICS_ACTION_FORWARD);
        startActivityWithMessage2(context, ACTION_FORWARD, originalMessageId);
    }

    /**
     * From an activity the draft is opened for a result with request code 6, so the caller
     * receives the processed draft id; other contexts just start the screen.
     */
    public static void startDraft(Context context, long draftId, boolean fromOutbox) {
        EventSender.sendComposeMailType(context.getApplicationContext(), ANALYTICS_ACTION_DRAFT);
        Intent intent = createIntent(context);
        intent.putExtra(EXTRA_MESSAGE_ID, draftId);
        intent.putExtra(EXTRA_FROM_OUTBOX, fromOutbox);
        intent.setAction(ACTION_EDIT_DRAFT);
        if (context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, 6);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * The response code travels as meeting_request_response and resolveIntent2 reads it back with
     * default 0.
     */
    public static void startInvitationReply(Context context, long messageId, int response) {
        Intent intent = createIntent(context);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        intent.putExtra("meeting_request_response", response);
        intent.setAction(ACTION_REPLY_INVITATION);
        context.startActivity(intent);
    }

    /**
     * The word to reply with is passed as a CharSequence extra and reaches
     * SourceMessageLoadedCallback through autoReplyToMessage.
     */
    public static void startWearableAutoReply(Context context, long messageId, CharSequence word) {
        EventSender.sendComposeMailType(context.getApplicationContext(), ANALYTICS_ACTION_REPLY);
        EmailLog.d("AsusEmail", "Wearable actionAutoReply");
        Intent intent = createIntent(context);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        intent.putExtra(EXTRA_WEARABLE_REPLY_WORD, word);
        intent.setAction(ACTION_AUTO_REPLY);
        // Starting an activity from a non-activity context needs a new task.
        if (!(context instanceof Activity)) {
            // The watch's reply comes through a service
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Compose a new message using the given account. If account is -1 the default account
     * will be used.
     */
    public static void startNewMessage(Context context, long accountId) {
        // A missing compose activity is only logged; the caller is not told.
        try {
            EventSender.sendComposeMailType(context.getApplicationContext(), ANALYTICS_ACTION_NEW);
            context.startActivity(createIntentFromWithinApp(context, accountId));
        }
        catch (ActivityNotFoundException e) {
            Email.log(e.toString());
        }
    }

    /**
     * Returns whether the launch succeeded. The uri becomes the intent data under ACTION_SEND, and
     * initFromIntent passes it to handleMailtoUri when its scheme is mailto.
     */
    public static boolean startWithMailto(Context context, String uriString, long accountId) {
        boolean started;
        try {
            EventSender.sendComposeMailType(context.getApplicationContext(), ANALYTICS_ACTION_NEWWITHMAILTO);
            Intent intent = createIntentFromWithinApp(context, accountId);
            intent.setAction(ACTION_SEND);
            intent.setData(Uri.parse(uriString));
            context.startActivity(intent);
            started = true;
        } catch (ActivityNotFoundException e) {
            Email.log(e.toString());
            started = false;
        }
        return started;
    }

    /**
     * Dispatches on mAction, which onCreate set from the intent or the saved bundle. The dropdown
     * is built first because later paths read mFromAdapter. Paths that fill fields synchronously
     * mark the message loaded at once; reply, forward, auto-reply, draft and invitation-reply
     * paths start a LoadMessageTask whose callback completes loading. loadDrafts is true on a
     * fresh launch and false after recreation.
     */
    private void resolveIntent2(Intent intent, boolean loadDrafts) {
        setupActionBarSpinner();
        logTiming("AsusEmail", "resolveIntent() after processActionbarSpinner():");
        EmailLog.w("AsusEmail", "resolveIntent() action=" + mAction);
        // Set when the activity is relaunched from recents; only the draft path uses it.
        boolean isLaunchedFromHistory = (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) > 0;
        if (ACTION_VIEW.equals(mAction) || ACTION_SENDTO.equals(mAction) || ACTION_SEND.equals(mAction) || ACTION_SEND_MULTIPLE.equals(mAction)) {
            initFromIntent(intent);
            updateSendButtonState(true);
            setMessageLoaded(true);
            EmailLog.w("AsusEmail", "resolveIntent()_1");
        } else if (ACTION_REPLY.equals(mAction) || ACTION_REPLY_ALL.equals(mAction) || ACTION_FORWARD.equals(mAction)) {
            // An id of -1 means the intent carried no message id.
            autoReplyToMessage(getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1L), loadDrafts, null);
            EmailLog.w("AsusEmail", "resolveIntent()_2");
        } else if (ACTION_AUTO_REPLY.equals(mAction)) {
            autoReplyToMessage(getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1L), loadDrafts,
                    getIntent().getCharSequenceExtra(EXTRA_WEARABLE_REPLY_WORD));
            EmailLog.d("AsusEmail", "Wearable action auto reply start");
            EmailLog.w("AsusEmail", "resolveIntent()_3");
        } else if (ACTION_EDIT_DRAFT.equals(mAction)) {
            // The draft id is kept so sendAndFinish and onDeleteConfirmed can report it to the
            // caller.
            mDraftId = getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1L);
            loadDraftAndProcess(mDraftId, null, loadDrafts, isLaunchedFromHistory);
            EmailLog.w("AsusEmail", "resolveIntent()_4");
        } else if (ACTION_REPLY_INVITATION.equals(mAction)) {
            loadInvitationReply(getIntent().getLongExtra(EXTRA_MESSAGE_ID, -1L),
                    getIntent().getIntExtra("meeting_request_response", 0));
            updateSendButtonState(true);
            setMessageLoaded(true);
            EmailLog.w("AsusEmail", "resolveIntent()_5");
        } else if (ACTION_INVITATION_FROM_CALENDAR.equals(mAction)) {
            loadInvitationFromIntent(intent);
            updateSendButtonState(true);
            setMessageLoaded(true);
            EmailLog.w("AsusEmail", "resolveIntent()_6");
        } else if (ACTION_DECLINE_OR_CANCEL_EVENT.equals(mAction)) {
            loadCalendarMessage(intent);
            updateSendButtonState(true);
            setMessageLoaded(true);
            EmailLog.w("AsusEmail", "resolveIntent()_7");
        } else {
            EmailLog.w("AsusEmail", "resolveIntent()_newMessage");
            selectAccount(intent.getLongExtra(EXTRA_ACCOUNT_ID, -1L));
            setupAccount();
            setInitialComposeText(null, getSignature(mAccount));
            setMessageLoaded(true);
        }
    }

    /**
     * Back goes through the same confirmation logic as the home button.
     */
    @Override
    public void onBackPressed() {
        handleBackPressed(true);
    }

    private void handleMailtoUri(String data) {
        int splitIndex = data.indexOf("?");
        // Index just past "mailto:", 6 + 1 = 7.
        int start = "mailto".length() + 1;

        // Obtain the "to" list from the part between the scheme and "?"
        try {
            String toList;
            if (splitIndex == -1) {
                toList = decode(data.substring(start));
            } else {
                toList = decode(data.substring(start, splitIndex));
            }

            if (mToAddresses == null) {
                mToAddresses = new ArrayList<Address>();
            }

            if (toList != null) {
                // The split pattern is a literal space followed by a comma, so only that exact
                // sequence separates entries here.
                AsusChipsUtils.addChipsFromStrings(toList.split(" ,"), mToLayout,
                  this, mToAddresses, mFromDomain, mChipsWidth);
            }
        } catch (UnsupportedEncodingException e) {
            EmailLog.e("AsusEmail", e.getMessage() + " while decoding '" + data + "'");
        }

        // Split additional "query" params from the Uri
        Uri mailUri = Uri.parse("foo://" + data);

        List<String> cc = mailUri.getQueryParameters("cc");
        AsusChipsUtils.addChipsFromStrings(cc.toArray(new String[cc.size()]), mCcLayout, this, mCcAddresses, mFromDomain, mChipsWidth);

        List<String> to = mailUri.getQueryParameters("to");
        AsusChipsUtils.addChipsFromStrings(to.toArray(new String[to.size()]), mToLayout, this, mToAddresses, mFromDomain, mChipsWidth);

        List<String> bcc = mailUri.getQueryParameters("bcc");
        AsusChipsUtils.addChipsFromStrings(bcc.toArray(new String[bcc.size()]), mBccLayout, this, mBccAddresses, mFromDomain, mChipsWidth);

        // Only the first subject parameter is used.
        List<String> subject = mailUri.getQueryParameters("subject");
        if (subject.size() > 0) {
            mSubjectView.setText(subject.get(0));
        }

        List<String> body = mailUri.getQueryParameters("body");
        if (body.size() > 0) {
            setInitialComposeText(body.get(0), getSignature(mAccount));
        }
    }

    /**
     * Return an Intent to launch an activity with a specified account
     * @param accountId if -1 the default account will be used.
     */
    public static Intent createIntentForAccount(Context context, long accountId) {
        // Builds the launch intent with the account id extra; -1 selects the default account in
        // selectAccount.
        Intent intent = createIntent(context);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        return intent;
    }

    /**
     * Marks the launch as coming from inside the app.
     */
    private static Intent createIntentFromWithinApp(Context context, long accountId) {
        Intent intent = createIntentForAccount(context, accountId);
        intent.putExtra(EXTRA_FROM_WITHIN_APP, true);
        return intent;
    }

    /**
     * Explicit intent for this activity; callers add the action and extras.
     */
    static Intent createIntent(Context context) {
        return new Intent(context, MessageCompose.class);
    }

    /**
     * Reveals the event panel and fills start, end, repeat and location. An end time of -1 leaves
     * the end field as laid out, and an empty rule hides the repeat value and the view with the
     * repeat label's id. In dark theme labels and dividers get theme colors and a divider height
     * first.
     */
    private void showCalendarEventDetails(long startTime, long endTime, boolean allDay, String rrule, String location) {
        mDetailsContainer.setVisibility(View.VISIBLE);
        TextView dateView = (TextView) mDetailsContainer.findViewById(2131755295);
        TextView toDateView = (TextView) mDetailsContainer.findViewById(2131755297);
        TextView eventLocationView = (TextView) mDetailsContainer.findViewById(2131755301);
        TextView repeatView = (TextView) mDetailsContainer.findViewById(2131755299);
        TextView dateLabelView = (TextView) mDetailsContainer.findViewById(2131755294);
        TextView toDateLabelView = (TextView) mDetailsContainer.findViewById(2131755296);
        TextView eventLabelView = (TextView) mDetailsContainer.findViewById(2131755300);
        TextView repeatLabelView = (TextView) mDetailsContainer.findViewById(2131755298);
        View top = mDetailsContainer.findViewById(2131755248);
        View bottom = mDetailsContainer.findViewById(2131755249);

        if (ThemeUtils.isDarkTheme()) {
            if (dateLabelView != null) {
                dateLabelView.setTextColor(ThemeUtils.getTextColor());
            }

            if (toDateLabelView != null) {
                toDateLabelView.setTextColor(ThemeUtils.getTextColor());
            }

            if (eventLabelView != null) {
                eventLabelView.setTextColor(ThemeUtils.getTextColor());
            }

            if (repeatLabelView != null) {
                repeatLabelView.setTextColor(ThemeUtils.getTextColor());
            }

            if (top != null) {
                top.getLayoutParams().height = getResources().getDimensionPixelSize(2131296460);
                top.setBackgroundResource(2131493012);
            }

            if (bottom != null) {
                bottom.getLayoutParams().height = getResources().getDimensionPixelSize(2131296460);
                bottom.setBackgroundResource(2131493012);
            }
        }

        if (dateView != null) {
            dateView.setText(Utility.formatDateTime(this, startTime));
            if (ThemeUtils.isDarkTheme()) {
                dateView.setTextColor(ThemeUtils.getTextColor());
            }
        }

        if (toDateView != null && endTime != -1L) {
            toDateView.setText(Utility.formatDateTime(this, endTime));
            if (ThemeUtils.isDarkTheme()) {
                toDateView.setTextColor(ThemeUtils.getTextColor());
            }
        }

        if (repeatView != null) {
            if (ThemeUtils.isDarkTheme()) {
                repeatView.setTextColor(ThemeUtils.getTextColor());
            }

            // The rule is parsed and anchored at the start time; for all-day events that time's
            // zone is set to UTC before it anchors the recurrence.
            if (!TextUtils.isEmpty(rrule)) {
                EventRecurrence eventRecurrence = new EventRecurrence();
                eventRecurrence.parse(rrule);
                Time t = new Time();
                t.set(startTime);
                if (allDay) {
                    t.timezone = "UTC";
                }
                eventRecurrence.setStartDate(t);
                repeatView.setText(EventRecurrenceFormatter.getRepeatString(this, eventRecurrence, allDay));
            } else {
                repeatView.setVisibility(View.GONE);
                View view = mDetailsContainer.findViewById(2131755298);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }

        if (eventLocationView != null) {
            if (ThemeUtils.isDarkTheme()) {
                eventLocationView.setTextColor(ThemeUtils.getTextColor());
            }

            eventLocationView.setText(location);
        }
    }

    /**
     * Records the draft id on mDraftMessage before loading. On a fresh launch the load runs on the
     * serial executor and the callback restores views; after recreation it runs on the parallel
     * executor, and savingTask is the save started by the previous instance, if any.
     */
    private void loadDraftAndProcess(long draftId, MessageCompose$SendOrSaveMessageTask savingTask, boolean restoreViews,
            boolean launchedFromHistory) {
        mDraftMessage.mId = draftId;
        MessageCompose$LoadMessageTask loadTask = new MessageCompose$LoadMessageTask(this, draftId, savingTask,
                new MessageCompose$DraftLoadedCallback(this, restoreViews, launchedFromHistory));
        if (restoreViews) {
            loadTask.executeSerial((Void[]) null);
        } else {
            loadTask.executeParallel((Void[]) null);
        }
    }

    /**
     * Runs on the parallel executor and is registered with mAsyncTaskTracker, so onDestroy cancels
     * it.
     */
    void loadAttachments(long messageId, Account account, MessageCompose$AttachmentLoadedCallback callback) {
        new MessageCompose$LoadAttachmentsTask(this, mAsyncTaskTracker, messageId, callback).executeParallel((Void[]) null);
    }

    /**
     * Loads the source message on the serial executor; replyWord is null except for wearable
     * auto-replies and is handed to the callback.
     */
    private void autoReplyToMessage(long messageId, boolean restoreViews, CharSequence replyWord) {
        new ArrayList<>();
        new MessageCompose$LoadMessageTask(this, messageId, null,
                new MessageCompose$SourceMessageLoadedCallback(this, restoreViews, replyWord)).executeSerial((Void[]) null);
    }

    /**
     * Builds a decline (type 32) or cancel (type 128) notice for a calendar event from intent
     * extras. The sending account is the from-list entry whose address equals account_name; when
     * none matches the account chosen earlier stays.
     */
    private void loadCalendarMessage(Intent intent) {
        String accountName = intent.getStringExtra("account_name");
        for (int i = 0; i < mFromAdapter.getCount(); i++) {
            MessageCompose$FromInfo from = (MessageCompose$FromInfo) mFromAdapter.getItem(i);
            if (from.emailAddress.equals(accountName)) {
                selectAccount(Long.valueOf(from.accountId));
                updateFromDisplay(mAccount.getEmailAddress());
                break;
            }
        }

        String eventId = intent.getStringExtra("_id");
        String type = intent.getStringExtra("flags");
        String accountString = intent.getStringExtra("sync_data2");
        EmailContent$Message msg;
        // A missing event id or type, or any other type value, leaves msg null and the compose
        // blank; type must be a decimal string or Integer.valueOf throws.
        if (eventId != null && type != null) {
            switch (Integer.valueOf(type)) {
                case 32:
                    msg = CalendarUtilities.createDeclineMessage(this, Long.valueOf(eventId).longValue(), 32,
                            accountString, mAccount);
                    break;
                case 128:
                    msg = CalendarUtilities.createCancelMessage(this, Long.valueOf(eventId).longValue(), 128,
                            accountString, mAccount);
                    break;
                default:
                    msg = null;
                    break;
            }
        } else {
            msg = null;
        }

        if (msg != null) {
            if (msg.mText != null) {
                mBodyView.setText(msg.mText);
            }
            // Only flags, attachments and the event id in meeting info go into the draft; the body
            // set just above is written again by setInitialComposeText with the signature
            // appended.
            mDraftMessage.mFlags = msg.mFlags;
            mDraftMessage.mAttachments = msg.mAttachments;
            PackedString.Builder packedString = new PackedString.Builder();
            packedString.put("_id", eventId);
            mDraftMessage.mMeetingInfo = packedString.toString();
            AsusChipsUtils.addAddressChips(Address.unpack(msg.mTo), mToLayout, this, mToAddresses, false, mFromDomain, mChipsWidth);
            mSubjectView.setText(msg.mSubject);
            setInitialComposeText(msg.mText, getSignature(mAccount));
        }
    }

    /**
     * Prepares a forward of a calendar event: subject "Fwd:" plus the title, the sending account
     * matched by account_name, and a packed meeting-info string holding sync id, account data,
     * original instance time, UTC start and end, an all-day flag and the optional rule and
     * location. Start, end and instance time of -1 are treated as absent and left out of the
     * packed string.
     */
    private void loadInvitationFromIntent(Intent intent) {
        String title = intent.getStringExtra("title");
        String accountName = intent.getStringExtra("account_name");
        intent.getStringExtra("description");
        long dtstart = intent.getLongExtra("dtstart", -1L);
        long dtend = intent.getLongExtra("dtend", -1L);
        boolean allDay = intent.getBooleanExtra("allDay", false);
        String rrule = intent.getStringExtra("rrule");
        String eventLocation = intent.getStringExtra("eventLocation");
        mSubjectView.setText("Fwd:" + title);
        for (int i = 0; i < mFromAdapter.getCount(); i++) {
            MessageCompose$FromInfo from = (MessageCompose$FromInfo) mFromAdapter.getItem(i);
            if (from.emailAddress.equals(accountName)) {
                selectAccount(Long.valueOf(from.accountId));
                updateFromDisplay(mAccount.getEmailAddress());
                break;
            }
        }

        showCalendarEventDetails(dtstart, dtend, allDay, rrule, eventLocation);
        PackedString.Builder builder = new PackedString.Builder();
        builder.put("_sync_id", getIntent().getStringExtra("_sync_id"));
        String accountInfo = getIntent().getStringExtra("sync_data2");
        builder.put("sync_data2", accountInfo);
        Long originalInstanceTime = getIntent().getLongExtra("originalInstanceTime", -1L);
        if (originalInstanceTime.longValue() != -1L) {
            builder.put("originalInstanceTime", originalInstanceTime.toString());
        }
        if (Long.valueOf(getIntent().getLongExtra("dtstart", -1L)).longValue() != -1L) {
            Time time = new Time("UTC");
            time.set(dtstart);
            // format3339(false) writes the full date and time in RFC 3339 form rather than a date
            // only.
            builder.put("DTSTART", time.format3339(false));
        }
        if (Long.valueOf(getIntent().getLongExtra("dtend", -1L)).longValue() != -1L) {
            Time time = new Time("UTC");
            time.set(dtend);
            builder.put("DTEND", time.format3339(false));
        }
        // Stored as "1" or "0"; applyCalendarMetadata reads "1" back as all-day.
        builder.put("ALLDAY", allDay ? "1" : "0");
        if (rrule != null) {
            builder.put("RRULE", rrule);
        }
        if (eventLocation != null) {
            builder.put("LOC", eventLocation);
        }
        mDraftMessage.mMeetingInfo = builder.toString();
        mDraftMessage.mSyncData = accountInfo;
        // Sets flag bit 2, the same bit fillMessageFields sets for forwards.
        mDraftMessage.mFlags |= 2;
        setInitialComposeText(null, getSignature(mAccount));
    }

    /**
     * Loads the invitation message on the serial executor; the callback builds the reply for the
     * given response code.
     */
    private void loadInvitationReply(long messageId, int response) {
        new MessageCompose$LoadMessageTask(this, messageId, null, new MessageCompose$InvitationLoadedCallback(this, response)).executeSerial((Void[]) null);
    }

    /**
     * Returns true only when isAttachmentAllowed passes; then the total, list and row are updated
     * together. A rejected attachment is removed from mAttachments by identity and, if it is a
     * saved attachment of this draft, deleted in the background. The first attachment expands the
     * list; later ones keep whatever expanded state the list has.
     */
    boolean addAttachment(EmailContent$Attachment attachment) {
        boolean ret = false;
        // Check if the attachment is allowed
        if (!isAttachmentAllowed(attachment, mAttachmentTotalSize)) {
            removeAttachment(mAttachments, attachment);
        } else {
            mAttachmentTotalSize += attachment.mSize;
            mAttachments.add(attachment);
            addAttachmentView(attachment);
            if (mAttachments.size() == 1) {
                setAttachmentsExpanded(true);
            } else {
                boolean expanded = mAttachmentExpandView.getVisibility() == View.VISIBLE;
                setAttachmentsExpanded(expanded);
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Add a single attachment from an external application to the view
     */
    private void addAttachmentFromUri(Uri contentUri) {
        // Size and access checks happen in addAttachment; this path does not filter by MIME type,
        // unlike addAttachmentIfAllowed.
        addAttachment(loadAttachmentInfo2(contentUri));
    }

    /**
     * Load attachment info based on an Uri
     */
    private EmailContent$Attachment loadAttachmentInfo2(Uri uri) {
        // Stays -1 unless some source yields a size of zero or more; isAttachmentAllowed rejects
        // -1 as unknown.
        long size = -1L;
        ContentResolver contentResolver = getContentResolver();
        String name = Utility.getContentFileName(this, uri);
        Cursor metadataCursor = contentResolver.query(uri, SIZE_PROJECTION, null, null, null);
        long querySize;
        if (metadataCursor != null) {
            try {
                if (metadataCursor.moveToFirst()) {
                    querySize = metadataCursor.getLong(0);
                } else {
                    querySize = -1L;
                }
            } finally {
                metadataCursor.close();
            }
        } else {
            querySize = -1L;
        }
        // The provider gave no size, try to find it ourselves
        if (querySize <= 0L) {
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                String filePath = uri.getPath();
                if (filePath != null) {
                    querySize = new File(filePath).length();
                }
            } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                // Multi-contact vCard uris get size 0 when the contact count is allowed and -1
                // otherwise, so too many contacts ends in a rejection.
                if (uri.toString().startsWith("content://com.android.contacts/contacts/as_multi_vcard")) {
                    if (isContactCountAllowed(uri)) {
                        querySize = 0L;
                    } else {
                        querySize = -1L;
                    }
                } else {
                    // The stat size of the opened descriptor is used for other content uris;
                    // try-with-resources closes it.
                    try (ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "r")) {
                        querySize = pfd.getStatSize();
                    } catch (FileNotFoundException fnfe) {
                        EmailLog.w("AsusEmail", "Cannot open file " + uri.toString());
                    } catch (IOException ioe) {
                        EmailLog.w("AsusEmail", "Cannot close file " + uri.toString());
                    } catch (NullPointerException e) {
                        EmailLog.e("AsusEmail", "NPE in loadAttachmentInfo(), uri = " + uri, e);
                    }
                }
            }

            if (querySize >= 0L) {
                size = querySize;
            }
        } else {
            size = querySize;
        }

        EmailContent$Attachment attachment = new EmailContent$Attachment();
        attachment.mFileName = name;
        attachment.mContentUri = uri.toString();
        attachment.mSize = size;
        attachment.mMimeType = AttachmentUtilities.inferMimeType(this, uri);

        return attachment;
    }

    /**
     * Fill in the recipients, subject, body and attachments from a SEND, SENDTO or VIEW intent.
     */
    @VisibleForTesting
    void initFromIntent(Intent intent) {
        // When setupAccount finds no account it has already launched the welcome screen and
        // finished, so nothing below runs. Otherwise To, Cc, Bcc and subject come from the
        // standard extras, the data uri adds more recipients, EXTRA_TEXT fills the body when it is
        // still empty, and shared streams are attached once storage permission is present.
        selectAccount(intent.getLongExtra(EXTRA_ACCOUNT_ID, -1L));
        if (setupAccount()) {
            String[] to = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
            if (to != null) {
                if (mToAddresses == null) {
                    mToAddresses = new ArrayList<Address>();
                }
                AsusChipsUtils.addChipsFromStrings(to, mToLayout, this, mToAddresses, mFromDomain, mChipsWidth);
            }

            String[] cc = intent.getStringArrayExtra(Intent.EXTRA_CC);
            if (cc != null) {
                AsusChipsUtils.addChipsFromStrings(cc, mCcLayout, this, mCcAddresses, mFromDomain, mChipsWidth);
            }

            String[] bcc = intent.getStringArrayExtra(Intent.EXTRA_BCC);
            if (bcc != null) {
                AsusChipsUtils.addChipsFromStrings(bcc, mBccLayout, this, mBccAddresses, mFromDomain, mChipsWidth);
            }

            String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            if (subject != null) {
                mSubjectView.setText(subject);
            }

            Uri mailUri = intent.getData();
            if (mailUri != null) {
                if ("mailto".equals(mailUri.getScheme())) {
                    handleMailtoUri(mailUri.toString());
                } else {
                    // Treat the scheme specific part as a list of recipients
                    String schemeSpecific = mailUri.getSchemeSpecificPart();
                    if (schemeSpecific != null) {
                        AsusChipsUtils.addChipsFromStrings(schemeSpecific.split(","), mToLayout, this, mToAddresses, mFromDomain, mChipsWidth);
                    }
                }
            }

            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            // handleMailtoUri may already have set the body from a body parameter; EXTRA_TEXT is
            // used only when it did not.
            if (TextUtils.isEmpty(mBodyView.getText().toString())) {
                setInitialComposeText(text, getSignature(mAccount));
            }

            // Without storage permission the attach is deferred: request code 7 is answered in
            // onRequestPermissionsResult, which reads the same intent and attaches then.
            if (ACTION_SEND.equals(mAction) && intent.hasExtra(Intent.EXTRA_STREAM)) {
                if (Utils.isRuntimePermissionSupported(getApplicationContext())) {
                    if (PermissionUtils.hasStoragePermission(getApplicationContext())) {
                        addStreamAttachment(intent);
                    } else {
                        mShowingPermissionDialog = true;
                        requestPermissions(PermissionUtils.storagePermissions, 7);
                    }
                } else {
                    addStreamAttachment(intent);
                }
            }

            if (ACTION_SEND_MULTIPLE.equals(mAction) && intent.hasExtra(Intent.EXTRA_STREAM)) {
                if (Utils.isRuntimePermissionSupported(getApplicationContext())) {
                    if (PermissionUtils.hasStoragePermission(getApplicationContext())) {
                        addStreamAttachments(intent);
                    } else {
                        mShowingPermissionDialog = true;
                        requestPermissions(PermissionUtils.storagePermissions, 7);
                    }
                } else {
                    addStreamAttachments(intent);
                }
            }

            // Runs after all recipients are filled so the auto Cc/Bcc duplicate check sees them,
            // then reveals Cc/Bcc if any exist.
            updateAutoCcBcc();
            updateCcBccVisibility();
            focusInitialField();
        }
    }

    /**
     * Adds the account's own address to Cc (option 1) or Bcc (option 2) unless that list already
     * holds it, compared ignoring case; other option values add nothing. It is called after every
     * path that fills recipients and again on resume, and the duplicate check keeps repeated calls
     * from adding the address twice.
     */
    final void updateAutoCcBcc() {
        if (mAccount != null) {
            AsusChipsEditTextView ownerChipView = null;
            FixGridLayout ownerLayout = null;
            ArrayList<Address> addresses = null;
            int accountAutoCc = mAccount.getAutoCcBccOption();
            EmailLog.d("AsusEmail", "autoCcBccOption: " + accountAutoCc);
            String emailAddress = mAccount.mEmailAddress;
            switch (accountAutoCc) {
                case 1: // CC
                    ownerChipView = mCcChipsView;
                    ownerLayout = mCcLayout;
                    addresses = mCcAddresses;
                    break;
                case 2: // BCC
                    ownerChipView = mBccChipsView;
                    ownerLayout = mBccLayout;
                    addresses = mBccAddresses;
                    break;
                default:
                    break;
            }
            if (ownerChipView != null) {
                // See if we are already in the list of recipients
                boolean found = false;
                for (Address address : addresses) {
                    if (emailAddress.equalsIgnoreCase(address.getAddress())) {
                        found = true;
                        break;
                    }
                }
                if (addresses.size() == 0 || !found) {
                    AsusChipsUtils.addChipsFromStrings(new String[] { emailAddress },
                      ownerLayout, this, addresses, mFromDomain, mChipsWidth);
                }
            }
        }
    }

    /**
     * Show the Cc and Bcc fields when either of them holds recipients.
     */
    final void updateCcBccVisibility() {
        // Only ever reveals the rows; nothing here hides them again.
        if (AsusChipsUtils.hasChips(mCcLayout)
                || AsusChipsUtils.hasChips(mBccLayout)) {
            showCcBccViews();
        }
    }

    /**
     * Reveals both rows; the visibility checks mean the pick buttons are wired and the Cc hint set
     * only on the first reveal. Invalidating the menu lets onPrepareOptionsMenu disable the
     * add-Cc/Bcc item now that Bcc is visible.
     */
    private void showCcBccViews() {
        if (mCcAnchorView.getVisibility() != View.VISIBLE) {
            mCcAnchorView.setVisibility(View.VISIBLE);
            View pickCcButton = UiUtilities.getViewOrNull(this, 2131755210);
            if (pickCcButton != null) {
                pickCcButton.setOnClickListener(this);
            }
        }
        if (mBccAnchorView.getVisibility() != View.VISIBLE) {
            mBccAnchorView.setVisibility(View.VISIBLE);
            ImageView pickBccButton = (ImageView) UiUtilities.getViewOrNull(this, 2131755216);
            if (pickBccButton != null) {
                pickBccButton.setOnClickListener(this);
                if (ThemeUtils.isDarkTheme()) {
                    pickBccButton.setImageResource(2130837708);
                }
            }
            mCcChipsView.setHint(getResources().getString(2131165781));
            invalidateOptionsMenu();
        }
        mExpandCcBccButton.setVisibility(View.GONE);
    }

    private void pickAttachment() {
        Intent launchIntent = new Intent(Intent.ACTION_GET_CONTENT);
        launchIntent.setType("image/*");
        launchIntent.addCategory(Intent.CATEGORY_OPENABLE);

        List<ResolveInfo> resolveInfoList = getPackageManager().queryIntentActivities(
                launchIntent, 0);
        if (resolveInfoList.isEmpty()) {
            EmailLog.w("AsusEmail", "Cannot resolve attachmentIntent in onAddAttachment()");
        } else {
            hideKeyboard();
            ArrayList<Intent> targetIntents = new ArrayList<Intent>();

            AsusGalleryPackageInfo galleryPkgInfo =
                    (AsusGalleryPackageInfo) DependedPackageManager.getInfo(getApplicationContext(), "com.teltario.gallery");

            for (ResolveInfo resolveInfo : resolveInfoList) {
                ActivityInfo targetActivityInfo = resolveInfo.activityInfo;
                // Entries without activity info are skipped.
                if (targetActivityInfo == null) {
                    EmailLog.w("AsusEmail", "Null ActivityInfo provided in ResolveInfo; skip");
                    continue;
                }
                String targetPackageName = targetActivityInfo.packageName;
                // Make sure the referrer has the necessary permissions to attach the content.
                Integer hasPermission = (Integer) AMAXReflector.invokeStaticWithArgs("checkComponentPermission",
                        ActivityManager.class, targetActivityInfo.permission,
                        Integer.valueOf(android.os.Process.myPid()),
                        Integer.valueOf(targetActivityInfo.applicationInfo.uid),
                        Boolean.valueOf(targetActivityInfo.exported));
                // A null result means the reflective permission check could not run, and the
                // package is kept; any value other than 0 (granted) drops it.
                if (hasPermission == null) {
                    EmailLog.e("AsusEmail", "Permission check was not functioning properly; may need to check what happened");
                } else if (hasPermission.intValue() != 0) {
                    EmailLog.w("AsusEmail", "Package " + targetPackageName +
                            " removed due to insufficient permission");
                    EventSender.sendCantPickAttachmentPackageName(getApplicationContext(), targetPackageName);
                    continue;
                }
                // With DocumentsUI available, the legacy picker entry is not shown
                if ("com.android.documentsui".equals(targetPackageName) && Build.VERSION.SDK_INT >= 19) {
                    // Skipped on API 19 and later.
                    continue;
                }

                Intent intent;
                // When the gallery helper supports this package, only its resolved package is kept
                // and given the multi-pick intent; other supported packages are skipped.
                if (galleryPkgInfo.isValid() && galleryPkgInfo.isSupportedPackage(targetPackageName)) {
                    if (!galleryPkgInfo.getResolvedPackage().equals(targetPackageName)) {
                        continue;
                    }
                    intent = galleryPkgInfo.createMultiPickIntent();
                } else {
                    if ("com.google.android.apps.docs".equals(targetPackageName) && Build.VERSION.SDK_INT < 19) {
                        EmailLog.w("AsusEmail", "Attachment picking from Google Drive is not supported in 4.3 or lower; removing Google Drive from Chooser");
                        continue;
                    }
                    if ("com.teltario.davinci.locationpicker".equals(targetPackageName)) {
                        continue;
                    }
                    EmailLog.d("AsusEmail", "Added Package: " + targetPackageName);
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.setPackage(targetPackageName);
                }

                // Every target intent, multi-pick or plain, gets the openable category and the
                // clear-when-task-reset flag.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                targetIntents.add(intent);
            }

            // Remove the last package from the Intent list and use it as the main intent
            final int lastItem = targetIntents.size() - 1;
            // Example: three targets give lastItem 2; the third becomes the chooser's main intent
            // and the other two fill an initial-intents array of size 2.
            if (lastItem < 0) {
                EmailLog.w("AsusEmail", "No Package Intents built in onAddAttachment()");
            } else {
                final Intent chooserIntent = Intent.createChooser(targetIntents.remove(lastItem), getString(2131165730));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetIntents.toArray(new Parcelable[lastItem]));
                // Set before starting the chooser; onActivityResult clears it.
                mAwaitingActivityResult = true;
                startActivityForResult(chooserIntent, 1);
            }
        }
    }

    final void updateAttachmentSummary() {
        // Reads the count from the container's rows rather than mAttachments. Shows the name list,
        // the count and "total / limit" text in both size views, where the limit is 10,485,760
        // bytes (10 MiB); with no rows the summary and expanded views are hidden.
        if (mAttachmentContainer.getChildCount() > 0) {
            // Show summary view and set the file name and total count & size
            mAttachmentNameView.setText(buildAttachmentSummary());
            mAttachmentNameView.setSingleLine(true);
            mAttachmentNameView.setTextColor(ThemeUtils.getTextColor());
            mAttachmentCountView.setText(getResources().getQuantityString(2131230729,
                    mAttachmentContainer.getChildCount(), Integer.valueOf(mAttachmentContainer.getChildCount())));
            mAttachmentCountView.setTextColor(ThemeUtils.getTextColor());
            String totalSizeText = new StringBuilder(getText(2131165522))
                    .append(": ")
                    .append(UiUtilities.formatSize(this, mAttachmentTotalSize))
                    .append(" / ")
                    .append(UiUtilities.formatSize(this, 10485760L)).toString();
            mAttachmentSizeView.setText(totalSizeText);
            mAttachmentSizeSummaryView.setText(totalSizeText);

            if (ThemeUtils.isDarkTheme()) {
                mAttachmentSizeView.setTextColor(ThemeUtils.getTextColor());
                mAttachmentSizeSummaryView.setTextColor(ThemeUtils.getTextColor());
                mAttachmentTopDivider.getLayoutParams().height = getResources().getDimensionPixelSize(2131296460);
                mAttachmentTopDivider.setBackgroundResource(2131493012);
                mAttachmentBottomDivider.getLayoutParams().height = getResources().getDimensionPixelSize(2131296460);
                mAttachmentBottomDivider.setBackgroundResource(2131493012);
            }
        } else {
            mAttachmentSummaryView.setVisibility(View.GONE);
            mAttachmentExpandView.setVisibility(View.GONE);
        }

        // The container itself is shown only while it has rows.
        int visibility = mAttachmentContainer.getChildCount() != 0 ?
                View.VISIBLE : View.GONE;
        mAttachmentContainer.setVisibility(visibility);
    }

    /**
     * Shown when a contact picker returned no usable address.
     */
    private void showErrorToast() {
        Toast.makeText(this, getString(2131165602), Toast.LENGTH_LONG).show();
    }

    /**
     * The checkbox is the source of truth for quoting; fillMessageFields reads it when deciding
     * bit 0x20000.
     */
    private boolean isQuoteEnabled() {
        return mShowQuotedTextCheckBox.isChecked();
    }

    /**
     * Set the quote text content to be shown or not.
     */
    final void setQuotedTextShown(boolean quoteShown, boolean updateSaveState) {
        // Only the web view's visibility follows the checkbox. Callers pass updateSaveState false
        // during setup and draft restore so that does not mark the draft dirty.
        mShowQuotedTextCheckBox.setChecked(quoteShown);
        mQuoteWebView.setVisibility(mShowQuotedTextCheckBox.isChecked() ? View.VISIBLE : View.GONE);

        if (updateSaveState) {
            updateSendButtonState(true);
        }
    }

    /**
     * Get the signature text from the account
     */
    private static String getSignature(Account account) {
        // Returns null for a null account or an account without signature.
        String sig = null;
        if (account != null) {
            sig = account.mSignature;
        }
        return sig;
    }

    private boolean hasSourceMessage() {
        return (mSourceMessage != null);
    }

    /**
     * Decide if compose is empty, by looking for any user editable field with a non-empty value.
     */
    private boolean isComposeEmpty() {
        // Counts uncommitted text typed in each chip field as well as committed chips, so a
        // half-typed address keeps the compose non-empty.
        return mToChipsView.length() == 0 && mCcChipsView.length() == 0 && mBccChipsView.length() == 0
                && mSubjectView.length() == 0 && isBodyEmpty() && mAttachments.isEmpty()
                && mToLayout.getChildCount() == 0 && mCcLayout.getChildCount() == 0 && mBccLayout.getChildCount() == 0;
    }

    /**
     * Checks whether anything has been set in mBodyView other than the signature.
     */
    private boolean isBodyEmpty() {
        // A body equal to two newlines plus the signature, exactly what setInitialComposeText
        // writes with no start text, still counts as empty.
        if (mBodyView.length() == 0) {
            return true;
        }

        if (mBodyView.getText().toString().equals("\n\n" + getSignature(mAccount))) {
            return true;
        }

        return false;
    }

    /**
     * When creating a new message and supplying starting text, try to leave the cursor at the
     * start of the message, so the user can start typing immediately.
     */
    @VisibleForTesting
    void setInitialComposeText(CharSequence startText, String signature) {
        // Writes startText, then, if a signature exists, a blank line and the signature, and puts
        // the cursor at the end of startText. One newline is added after text that already ends
        // with a newline, two otherwise: "Hi" with signature "S" becomes "Hi\n\nS", cursor 2;
        // "Hi\n" also becomes "Hi\n\nS", cursor 3. With no signature the cursor stays where
        // setText and append leave it.
        mBodyView.setText("");
        int prefixLength = 0;
        if (startText != null) {
            mBodyView.append(startText);
            prefixLength = startText.length();
        }
        if (!TextUtils.isEmpty(signature)) {
            // The length check comes first so charAt is never called on empty text.
            if ((prefixLength == 0) || (startText.charAt(prefixLength - 1) != '\n')) {
                mBodyView.append("\n");
            }
            mBodyView.append("\n");
            mBodyView.append(signature);
            mBodyView.setSelection(prefixLength);
        }
    }

    /**
     * Set up the actionbar dropdown, either with the accounts to send from or with the
     * reply / forward actions.
     */
    private void setupActionBarDropDown(boolean populate) {
        // With populate true the dropdown lists accounts to send from; otherwise it lists compose
        // actions and the title shows the compose type. Each branch sets its own adapter field,
        // and selectDropDownItem checks mFromAdapter first.
        mActionbarDropDownPopup = new ActionbarDropDownPopup(this, this);

        if (populate) {
            mFromAdapter = buildFromAdapter();
            mActionbarDropDownPopup.setAdapter(mFromAdapter);
            mActionBarTitleContainer.setOnClickListener(new MessageCompose$FromDropDownClickListener(this));
        } else {
            mComposeActionAdapter = new ComposeActionAdapter(this, 2130968656);
            setupActionBarTitle();
            mActionbarDropDownPopup.setAdapter(mComposeActionAdapter);
            mActionBarTitleContainer.setOnClickListener(new MessageCompose$ActionDropDownClickListener(this));
        }
    }

    /**
     * Create array adapter and build list items using identities for from address spinner.
     */
    private ComposeFromAdapter buildFromAdapter() {
        // One entry per account row; a null cursor yields an empty adapter, and the cursor is
        // closed in finally.
        ArrayList<MessageCompose$FromInfo> fromList = new ArrayList<MessageCompose$FromInfo>();

        Cursor accountCursor = null;

        try {
            accountCursor = getContentResolver().query(
                   Account.CONTENT_URI, ACCOUNT_PROJECTION, null, null, null);

            if (accountCursor != null) {
                // Rewinds so the first moveToNext lands on row 0.
                accountCursor.moveToPosition(-1);
                while (accountCursor.moveToNext()) {
                    fromList.add(new MessageCompose$FromInfo(this, accountCursor.getString(0),
                            accountCursor.getString(2), accountCursor.getString(1)));
                }
            }
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }

        return new ComposeFromAdapter(this, 2130968656, fromList);
    }

    /**
     * Marks whether the draft needs saving; the menu is refreshed when this changes.
     */
    final void updateSendButtonState(boolean changed) {
        // changed false always clears the save-needed state. With changed true, saving is needed
        // when the compose was non-empty at load, is non-empty now, has a changed importance or
        // holds an unsaved attachment. Example: a blank new message stays clean until something is
        // typed; a loaded draft counts as changed on any edit. The menu is refreshed only when the
        // value flips.
        boolean newSaveState = changed
                && (!mComposeEmptyAtLoad || !isComposeEmpty() || mImportanceChanged || hasUnsavedAttachments());
        if (mSaveNeeded != newSaveState) {
            mSaveNeeded = newSaveState;
            invalidateOptionsMenu();
        }
    }

    private void saveDraft(boolean send) {
        // Ignored until loading has finished, so a partial compose is never stored.
        if (!mMessageLoaded) {
            EmailLog.w("AsusEmail",
                    "Attempted to save draft message prior to the state being fully loaded");
        } else {
            // Id allocation and task start share the map's lock, and mRequestId keeps the id for
            // onSaveInstanceState.
            synchronized (ACTIVE_SAVE_TASKS) {
                mRequestId = nextRequestId++;
                new MessageCompose$SendOrSaveMessageTask(this, mRequestId, send).executeParallel(new Void[0]);
            }
        }
    }

    /**
     * Initialize all final settings into the draft message prior to sending
     */
    void fillMessageFields(EmailContent$Message msg, Account account, int flagAttachment, boolean changeQuotedTextVisibility) {
        // Use a fake message-id header so we can correlate the
        // SendMessage with SaveMessage later.
        if (msg.mMessageId == null || msg.mMessageId.length() == 0) {
            // A message id is generated only once and then reused, so later saves and the final
            // send carry the same id.
            msg.mMessageId = Utility.generateMessageId();
        }

        // From here the UI state is copied into msg: timestamp, from header, packed recipient
        // lists, subject, body text, account key, display name and the read, loaded and attachment
        // flags.
        msg.mTimeStamp = System.currentTimeMillis();
        msg.mFrom = new Address(account.getEmailAddress(), account.getSenderName()).toHeader();
        msg.mTo = Address.pack(AsusChipsUtils.toAddressArray(mToAddresses));
        msg.mCc = Address.pack(AsusChipsUtils.toAddressArray(mCcAddresses));
        msg.mBcc = Address.pack(AsusChipsUtils.toAddressArray(mBccAddresses));
        msg.mSubject = mSubjectView.getText().toString();
        msg.mText = mBodyView.getText().toString();
        msg.mAccountKey = account.mId;
        msg.mDisplayName = makeDisplayName(msg.mTo, msg.mCc, msg.mBcc);
        msg.mFlagRead = true;
        msg.mFlagLoaded = 1;
        msg.mFlagAttachment = flagAttachment;

        // Get the body of the original message for reply or forward.
        boolean isEmptyBody = mSourceMessage != null && TextUtils.isEmpty(mSourceMessage.mHtml) && mSourceMessage.mText == null;
        // A source with empty html and null text also takes this branch, even when the quoted area
        // is hidden.
        if ((mSourceMessage != null && mQuotedTextArea.getVisibility() == View.VISIBLE) || isEmptyBody) {
            msg.mThreadTopic = Utility.stripLeadingLabel(msg.mSubject);
            if (TextUtils.isEmpty(msg.mThreadTopic)) {
                msg.mThreadTopic = Utility.stripLeadingLabel(msg.mSubject);
            }

            msg.mSourceKey = mSourceMessage.mId;
            msg.mHtmlReply = mSourceMessage.mHtml;
            msg.mTextReply = mSourceMessage.mText;
            String mailFrom = Address.toFriendly(Address.unpack(mSourceMessage.mFrom));
            if (isForward()) {
                // For a forward, bit 2 is set when account flag 0x80 is clear, when there are no
                // attachments, or when any attachment still has bit 0x100; otherwise it is left
                // unset.
                if ((account.mFlags & 0x80) == 0) {
                    msg.mFlags |= 2;
                } else if (mAttachments.isEmpty()) {
                    msg.mFlags |= 2;
                } else {
                    // At least one attachment still needs loading
                    for (EmailContent$Attachment att : mAttachments) {
                        if ((att.mFlags & 0x100) != 0) {
                            msg.mFlags |= 2;
                            break;
                        }
                    }
                }
                if (mSourceMessage.mMessageId != null && mSourceMessage.mMessageId.length() > 0) {
                    msg.mReferences = mSourceMessage.mMessageId;
                }
            } else {
                // Replies set bit 1 instead of bit 2.
                msg.mFlags |= 1;

                if (mSourceMessage.mMessageId != null && mSourceMessage.mMessageId.length() > 0) {
                    // Reply References extend the source's own References with its message id,
                    // separated by a space: "<a> <b>" plus "<c>" gives "<a> <b> <c>"; with none it
                    // is just the source id.
                    if (mSourceMessage.mReferences != null && mSourceMessage.mReferences.length() > 0) {
                        msg.mReferences = mSourceMessage.mReferences + " "
                                + mSourceMessage.mMessageId;
                    } else {
                        msg.mReferences = mSourceMessage.mMessageId;
                    }
                }
            }

            String subject = mSourceMessage.mSubject == null ? "" : mSourceMessage.mSubject;
            String toAddress = Address.toFriendly(Address.unpack(mSourceMessage.mTo));
            String ccAddress = Address.toFriendly(Address.unpack(mSourceMessage.mCc));
            // A zero or negative timestamp leaves the date line empty.
            String sentDate = mSourceMessage.mTimeStamp > 0L ? RFC822_DATE_FORMAT.format(new Date(mSourceMessage.mTimeStamp)) : "";
            StringBuffer previousMessageInformation = new StringBuffer();
            previousMessageInformation.append("\n").append(getString(2131165555)).append(mailFrom);
            previousMessageInformation.append("\n").append(getString(2131165556)).append(sentDate);
            if (toAddress != null) {
                previousMessageInformation.append("\n").append(getString(2131165557)).append(toAddress);
            }
            if (ccAddress != null) {
                previousMessageInformation.append("\n").append(getString(2131165558)).append(ccAddress);
            }

            previousMessageInformation.append("\n").append(getString(2131165559)).append(subject);
            // An importance line is added only when importance is not 1; 2 picks one label and any
            // other value the other.
            if (mSourceMessage.mImportance != 1) {
                previousMessageInformation.append("\n").append(getString(2131165560))
                        .append(mSourceMessage.mImportance == 2 ? getString(2131165476) : getString(2131165478));
            }
            // The assembled header lines fill the intro format string that precedes the quoted
            // text.
            msg.mIntroText = getString(2131165554, previousMessageInformation.toString());
        } else {
            msg.mThreadTopic = Utility.stripLeadingLabel(msg.mSubject);
        }

        // Bit 0x20000 is cleared when the quote is included or the action is a calendar one, and
        // set otherwise.
        if (isQuoteEnabled() || ACTION_INVITATION_FROM_CALENDAR.equals(mAction) || ACTION_DECLINE_OR_CANCEL_EVENT.equals(mAction)) {
            msg.mFlags &= ~0x20000;
        } else {
            msg.mFlags |= 0x20000;
            // When asked, it also drops pending-attachment flags and the quote fields on
            // mDraftMessage itself, which may be a different object from msg.
            if (changeQuotedTextVisibility) {
                clearPendingAttachmentFlags();
                mDraftMessage.mIntroText = null;
                mDraftMessage.mTextReply = null;
                mDraftMessage.mHtmlReply = null;
            }
        }
    }

    /**
     * The dialog appears only when both the utility check and the preference allow it; its answers
     * come back through onDiscard, onSave and onCancelRequested. Otherwise the screen just
     * finishes, and onPause then saves if needed.
     */
    private void handleBackPressed(boolean sendOrSave) {
        if (Utility.shouldConfirmBackKey()
                && Preferences.getInstance(this).isEmailActivityBackPressFlagEnabled()) {
            ComposeBackkeyDialog.newInstance().show(getFragmentManager(), "dialogBackkey");
        } else {
            finish();
        }
    }

    /**
     * Returns the display name of the first recipient, with the count of the others.
     */
    private String makeDisplayName(String to, String cc, String bcc) {
        // Counts addresses across To, Cc and Bcc and names the first found, in that order.
        // Example: To [a], Cc [b, c] gives count 3 and the format string is filled with a's
        // friendly name and 2; a single address gives just its name; none gives an empty string.
        Address first = null;
        String[] lists = {to, cc, bcc};
        int count = 0;
        for (String list : lists) {
            Address[] addresses = Address.unpack(list);
            count += addresses.length;
            if (first == null && addresses.length > 0) {
                first = addresses[0];
            }
        }
        String displayName;
        if (count == 0) {
            displayName = "";
        } else {
            displayName = first.toFriendly();
            if (count != 1) {
                displayName = getString(2131165790, displayName, Integer.valueOf(count - 1));
            }
        }
        return displayName;
    }

    /**
     * Returns the name of the attached file list.
     */
    private String buildAttachmentSummary() {
        // Count text, then the file names of every row in parentheses: rows named x and y give the
        // count text plus " (x,y)". The loop covers all rows but the last, and the final append
        // adds the last name with the closing parenthesis. Callers use it only when rows exist.
        StringBuilder sb = new StringBuilder(getResources()
                .getQuantityString(2131230729,
                        mAttachmentContainer.getChildCount(), Integer.valueOf(mAttachmentContainer.getChildCount())));

        sb.append(" (");
        int i;
        int len = mAttachmentContainer.getChildCount() - 1;
        for (i = 0; i < len; i++) {
            EmailContent$Attachment attachment = (EmailContent$Attachment) mAttachmentContainer.getChildAt(i).getTag();
            sb.append(attachment.mFileName + ",");
        }
        if (mAttachmentContainer.getChildCount() > 0) {
            EmailContent$Attachment attachment = (EmailContent$Attachment) mAttachmentContainer.getChildAt(i).getTag();
            sb.append(attachment.mFileName + ")");
        }
        return sb.toString();
    }

    /**
     * Shared by startReply and startForward; the action decides how resolveIntent2 treats the
     * message id.
     */
    private static void startActivityWithMessage2(Context context, String action, long messageId) {
        EmailLog.d("AsusEmail", "startActivityWithMessage()_action=" + action);
        Intent intent = createIntent(context);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        intent.setAction(action);
        context.startActivity(intent);
    }

    /**
     * Theme and chip width are set before super.onCreate and before inflating. A saved bundle
     * restores action, chip selection, lookup table and account, then either re-resolves the
     * intent or reloads the draft, and re-adds recipient chips. A fresh launch takes the action
     * from the intent and resolves it with full loading.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (ColorfulBarUtils.isTranslucentStatusSupported(this)) {
            setTheme(2131361875);
        }
        // Screen width minus two margins, e.g. 1080 pixels with a 48-pixel margin gives 984.
        mChipsWidth = getResources().getDisplayMetrics().widthPixels
          - getResources().getDimensionPixelSize(2131296377)
          - getResources().getDimensionPixelSize(2131296377);
        super.onCreate(savedInstanceState);
        ActivityHelper.setupActivity(this);
        if (ThemeUtils.themeUpdated || ColorfulBarUtils.isTranslucentStatusSupported(this)) {
            if (Preferences.getInstance(this).isApplyDarkThemeFlagEnabled()) {
                ThemeUtils.currentTheme = "com.android.email.utils.darkTheme";
            } else {
                ThemeUtils.currentTheme = "com.android.email.utils.defaultTheme";
            }
            ThemeUtils.themeUpdated = false;
            ThemeUtils.applyTheme(this);
        }
        setContentView(2130968638);
        ColorfulBarUtils.inflateColorfulLayout(this, getLayoutInflater(), 2130968672);
        ColorfulBarUtils.setupStatusBarViewById(this, ThemeUtils.getPrimaryColorResId(), 2131755041);
        mController = Controller.getInstance(getApplication());
        // Watches all message content, including descendants.
        getContentResolver().registerContentObserver(EmailContent$Message.CONTENT_URI, true, mContentObserver);
        initViews();

        logTiming("AsusEmail", "Finish to initViews:");
        if (ActivityHelper.isIeDetectionEnabled(getApplicationContext())) {
            startIeService();
        }
        mConnectivityManager = new EmailConnectivityManager(this, "MessageCompose");
        if (savedInstanceState != null) {
            long draftId = savedInstanceState.getLong(STATE_KEY_DRAFT_ID, -1L);
            long requestId = savedInstanceState.getLong(STATE_KEY_REQUEST_ID, -1L);
            mAction = savedInstanceState.getString(STATE_KEY_ACTION);
            setupActionBarSpinner();

            // Null when no save from the previous instance is still registered under the saved
            // request id.
            MessageCompose$SendOrSaveMessageTask savingTask = ACTIVE_SAVE_TASKS.get(requestId);

            logTiming("AsusEmail", "After sActiveSaveTasks.get:");
            mClickedChipType = savedInstanceState.getString(STATE_CLICK_CHIPS_TYPE);
            mActiveChipEntry = (AsusChipsEntry) savedInstanceState.getParcelable(STATE_CLICK_CHIPS_ENTRY);
            mGalLookupTable = (MessageCompose$GalLookupTable) savedInstanceState.getParcelable(STATE_LOOKUPTABLE);
            selectAccount(savedInstanceState.getLong(STATE_KEY_ACCOUNT, -1L));
            mShowingPermissionDialog = savedInstanceState.getBoolean("showing_request_permission_dialog", false);
            // With neither a saved draft id nor a live save task the intent is resolved again,
            // without loading drafts; otherwise the draft is reloaded, waiting on the save task if
            // one exists.
            if (draftId == -1L && savingTask == null) {
                logTiming("AsusEmail", "Before resolveIntent(saveInstance isn't null)");
                resolveIntent2(getIntent(), false);
            } else {
                loadDraftAndProcess(draftId, savingTask, false, false);
            }

            // Restored after the loads above and before restoreRecipients, which passes it to
            // every chip it re-adds.
            mFromDomain = savedInstanceState.getString(FROM_DOMAIN);
            restoreRecipients(savedInstanceState);
        } else {
            Intent intent = getIntent();
            updateAction(intent.getAction());
            logTiming("AsusEmail", "Before resolveIntent(saveInstance == null):");
            resolveIntent2(intent, true);
        }
        mAttachmentIcon = new AttachmentItemIcon(this);

        // Covers only the pick, expand, add and edit recipient actions; other ids are not counted.
        mComposeActionMap = new HashMap<>();
        mComposeActionMap.put(2131755204, MessageCompose$ComposeActions.PICK_TO_RECIPIENT.toString());
        mComposeActionMap.put(2131755210, MessageCompose$ComposeActions.PICK_CC_RECIPIENT.toString());
        mComposeActionMap.put(2131755216, MessageCompose$ComposeActions.PICK_BCC_RECIPIENT.toString());
        mComposeActionMap.put(2131755203, MessageCompose$ComposeActions.EXPAND_CC_BCC.toString());
        mComposeActionMap.put(2131755578, MessageCompose$ComposeActions.ADD_CC_BCC.toString());
        mComposeActionMap.put(2131755205, MessageCompose$ComposeActions.TO_EDIT.toString());
        mComposeActionMap.put(2131755211, MessageCompose$ComposeActions.CC_EDIT.toString());
        mComposeActionMap.put(2131755217, MessageCompose$ComposeActions.BCC_EDIT.toString());
    }

    /**
     * Watchers are detached while the framework restores field text so the restore does not count
     * as user edits, then attached again. The quoted area and the web view both follow the saved
     * flag.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        removeTextWatchers();
        super.onRestoreInstanceState(savedInstanceState);
        mQuotedTextArea.setVisibility(savedInstanceState.getBoolean(STATE_KEY_QUOTED_TEXT_SHOWN)
                ? View.VISIBLE : View.GONE);
        mQuoteWebView.setVisibility(!savedInstanceState.getBoolean(STATE_KEY_QUOTED_TEXT_SHOWN)
                ? View.GONE : View.VISIBLE);
        addTextWatchers();
    }

    /**
     * Everything needed to rebuild the compose in onCreate: draft id, quoted-text visibility,
     * action, recipient lists, lookup table, request id, chip selection, domain, account and the
     * permission-dialog flag.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keep the draft id, which is needed to recover the UI
        long saveDraftId = mDraftMessage.mId;
        // Written only once a draft row exists, so onCreate otherwise reads -1.
        if (saveDraftId != -1L) {
            outState.putLong(STATE_KEY_DRAFT_ID, saveDraftId);
        }
        outState.putBoolean(STATE_KEY_QUOTED_TEXT_SHOWN, mQuotedTextArea.getVisibility() == View.VISIBLE);
        outState.putString(STATE_KEY_ACTION, mAction);
        outState.putSerializable(EXTRA_TO_ENTRY, mToAddresses);
        outState.putSerializable(EXTRA_CC_ENTRY, mCcAddresses);
        outState.putSerializable(EXTRA_BCC_ENTRY, mBccAddresses);
        outState.putParcelable(STATE_LOOKUPTABLE, mGalLookupTable);
        outState.putLong(STATE_KEY_REQUEST_ID, mRequestId);
        outState.putString(STATE_CLICK_CHIPS_TYPE, mClickedChipType);
        outState.putString(FROM_DOMAIN, mFromDomain);
        outState.putParcelable(STATE_CLICK_CHIPS_ENTRY, mActiveChipEntry);
        if (mAccount != null) {
            outState.putLong(STATE_KEY_ACCOUNT, mAccount.mId);
        }
        outState.putBoolean("showing_request_permission_dialog", mShowingPermissionDialog);
    }

    /**
     * Start and stop are reported to the analytics tracker in pairs.
     */
    @Override
    protected void onStart() {
        super.onStart();
        TrackerManager.activityStart(this, GATracker.TrackerName.User_);
    }

    @Override
    protected void onStop() {
        super.onStop();
        TrackerManager.activityStop(this, GATracker.TrackerName.User_);
    }

    /**
     * Sets the actionbar subtitle for the type of message we're composing.
     */
    private void setupActionBarTitle() {
        // Does nothing until an action is set; the default label is overridden for reply-all and
        // forward.
        if (mAction != null) {
            String title = getString(2131165709);
            if (ACTION_REPLY_ALL.equals(mAction)) {
                title = getString(2131165710);
            } else if (ACTION_FORWARD.equals(mAction)) {
                title = getString(2131165712);
            }
            int actionbarTextSize = getResources().getDimensionPixelSize(2131296389);
            mActionBarSubtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionbarTextSize);
            mActionBarSubtitleView.setText(title);
            if (ThemeUtils.isDarkTheme()) {
                mActionBarSubtitleView.setTextColor(getResources().getColor(2131493011));
                mActionBarIcon.setImageResource(2130837716);
            }

            UiUtilities.getView(mActionBarCustomView, 2131755110).setVisibility(View.GONE);
        }
    }

    /**
     * In reply or forward mode the "from" account cannot be changed, so the dropdown offers
     * the compose actions instead of the accounts.
     */
    private void setupActionBarSpinner() {
        // Reply, forward, invitation-reply and auto-reply compose from a source message, so the
        // dropdown offers compose actions instead of accounts.
        if (ACTION_REPLY_ALL.equals(mAction)
                || ACTION_REPLY.equals(mAction)
                || ACTION_FORWARD.equals(mAction)
                || ACTION_REPLY_INVITATION.equals(mAction)
                || ACTION_AUTO_REPLY.equals(mAction)) {
            setupActionBarDropDown(false);
        } else {
            setupActionBarDropDown(true);
        }
    }

    /**
     * For the account list, a selection marks the draft dirty, clears the cached domain so
     * updateFromDisplay derives it again from the new address, and switches accounts. For the
     * action list it relabels the subtitle and calls updateAction, which reprocesses the source
     * message when the action changes.
     */
    final void selectDropDownItem(int position) {
        if (mFromAdapter != null || mComposeActionAdapter != null) {
            if (mFromAdapter != null) {
                mSaveNeeded = true;
                mFromDomain = null;
                String emailAddress = mFromAdapter.getAddressAt(position);
                long accountId = Long.valueOf(mFromAdapter.getAccountIdAt(position));
                updateFromDisplay(emailAddress);
                selectAccount(accountId);
            } else if (mComposeActionAdapter != null) {
                String label = mComposeActionAdapter.getActionLabel(position);
                String action = mComposeActionAdapter.getAction(position);
                mActionBarSubtitleView.setText(label);
                updateAction(action);
            }
        }
    }

    /**
     * The options menu comes from one menu resource; onPrepareOptionsMenu adjusts item states each
     * time it is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(2131689476, menu);
        return true;
    }

    /**
     * Unhandled items fall through to the platform, which is how unknown ids reach the default
     * behaviour.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return handleMenuAction(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * Shared by menu items and clicks: onClick calls this first with the view id, so a button and
     * a menu item with the same id act alike. Ids in mComposeActionMap bump a usage counter first.
     * Returns false for unknown ids so onClick can handle attachment rows.
     */
    private boolean handleMenuAction(int id) {
        if (mComposeActionMap.get(id) != null) {
            Preferences.getInstance(getApplicationContext()).incrementNamedCount(mComposeActionMap.get(id));
        }
        boolean handled;
        switch (id) {
            case android.R.id.home:
                handleBackPressed(false);
                handled = true;
                break;
            case 2131755203:
            case 2131755578:
                showCcBccViews();
                if (mExpandCcBccButton != null) {
                    mExpandCcBccButton.setVisibility(View.GONE);
                }
                handled = true;
                break;
            case 2131755204:
                // When contact permission is missing the request is started and this pick is
                // skipped.
                if (PermissionUtils.requestPermissionsIfNeeded(this, null, PermissionUtils.contactsPermissions, 0)) {
                    handled = true;
                    break;
                }
                mToChipsView.setError(null);
                ContactsUtils.pickContact(this, 2);
                handled = true;
                break;
            // All three lists, the tapped area id and the domain go to the chip editor; its
            // result, request code 5, replaces the recipients through restoreRecipients.
            case 2131755205:
            case 2131755211:
            case 2131755217: {
                Bundle bundle = new Bundle();
                bundle.putSerializable(EXTRA_TO_ENTRY, mToAddresses);
                bundle.putSerializable(EXTRA_CC_ENTRY, mCcAddresses);
                bundle.putSerializable(EXTRA_BCC_ENTRY, mBccAddresses);
                bundle.putInt("chips_area", id);
                bundle.putString(FROM_DOMAIN, mFromDomain);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(this, EditChipsActivity.class);
                startActivityForResult(intent, 5);
                handled = true;
                break;
            }
            case 2131755210:
                if (PermissionUtils.requestPermissionsIfNeeded(this, null, PermissionUtils.contactsPermissions, 0)) {
                    handled = true;
                    break;
                }
                mToChipsView.setError(null);
                showCcBccViews();
                ContactsUtils.pickContact(this, 3);
                handled = true;
                break;
            case 2131755216:
                if (PermissionUtils.requestPermissionsIfNeeded(this, null, PermissionUtils.contactsPermissions, 0)) {
                    handled = true;
                    break;
                }
                mToChipsView.setError(null);
                ContactsUtils.pickContact(this, 4);
                handled = true;
                break;
            case 2131755223:
                // At 100 rows a toast is shown instead of opening the picker.
                if (mAttachmentContainer.getChildCount() >= 100) {
                    Utility.showToast(this, 2131165530);
                } else {
                    if (PermissionUtils.requestPermissionsIfNeeded(this, null, PermissionUtils.storagePermissions, 0)) {
                        handled = true;
                        break;
                    }
                    pickAttachment();
                }
                handled = true;
                break;
            case 2131755447:
                setQuotedTextShown(mShowQuotedTextCheckBox.isChecked(), true);
                handled = true;
                break;
            case 2131755576:
                onSend();
                handled = true;
                break;
            case 2131755577:
                showDiscardConfirmation();
                handled = true;
                break;
            case 2131755579:
                saveDraftNow();
                handled = true;
                break;
            case 2131755580:
                showInsertQuickResponse();
                handled = true;
                break;
            case 2131755581:
                EmailDialogFragment.newImportanceDialog(mDraftMessage.mImportance).show(getFragmentManager(), "dialogImportance");
                handled = true;
                break;
            case 2131755582:
                // Forces a save even without edits, since saveIfNeeded checks mSaveNeeded.
                mSendRequested = true;
                mSaveNeeded = true;
                saveDraftNow();
                handled = true;
                break;
            case 2131755583:
                if (mAccount != null) {
                    AccountSettings.startAccountSettings(this, mAccount.mId);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * 0 shows the low-priority icon, 2 the high one, any other value none, on the subject's left
     * edge.
     */
    private void setImportanceDrawable(int importance) {
        Drawable drawable;
        switch (importance) {
            case 0:
                drawable = mLowPriorityDrawable;
                break;
            case 2:
                drawable = mHighPriorityDrawable;
                break;
            default:
                drawable = null;
                break;
        }
        mSubjectView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Clears all three fields and rebuilds chips from the bundle lists; used after recreation and
     * for the chip editor's result, whose extras use the same keys.
     */
    private void restoreRecipients(Bundle savedInstance) {
        clearAddressViews();
        ArrayList<Address> toRecipients = (ArrayList<Address>) savedInstance
                .getSerializable(EXTRA_TO_ENTRY);
        ArrayList<Address> ccRecipients = (ArrayList<Address>) savedInstance
                .getSerializable(EXTRA_CC_ENTRY);
        ArrayList<Address> bccRecipients = (ArrayList<Address>) savedInstance
                .getSerializable(EXTRA_BCC_ENTRY);
        addChipsFromList(toRecipients, mToAddresses, mToLayout);
        addChipsFromList(ccRecipients, mCcAddresses, mCcLayout);
        addChipsFromList(bccRecipients, mBccAddresses, mBccLayout);
        updateCcBccVisibility();
    }

    /**
     * Adds nothing when the bundle lacks the list or the layout already has chips; a null target
     * list is replaced by a throwaway list so the chips still appear.
     */
    private void addChipsFromList(ArrayList<Address> addresses,
            ArrayList<Address> addressList, FixGridLayout layout) {
        if (addresses != null) {
            ArrayList<Address> list = addressList == null ? new ArrayList<Address>() : addressList;
            if (!AsusChipsUtils.hasChips(layout)) {
                AsusChipsUtils.addAddressChips(AsusChipsUtils.toAddressArray(addresses),
                  layout, this, list, true, mFromDomain, mChipsWidth);
            }
        }
    }

    /**
     * Save follows mSaveNeeded; the content description is posted to the decor view with a 1 ms
     * delay rather than applied directly.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(2131755579).setEnabled(mSaveNeeded);
        String saveText = getString(2131165696);
        ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.postDelayed(new MessageCompose$MenuContentDescriptionRunnable(this, decorView, saveText), 1L);

        MenuItem discardItem = menu.findItem(2131755577);
        MenuItem sendItem = menu.findItem(2131755576);
        if (discardItem != null && sendItem != null && ThemeUtils.isDarkTheme()) {
            sendItem.setIcon(2130837669);
            discardItem.setIcon(2130837650);
        }

        // The add-Cc/Bcc item is disabled once the Bcc row is visible.
        if (menu.findItem(2131755578) != null && mBccAnchorView.getVisibility() == View.VISIBLE) {
            menu.findItem(2131755578).setEnabled(false);
        }

        MenuItem quickResponseItem = menu.findItem(2131755580);
        quickResponseItem.setVisible(mQuickResponsesAvailable);
        quickResponseItem.setEnabled(mQuickResponsesAvailable);

        // Calendar notices cannot change importance, so that item is hidden and disabled.
        if (ACTION_DECLINE_OR_CANCEL_EVENT.equals(mAction)
                || ACTION_INVITATION_FROM_CALENDAR.equals(mAction)) {
            MenuItem importanceItem = menu.findItem(2131755581);
            importanceItem.setVisible(false);
            importanceItem.setEnabled(false);
        }

        if (!DoItLaterHelper.isSupported(this) && menu.findItem(2131755582) != null) {
            menu.findItem(2131755582).setVisible(false);
        }

        return true;
    }

    /**
     * Request 7 is the deferred shared-stream attach from initFromIntent: with permission it
     * attaches from the current intent, without it a toast is shown. Other codes show the standard
     * denied message. An empty permissions array, as when the request is interrupted, is ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissions.length != 0) {
            switch (requestCode) {
                case 7: {
                    mShowingPermissionDialog = false;
                    // Marks the draft dirty so the attachment added next is saved.
                    mSaveNeeded = true;
                    Intent intent = getIntent();
                    if (PermissionUtils.hasStoragePermission(getApplicationContext()) && intent != null) {
                        if (intent.hasExtra(Intent.EXTRA_STREAM)) {
                            switch (intent.getAction()) {
                                case ACTION_SEND:
                                    addStreamAttachment(intent);
                                    break;
                                case ACTION_SEND_MULTIPLE:
                                    addStreamAttachments(intent);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    Utility.showToast(getApplicationContext(), 2131165589);
                    break;
                }
                default:
                    PermissionUtils.showPermissionDeniedMessage(getApplicationContext(), permissions, null);
                    break;
            }
        }
    }

    /**
     * Acts on the chip the dialog was opened for: the live view when still held, otherwise the
     * entry kept across recreation. Send, view, create and add-to-contact clear the selection;
     * group, VIP and copy leave it.
     */
    @Override
    public void onActionSelected(ChipsActionDialog$RecipientAction action) {
        if (action != null) {
            mChipActionPending = false;
            AsusChipsEntry entry = mActiveChipView != null ?
              mActiveChipView.getChipsEntry() : mActiveChipEntry;
            String address = entry.getAddress().getAddress();
            switch (action) {
                case ACTION_SEND_MESSAGE:
                    AsusChipsUtils.composeTo(this, address);
                    clearChipSelection();
                    break;
                case ACTION_VIEW_CONTACT:
                    AsusChipsUtils.viewContact(this, entry.getContactId(),
                      mActiveChipView == null ? mToLayout : mActiveChipView);
                    clearChipSelection();
                    break;
                case ACTION_VIEW_GAL_CONTACTS:
                    AsusChipsUtils.viewGalContact(this, entry.getContactUri(),
                      mActiveChipView == null ? mToLayout : mActiveChipView);
                    clearChipSelection();
                    break;
                case ACTION_CREATE_CONTACT:
                    AsusChipsUtils.createContact(this, entry.getAddress().getPersonal(), address);
                    clearChipSelection();
                    break;
                case ACTION_ADD_TO_CONTACT:
                    AsusChipsUtils.addToContact(this, address);
                    clearChipSelection();
                    break;
                case ACTION_ADD_TO_GROUP:
                    ContactsGroupListDialog.newInstance(entry, mAccount).show(getFragmentManager(), "dialoggrouplist");
                    break;
                case ACTION_ADD_TO_VIP: {
                    String displayName = entry.getDisplayName();
                    String mail = entry.getEmailAddress();
                    // Adding to VIP runs on a plain new thread.
                    new Thread(new MessageCompose$AddToVipRunnable(this, displayName, mail)).start();
                    break;
                }
                case ACTION_REMOVE_ITEM:
                case ACTION_MOVE_TO_TO:
                case ACTION_MOVE_TO_CC:
                case ACTION_MOVE_TO_BCC:
                    // Remove and move need the chip view; without one a background task finds it
                    // again before applying the action.
                    if (mActiveChipView != null) {
                        handleChipAction(action);
                        break;
                    }
                    new MessageCompose$GetRestoreClickChipsViewTask(this, mAsyncTaskTracker, action).executeSerial(new Void[0]);
                    break;
                case ACTION_COPY:
                    AsusChipsUtils.copyToClipboard(this, entry.getEmailAddress());
                    break;
                case ACTION_ADD_IN_CONTACT_TO_VIP: {
                    long contactId = entry.getContactId();
                    new Thread(new MessageCompose$AddContactToVipRunnable(this, contactId)).start();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Lets the next chip click open a dialog again.
     */
    @Override
    public void onActionCancelled() {
        mChipActionPending = false;
    }

    /**
     * Cancel from the back-key dialog leaves without saving or discarding here; onPause still
     * runs.
     */
    @Override
    public void onCancelRequested() {
        finish();
    }

    /**
     * Callbacks from shared dialog interfaces with no effect on this screen.
     */
    @Override
    public void onChoiceSelected(int value) {}

    @Override
    public void onChoiceConfirmed(int value) {}

    /**
     * Only a real change marks importance changed and re-evaluates save state; the icon is
     * refreshed either way.
     */
    @Override
    public void onImportanceSelected(int newImportance) {
        if (mDraftMessage != null && newImportance != mDraftMessage.mImportance) {
            mDraftMessage.mImportance = newImportance;
            mImportanceChanged = true;
            updateSendButtonState(true);
        }
        setImportanceDrawable(newImportance);
    }

    @Override
    public void onDoItLaterResult(int first, int second) {}

    @Override
    public void onMessageListModeSelected(int mode) {}

    @Override
    public void onMessageSortModeSelected(int sortMode) {}

    @Override
    public void onMeetingResponseSelected(int attendeeStatus, int responseStatus) {}

    @VisibleForTesting
    String inferAction() {
        // Guesses the action from the subject prefix ignoring case: "fwd:" gives forward; "re:"
        // gives reply-all when the typed text in the three fields parses to more than one address
        // and reply otherwise; anything else gives null. Only typed field text is counted, not
        // committed chips.
        String action = null;
        String subject = mSubjectView.getText().toString();
        if (subject != null) {
            subject = subject.toLowerCase();
            if (subject.startsWith("fwd:")) {
                action = ACTION_FORWARD;
            } else if (subject.startsWith("re:")) {
                int recipientCount = getAddresses(mToChipsView).length
                        + getAddresses(mCcChipsView).length
                        + getAddresses(mBccChipsView).length;
                if (recipientCount > 1) {
                    action = ACTION_REPLY_ALL;
                } else {
                    action = ACTION_REPLY;
                }
            }
        }
        return action;
    }

    /**
     * Parses the typed text only; chips are not part of the view's text.
     */
    private static Address[] getAddresses(TextView view) {
        return Address.parse(view.getText().toString().trim());
    }

    @VisibleForTesting
    boolean isAddressAllValid() {
        // All three fields must pass; onSend checks this before committing typed text.
        return isAddressValid(mToChipsView, mToAddresses) && isAddressValid(mCcChipsView, mCcAddresses)
                && isAddressValid(mBccChipsView, mBccAddresses);
    }

    /**
     * The committed list and any leftover typed text must both be valid; an empty list passes its
     * half.
     */
    private boolean isAddressValid(TextView view, ArrayList<Address> list) {
        Address[] addresses = AsusChipsUtils.toAddressArray(list);
        String text = view.getText().toString().trim();
        return (addresses == null || addresses.length <= 0 || Address.isAllValid(Address.toHeader(addresses)))
                && (text == null || Address.isAllValid(text));
    }

    /**
     * Turns the text typed into a recipient field into chips.
     */
    private void commitTypedAddresses(TextView view, ArrayList<Address> list, FixGridLayout layout) {
        // Valid typed text becomes one chip per parsed address and the field is cleared; invalid
        // text stays in place for the user to correct.
        String text = view.getText().toString().trim();
        if (text != null && Address.isAllValid(text)) {
            Address[] addresses = Address.parse(text);
            for (int i = 0; i < addresses.length; i++) {
                AsusChipsUtils.addAddressChip(addresses[i], layout, this, list, mFromDomain, mChipsWidth);
            }
            view.setText("");
        }
    }

    /**
     * Rejects streams over 10 MiB or unreadable uris with a toast. Otherwise the content is copied
     * into a private cache file and the copy is attached; when copying fails the original uri is
     * attached.
     */
    private void addStreamAttachment(Intent intent) {
        Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Check if the attachment is already over the limit before copying
        if (AttachmentUtilities.getFileSize(uri, getContentResolver()) > 10485760) {
            Utility.showToast(this, 2131165788);
            uri = null;
        } else if (!AttachmentUtilities.canAccessUri(this, uri.toString())) {
            Utility.showToast(this, 2131165589);
            uri = null;
        } else {
            Uri copyUri = getCacheUriForAttachment(uri);
            if (copyUri != null) {
                uri = copyUri;
            }
        }
        if (uri != null) {
            addAttachmentIfAllowed(uri);
            updateAttachmentSummary();
        }
    }

    /**
     * The same checks per uri. Uris failing the size or access check are skipped and the loop
     * continues, but the first rejection by addAttachmentIfAllowed stops the loop and later uris
     * are dropped.
     */
    private void addStreamAttachments(Intent intent) {
        ArrayList<Parcelable> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris != null) {
            for (Parcelable parcelable : uris) {
                Uri uri = (Uri) parcelable;
                if (AttachmentUtilities.getFileSize(uri, getContentResolver()) > 10485760) {
                    Utility.showToast(this, 2131165788);
                    uri = null;
                } else if (!AttachmentUtilities.canAccessUri(this, uri.toString())) {
                    Utility.showToast(this, 2131165589);
                    uri = null;
                } else {
                    Uri copyUri = getCacheUriForAttachment(uri);
                    if (copyUri != null) {
                        uri = copyUri;
                    }
                }
                if (uri != null && !addAttachmentIfAllowed(uri)) {
                    break;
                }
            }
            updateAttachmentSummary();
        }
    }

    /**
     * Focus goes to the first field needing input: To without chips, else an empty subject, else
     * the body.
     */
    final void focusInitialField() {
        if (!AsusChipsUtils.hasChips(mToLayout)) {
            mToChipsView.requestFocus();
        } else if (mSubjectView.length() == 0) {
            mSubjectView.requestFocus();
        } else {
            mBodyView.requestFocus();
        }
    }

    /**
     * Forgets the clicked chip in all three forms it is kept in.
     */
    private void clearChipSelection() {
        mActiveChipEntry = null;
        mActiveChipView = null;
        mClickedChipType = null;
    }

    /**
     * The selection is cleared afterwards in every case, even when no view was held.
     */
    private void handleChipAction(ChipsActionDialog$RecipientAction action) {
        switch (action) {
            case ACTION_REMOVE_ITEM:
                if (mActiveChipView != null) {
                    removeChip(mActiveChipView);
                }
                break;
            case ACTION_MOVE_TO_TO:
                if (mActiveChipView != null) {
                    moveChip(ChipsActionDialog$RecipientAction.ACTION_MOVE_TO_TO, mActiveChipView);
                }
                break;
            case ACTION_MOVE_TO_CC:
                if (mActiveChipView != null) {
                    moveChip(ChipsActionDialog$RecipientAction.ACTION_MOVE_TO_CC, mActiveChipView);
                }
                break;
            case ACTION_MOVE_TO_BCC:
                if (mActiveChipView != null) {
                    moveChip(ChipsActionDialog$RecipientAction.ACTION_MOVE_TO_BCC, mActiveChipView);
                }
                break;
            default:
                break;
        }
        clearChipSelection();
    }

    /**
     * Adds a new chip from the entry to the target field before removing the original; Cc and Bcc
     * rows are revealed first so the moved chip is visible.
     */
    private void moveChip(ChipsActionDialog$RecipientAction action, AsusChipsTextView view) {
        switch (action) {
            case ACTION_MOVE_TO_TO:
                addChipEntry(view.getChipsEntry(), mToChipsView);
                break;
            case ACTION_MOVE_TO_CC:
                showCcBccViews();
                addChipEntry(view.getChipsEntry(), mCcChipsView);
                break;
            case ACTION_MOVE_TO_BCC:
                showCcBccViews();
                addChipEntry(view.getChipsEntry(), mBccChipsView);
                break;
            default:
                break;
        }
        removeChip(view);
        updateSendButtonState(true);
    }

    /**
     * Each address becomes an entry without a lookup uri and goes through addChipEntry, which also
     * clears the field's typed text.
     */
    private void addAddresses(AsusChipsEditTextView view, List<Address> addresses) {
        if (addresses.size() > 0) {
            for (Address address : addresses) {
                addChipEntry(createChipEntry(address, null), view);
            }
        }
    }

    /**
     * Removes the view from its field's layout and the matching address from that field's list;
     * the list defaults to To when the type matches no case.
     */
    private void removeChip(AsusChipsTextView textView) {
        ArrayList<Address> addresses = mToAddresses;
        switch (textView.getRecipientType()) {
            case RECIPIENT_TO:
                mToLayout.removeView(textView);
                addresses = mToAddresses;
                break;
            case RECIPIENT_CC:
                mCcLayout.removeView(textView);
                addresses = mCcAddresses;
                break;
            case RECIPIENT_BCC:
                mBccLayout.removeView(textView);
                addresses = mBccAddresses;
                break;
            default:
                break;
        }
        AsusChipsUtils.removeAddress(addresses, textView);
        updateSendButtonState(true);
    }

    /**
     * Null-safe equality means only a real change reprocesses the source, e.g. switching from
     * reply to forward through the dropdown reruns processSourceMessage.
     */
    final void updateAction(String action) {
        if (!Objects.equal(action, mAction)) {
            mAction = action;
            processSourceMessageIfNeeded();
        }
    }

    /**
     * Copy an attachment from a content provider to a cache directory and return the URI
     * of the copy, or null if it could not be copied.
     */
    private Uri getCacheUriForAttachment(Uri oldUri) {
        // Returns the file uri of the copy, or null when copying failed or produced no file.
        Uri newUri = null;
        File cacheFile;
        try {
            cacheFile = copyToCacheFile(oldUri);
        } catch (IOException ioe) {
            EmailLog.w("AsusEmail", "Failed to create cache file", ioe);
            cacheFile = null;
        }
        return cacheFile != null ? Uri.fromFile(cacheFile) : newUri;
    }

    /**
     * Copies into a new unique subdirectory of the external cache, keeping the provider's file
     * name. Returns null when there is no external cache directory, or when the source is not
     * found, after a toast. Both streams are closed in finally.
     */
    private File copyToCacheFile(Uri oldUri) throws IOException {
        OutputStream out = null;
        InputStream in = null;
        File outFile = null;

        try {
            if (getExternalCacheDir() != null) {
                in = getContentResolver().openInputStream(oldUri);

                File tmp = createTempDirectory(getExternalCacheDir().getAbsolutePath());
                if (tmp == null) {
                    throw new IOException("Cannot create cache directory");
                }
                String fileName = new File(Utility.getContentFileName(this, oldUri)).getName();
                outFile = new File(tmp, fileName);
                // The target's canonical path must stay inside the new directory; a name such as
                // "../x" resolves elsewhere and is refused.
                if (!outFile.getCanonicalPath().startsWith(tmp.getCanonicalPath() + File.separator)) {
                    outFile = null;
                    throw new IOException("Invalid attachment file name: " + fileName);
                }
                out = new FileOutputStream(outFile);
                IOUtils.copy(in, out);
            }
        } catch (FileNotFoundException fnfe) {
            Utility.showToast(this, 2131165589);
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
        return outFile;
    }

    /**
     * Names a directory with a timestamp and a random int and retries only while mkdir fails
     * because the name already exists. If mkdir fails for another reason the loop ends and null is
     * returned.
     */
    private File createTempDirectory(String parentDir) {
        Random random = new Random();
        File file;
        do {
            String dirName = parentDir + "/" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + "_" + random.nextInt();
            file = new File(dirName);
        } while (!file.mkdir() && file.exists());
        return file.isDirectory() ? file : null;
    }

    /**
     * Add an attachment to the UI.
     */
    private void addAttachmentView(EmailContent$Attachment attachment) {
        // Inflates one row and links its parts: the delete icon's tag is the row and the row's tag
        // is the attachment, which removeAttachmentFromView and onClick rely on. The icon comes
        // from the file when a path resolves, else from the file name.
        View view = getLayoutInflater().inflate(2130968673, mAttachmentContainer, false);
        TextView nameView = (TextView) UiUtilities.getView(view, 2131755333);
        ImageView delView = (ImageView) UiUtilities.getView(view, 2131755332);
        if (ThemeUtils.isDarkTheme()) {
            delView.setColorFilter(ThemeUtils.getColor2(this, 2131493009), PorterDuff.Mode.SRC_IN);
        }

        TextView sizeView = (TextView) UiUtilities.getView(view, 2131755334);
        ImageView iconView = (ImageView) UiUtilities.getView(view, 2131755330);
        if (attachment != null && attachment.mContentUri != null) {
            if (mAttachmentIcon == null) {
                mAttachmentIcon = new AttachmentItemIcon(this);
            }
            EmailLog.d("AsusEmail", "attachment uri: " + attachment.mContentUri);
            String filePath = AttachmentUtilities.getFilePath(this, attachment.mContentUri);
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                EmailLog.d("AsusEmail", "file: " + file + "icon: " + iconView);
                mAttachmentIcon.setIcon(file, iconView);
            } else {
                EmailLog.d("AsusEmail", "file name: " + attachment.mFileName + "icon: " + iconView);
                mAttachmentIcon.setIconForMimeType(attachment.mFileName, iconView);
            }
        }
        // A size of zero or less hides the size text.
        if (attachment.mSize > 0L) {
            sizeView.setText(UiUtilities.formatSize(this, attachment.mSize));
            if (ThemeUtils.isDarkTheme()) {
                sizeView.setTextColor(ThemeUtils.getTextColor());
            }
        } else {
            // Hide the size field when we don't have a valid size
            sizeView.setVisibility(View.GONE);
        }
        nameView.setText(attachment.mFileName);
        if (ThemeUtils.isDarkTheme()) {
            nameView.setTextColor(ThemeUtils.getTextColor());
        }
        delView.setOnClickListener(this);
        delView.setTag(view);
        view.setTag(attachment);
        view.setOnClickListener(this);

        mAttachmentContainer.addView(view);
    }

    /**
     * Open the attachment in an application that can view its MIME type.
     */
    private void openAttachment(EmailContent$Attachment attachment) {
        // Refuses attachments with no uri, unreadable uris and the application/x-android-drm-fl
        // type. Attachments from the app's own provider open their local file when a path is
        // known; audio and ogg open a resolved file path; others open the content uri with read
        // permission granted.
        if (attachment.mContentUri == null) {
            Utility.showToast(this, 2131165812);
        } else if (!AttachmentUtilities.canAccessUri(this, attachment.mContentUri)) {
            Utility.showToast(this, 2131165812);
        } else if (attachment.mMimeType.toLowerCase(Locale.US).equals("application/x-android-drm-fl")) {
            Utility.showToast(this, 2131165812);
        } else {
            hideKeyboard();
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            Uri uri = null;
            if (attachment.mContentUri.startsWith(AttachmentUtilities.CONTENT_URI.toString()) && attachment.mFilePath != null) {
                uri = Uri.fromFile(new File(attachment.mFilePath));
            } else if (attachment.mMimeType.toLowerCase(Locale.US).startsWith("audio")
                    || attachment.mMimeType.toLowerCase(Locale.US).equals("application/ogg")) {
                String path = AttachmentUtilities.getFilePath(getApplicationContext(), attachment.mContentUri);
                if (path != null) {
                    uri = Uri.fromFile(new File(path));
                }
            }

            viewIntent.setDataAndType(uri == null ? Uri.parse(attachment.mContentUri) : uri, attachment.mMimeType);
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            try {
                startActivity(viewIntent);
            } catch (ActivityNotFoundException e) {
                Utility.showToast(this, 2131165647);
            }
        }
    }

    /**
     * URL-decodes as UTF-8, turning %40 into @ and + into a space; a malformed escape such as a
     * lone % is logged and gives null, which handleMailtoUri treats as no To list.
     */
    private String decode(String s) throws UnsupportedEncodingException {
        String decoded = null;
        try {
            decoded = URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return decoded;
    }

    /**
     * Event details appear only when the meeting info has a start; a missing end passes -1, which
     * leaves the end field as laid out.
     */
    private void applyCalendarMetadata(EmailContent$Message message) {
        if (message.mMeetingInfo != null) {
            PackedString info = new PackedString(message.mMeetingInfo);
            String start = info.get("DTSTART");
            String end = info.get("DTEND");
            String location = info.get("LOC");
            String rrule = info.get("RRULE");
            boolean allDay = "1".equals(info.get("ALLDAY"));
            long noEndTime = -1L;
            if (start != null) {
                showCalendarEventDetails(Utility.parseDateTimeToMillis(start),
                        end != null ? Utility.parseDateTimeToMillis(end) : noEndTime, allDay, rrule, location);
            }
        }
    }

    /**
     * Holds header and flag columns only; body text and attachments are not part of these values.
     */
    ContentValues buildContentValues(EmailContent$Message message) {
        ContentValues values = new ContentValues();
        values.put("timeStamp", Long.valueOf(message.mTimeStamp));
        values.put("fromList", message.mFrom);
        values.put("toList", message.mTo);
        values.put("ccList", message.mCc);
        values.put("bccList", message.mBcc);
        values.put("subject", message.mSubject);
        values.put("displayName", message.mDisplayName);
        values.put("flagRead", Boolean.valueOf(message.mFlagRead));
        values.put("flagLoaded", Integer.valueOf(message.mFlagLoaded));
        values.put("flagAttachment", Integer.valueOf(message.mFlagAttachment));
        values.put("flags", Integer.valueOf(message.mFlags));
        values.put("AEimportance", Integer.valueOf(message.mImportance));
        values.put("threadTopic", message.mThreadTopic);
        return values;
    }

    /**
     * The clock is found by reflection; when its class is missing nothing is logged.
     */
    final void logTiming(String tag, String message) {
        Class<?> systemClock = AMAXReflector.findClass("android.os.SystemClock");
        if (systemClock != null) {
            long now = (Long) AMAXReflector.invokeStatic("currentTimeMicro", systemClock);
            EmailLog.i(tag, new StringBuilder(message).append(now).append("ms.").toString());
        }
    }

    /**
     * Connects at startup with a minimal query so the service is bound before the first send.
     */
    private void startIeService() {
        mIeService = new IEServiceConnection(this, new MessageCompose$IEServiceConnectionCallback(this));
        mIeService.safelyQueryMessage("<html></html>", 0, null);
    }

    /**
     * Order: contact permission, validity of every field, committing typed text into chips, then
     * the empty-recipients check. Messages without attachments go through IE detection first when
     * it is enabled; all others are sent at once.
     */
    final void onSend() {
        if (!PermissionUtils.requestPermissionsIfNeeded(this, null, PermissionUtils.contactsPermissions, 0)) {
            if (!isAddressAllValid()) {
                Utility.showToast(this, 2131165787);
            } else {
                commitTypedAddresses(mToChipsView, mToAddresses, mToLayout);
                commitTypedAddresses(mCcChipsView, mCcAddresses, mCcLayout);
                commitTypedAddresses(mBccChipsView, mBccAddresses, mBccLayout);
                if (mToAddresses.isEmpty() && mCcAddresses.isEmpty() && mBccAddresses.isEmpty()) {
                    mToChipsView.setError(getString(2131165786));
                    Utility.showToast(this, 2131165786);
                } else if (mAttachments.isEmpty() && ActivityHelper.isIeDetectionEnabled(getApplicationContext())) {
                    startIeDetection();
                } else {
                    sendAndFinish();
                }
            }
        }
    }

    /**
     * Shows progress, marks detection running, arms the 3000 ms timeout and sends the body wrapped
     * in html tags to the service; the connection callback or the timeout ends it. While running,
     * onPause does not save.
     */
    private void startIeDetection() {
        mIeStartTime = new Date().getTime();
        showProgressDialog();
        String html = "<html>" + mBodyView.getText().toString() + "</html>";
        mIeDetectionState = MessageCompose$IEDetectionState.RUNNING;
        mHandler.postDelayed(mIeTimeoutRunnable, mIeTimeoutMillis);
        if (mIeService == null) {
            mIeService = new IEServiceConnection(this, new MessageCompose$IEServiceConnectionCallback(this));
        }
        mIeService.safelyQueryMessage(html, 0, null);
    }

    /**
     * The dialog cannot be cancelled by the user; dismissProgressDialog ends it.
     */
    private void showProgressDialog() {
        EmailLog.d("MessageCompose", "showProgressDialog()");
        mProgressDialog = NonCancelableProgressDialog.showProgress(this, "", getString(2131165579, Boolean.valueOf(true)));
    }

    /**
     * Safe to call with no dialog shown, as onPause does on every pause.
     */
    final void dismissProgressDialog() {
        EmailLog.d("MessageCompose", "dissmissProgressDialog()");
        if (mProgressDialog != null) {
            EmailLog.d("MessageCompose", "mNonCancelableProgressDialog.dismiss()");
            mProgressDialog.dismiss();
        }
    }

    /**
     * saveDraft(true) starts the send task first; setting mFinishing then keeps onPause from
     * starting another save. The caller receives RESULT_OK with the draft id.
     */
    final void sendAndFinish() {
        saveDraft(true);
        mFinishing = true;
        updateSendButtonState(false);
        if (mAttachmentIcon != null) {
            mAttachmentIcon.clearCache();
        }
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PROCESSED_DRAFT_ID, mDraftId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Goes through saveIfNeeded, so nothing is written while clean or after a send or discard has
     * begun.
     */
    private void saveDraftNow() {
        saveIfNeeded();
    }

    /**
     * The confirmation answers through onDeleteConfirmed.
     */
    private void showDiscardConfirmation() {
        DeleteMessageConfirmationDialog.newInstance(1, null).show(getFragmentManager(),
                "dialogDiscard");
    }

    /**
     * A saved draft is deleted through the controller; an unsaved one only has its cached
     * attachment files removed. mDiscarding keeps onPause from saving it again.
     */
    @Override
    public void onDeleteConfirmed() {
        if (mDraftMessage.mId > 0L) {
            mController.deleteMessage(mDraftMessage.mId);
        } else {
            for (EmailContent$Attachment attachment : mAttachments) {
                AttachmentUtilities.deleteCachedFile(getApplicationContext(), attachment.mContentUri);
            }
        }
        Utility.showToast(this, 2131165810);

        updateSendButtonState(false);
        mDiscarding = true;
        Intent intent = new Intent();
        intent.putExtra(EXTRA_PROCESSED_DRAFT_ID, mDraftId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Discard from the back-key dialog takes the same path as the discard confirmation.
     */
    @Override
    public void onDiscard() {
        onDeleteConfirmed();
    }

    /**
     * Finishing alone lets onPause save the draft if needed.
     */
    @Override
    public void onSave() {
        finish();
    }

    @Override
    public void onInvalidInput() {
        Utility.showToast(this, 2131165787);
    }

    private void showInsertQuickResponse() {
        if (mAccount != null) {
            InsertQuickResponseDialog.newInstance(null, mAccount).show(getFragmentManager(), null);
        }
    }

    /**
     * Replaces the current selection, or inserts at the caret when start equals end.
     */
    @Override
    public void insertTextAtCursor(CharSequence text) {
        int selectionStart = mBodyView.getSelectionStart();
        int selectionEnd = mBodyView.getSelectionEnd();
        mBodyView.getEditableText().replace(selectionStart, selectionEnd, text);
    }

    /**
     * New entries carry contact id -1 and the given lookup uri.
     */
    @Override
    public AsusChipsEntry createChipEntry(Address address, Uri uri) {
        return AsusChipsUtils.createEntry(address, -1L, uri);
    }

    /**
     * Clears the typed text, then adds the chip to the layout and address list matching the
     * field's recipient type and re-evaluates save state.
     */
    @Override
    public void addChipEntry(AsusChipsEntry entry, AsusChipsEditTextView autoCompleteTextView) {
        autoCompleteTextView.getEditableText().clear();
        FixGridLayout parent = new FixGridLayout(this);
        ArrayList<Address> addressList = mToAddresses;
        switch (autoCompleteTextView.getRecipientType()) {
          case RECIPIENT_TO:
            parent = mToLayout;
            addressList = mToAddresses;
            break;
          case RECIPIENT_CC:
            parent = mCcLayout;
            addressList = mCcAddresses;
            break;
          case RECIPIENT_BCC:
            parent = mBccLayout;
            addressList = mBccAddresses;
            break;
          default:
            break;
        }
        AsusChipsUtils.addEntryChip(entry, parent, this, addressList, mFromDomain, mChipsWidth);
        updateSendButtonState(true);
    }

    // Handler for the results of the attachment, contact and recipient pickers
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 1 attachment picker, 2 to 4 contact pickers for To, Cc and Bcc, 5 chip
        // editor. A null data intent changes nothing. Save state is re-evaluated after each
        // handled result except when the attachment picker returned no uri.
        mAwaitingActivityResult = false;
        if (data != null) {
            Bundle extras = data.getExtras();
            switch (requestCode) {
                case 1: {
                    // A multi-select picker returns a list of uri strings instead of a single data
                    // uri.
                    ArrayList<String> attachList = data.getStringArrayListExtra("multi-select-picker");
                    if (attachList != null) {
                        for (String uri : attachList) {
                            addAttachmentFromUri(Uri.parse(uri));
                        }
                        updateAttachmentSummary();
                        break;
                    }
                    Uri attUri = data.getData();
                    if (attUri != null) {
                        // Google Photos wraps the real content URI in the path
                        if (attUri.getAuthority().equals("com.google.android.apps.photos.contentprovider")
                          && attUri.toString().endsWith("/ACTUAL")) {
                            // Example: for ".../<encoded uri>/ACTUAL" the second-to-last path
                            // segment is URL-decoded into the real uri.
                            String[] firstSplit = attUri.toString().split("/");
                            try {
                                if (firstSplit.length > 3) {
                                    attUri = Uri.parse(URLDecoder.decode(firstSplit[firstSplit.length - 2], "UTF-8"));
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                        // Persistable permission is taken before attaching so the uri stays
                        // readable later.
                        takePersistablePermission(attUri, data);
                        addAttachmentFromUri(attUri);
                        updateAttachmentSummary();
                        break;
                    }
                    return;
                }
                case 2: {
                    List<Address> toRecipients = ContactsUtils.queryContactsFromIntent(this, data, requestCode);
                    if (toRecipients != null && toRecipients.size() > 0) {
                        addAddresses(mToChipsView, toRecipients);
                        break;
                    }
                    showErrorToast();
                    break;
                }
                case 3: {
                    List<Address> ccRecipients = ContactsUtils.queryContactsFromIntent(this, data, requestCode);
                    if (ccRecipients != null && ccRecipients.size() > 0) {
                        addAddresses(mCcChipsView, ccRecipients);
                        break;
                    }
                    showErrorToast();
                    break;
                }
                case 4: {
                    List<Address> bccRecipients = ContactsUtils.queryContactsFromIntent(this, data, requestCode);
                    if (bccRecipients != null && bccRecipients.size() > 0) {
                        addAddresses(mBccChipsView, bccRecipients);
                        break;
                    }
                    showErrorToast();
                    break;
                }
                case 5:
                    restoreRecipients(extras);
                    break;
                default:
                    break;
            }
            updateSendButtonState(true);
        }
    }

    /**
     * Only document uris granted with the persistable flag are persisted, keeping the read and
     * write bits from the grant.
     */
    private void takePersistablePermission(Uri attUri, Intent data) {
        if (isDocumentUri(attUri)) {
            int flags = data.getFlags();
            if ((flags & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
                getContentResolver().takePersistableUriPermission(
                        attUri, flags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            } else {
                EmailLog.w("AsusEmail", "Cannot take persisted permission over URI " + attUri.toString());
            }
        }
    }

    /**
     * Document uris exist only from API 19.
     */
    private boolean isDocumentUri(Uri uri) {
        return uri != null && Build.VERSION.SDK_INT >= 19
                && DocumentsContract.isDocumentUri(getApplicationContext(), uri);
    }

    /**
     * Needs a non-empty MIME type from the accepted list; addAttachment then applies the size,
     * count and access checks. Returns false on any rejection.
     */
    private boolean addAttachmentIfAllowed(Uri uri) {
        EmailContent$Attachment attachment = loadAttachmentInfo2(uri);
        String type = attachment.mMimeType;
        return !TextUtils.isEmpty(type) && MimeUtility.mimeTypeMatches(type, AttachmentUtilities.ACCEPTABLE_ATTACHMENT_TYPES)
                ? addAttachment(attachment) : false;
    }

    /**
     * Returns false when the vCard URI holds more contacts than can be attached.
     */
    private boolean isContactCountAllowed(Uri uri) {
        // The third path segment lists contact lookup keys joined by ':', which encoding turns
        // into %3A. Example: "k1:k2:k3" gives 3 keys and is allowed; more than 50 shows a toast
        // and is refused.
        String lookup = Uri.encode(uri.getPathSegments().get(2));
        boolean allowed;
        if (lookup != null) {
            String[] keys = lookup.split("%3A");
            if (keys.length > 50) {
                EmailLog.w("MessageCompose", "Too many contacts, size=" + keys.length);
                Toast.makeText(this, getString(2131165603, Integer.valueOf(keys.length), Integer.valueOf(50)),
                        Toast.LENGTH_LONG).show();
                allowed = false;
            } else {
                allowed = true;
            }
        } else {
            EmailLog.w("MessageCompose", "Lookup was null!");
            allowed = false;
        }
        return allowed;
    }

    /**
     * Checks in order: size over 10,485,760 bytes, negative (unknown) size, 100 rows already
     * shown, running total plus this size over the same limit, then uri access. Multi-contact
     * vCards skip the access check. Example: 9 MiB attached plus a 2 MiB file exceeds the limit
     * and is refused.
     */
    private boolean isAttachmentAllowed(EmailContent$Attachment attachment, long totalSize) {
        boolean allowed = false;
        if (attachment.mSize > 10485760L) {
            Utility.showToast(this, 2131165788);
        } else if (attachment.mSize < 0L) {
            Utility.showToast(this, 2131165447);
        } else if (mAttachmentContainer.getChildCount() >= 100) {
            Utility.showToast(this, 2131165530);
        } else if (attachment.mSize + totalSize > 10485760L) {
            Utility.postToast(this, getResources().getString(2131165531, Integer.valueOf(10)));
        } else {
            if (attachment.mContentUri != null) {
                if (attachment.mContentUri.startsWith("content://com.android.contacts/contacts/as_multi_vcard")) {
                    return true;
                }
                if (!AttachmentUtilities.canAccessUri(this, attachment.mContentUri)) {
                    Utility.showToast(this, 2131165589);
                    return allowed;
                }
            }
            allowed = true;
        }
        return allowed;
    }

    /**
     * Show the attachment list expanded or only its summary.
     */
    final void setAttachmentsExpanded(boolean expand) {
        // With no attachments nothing changes, so the hidden views stay hidden.
        if (mAttachments.size() > 0) {
            if (expand) {
                mAttachmentSummaryView.setVisibility(View.GONE);
                mAttachmentExpandView.setVisibility(View.VISIBLE);
                mAttachmentCollapseView.setVisibility(View.VISIBLE);
            } else {
                mAttachmentSummaryView.setVisibility(View.VISIBLE);
                mAttachmentExpandView.setVisibility(View.GONE);
                mAttachmentCollapseView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the add button of the field whose chip layout lost a child.
     */
    @Override
    public void onChildRemoved(View view) {
        switch (((View) view.getParent()).getId()) {
            case 2131755206:
                mAddToButton.setVisibility(View.GONE);
                break;
            case 2131755212:
                mAddCcButton.setVisibility(View.GONE);
                break;
            case 2131755218:
                mAddBccButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the add button of the field whose chip layout gained a child.
     */
    @Override
    public void onChildAdded(View view) {
        switch (((View) view.getParent()).getId()) {
            case 2131755206:
                mAddToButton.setVisibility(View.VISIBLE);
                break;
            case 2131755212:
                mAddCcButton.setVisibility(View.VISIBLE);
                break;
            case 2131755218:
                mAddBccButton.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the latest entry for the active chip, also as the view's tag.
     */
    @Override
    public void onEntryChanged(AsusChipsEntry entry) {
        mActiveChipEntry = entry;
        if (mActiveChipView != null && entry != null) {
            mActiveChipView.setTag(entry);
        }
    }

    /**
     * Null tables, addresses or uris are ignored.
     */
    @Override
    public void addChipAddress(String address, Uri lookupUri) {
        if (mGalLookupTable != null && address != null && lookupUri != null) {
            mGalLookupTable.putUri(address, lookupUri);
        }
    }

    /**
     * Ignored while contact permission is requested or another chip dialog is pending. Keeps the
     * view, entry and type so the dialog's answer and a recreation can find the chip.
     */
    @Override
    public void onChipClicked(AsusChipsTextView chipsView, AsusChipsTextView$RecipientType type) {
        if (!PermissionUtils.requestPermissionsIfNeeded(this, null, PermissionUtils.contactsPermissions, 0)
                && !mChipActionPending) {
            mChipActionPending = true;
            hideKeyboard();
            mActiveChipView = chipsView;
            showChipActionDialog(chipsView, type);
            mClickedChipType = type.toString();
            mActiveChipEntry = chipsView.getChipsEntry();
        }
    }

    /**
     * The dialog is built by a background task run on the default executor.
     */
    private void showChipActionDialog(AsusChipsTextView textView, AsusChipsTextView$RecipientType type) {
        new MessageCompose$ShowChipActionTask(this, textView, type).execute(new Context[]{this});
    }

    /**
     * Acts only when the state changes. Watchers are attached here, so text written while loading
     * does not count as an edit, and the empty snapshot is taken once loading is done.
     */
    final void setMessageLoaded(boolean loaded) {
        if (mMessageLoaded != loaded) {
            mMessageLoaded = loaded;
            addTextWatchers();
            // Remember whether the compose was empty when loading finished
            mComposeEmptyAtLoad = isComposeEmpty();
        }
    }

    /**
     * Falls back to the default account when the id is -1 or names no account; mAccount may end up
     * null. For a found account the three recipient adapters are pointed at it, the domain is
     * taken from its address and quick responses are checked again.
     */
    final void selectAccount(long accountId) {
        Account account;
        if (accountId != -1L) {
            account = Account.restoreAccountWithId(this, accountId);
            if (account == null) {
                accountId = -1L;
            }
        } else {
            account = null;
        }
        if (accountId == -1L) {
            long defaultAccountId = Account.getDefaultAccountId(this);
            if (defaultAccountId != -1L) {
                account = Account.restoreAccountWithId(this, defaultAccountId);
            }
        }
        mAccount = account;
        if (account != null) {
            mToAdapter.onAccountSelected(new android.accounts.Account(account.mEmailAddress, "unknown"));
            mCcAdapter.onAccountSelected(new android.accounts.Account(account.mEmailAddress, "unknown"));
            mBccAdapter.onAccountSelected(new android.accounts.Account(account.mEmailAddress, "unknown"));
            mFromDomain = Utility.getEmailAddressPart(account.getEmailAddress(), true);
            new MessageCompose$QuickResponseChecker(this, mAsyncTaskTracker).executeParallel(new Void[]{(Void) null});
        }
    }

    /**
     * Copies the HTML body of the source message into the draft's own body file.
     */
    final void updateDraftBodyFile(long messageId) {
        // Copies the source html file into the account's app directory under the draft id and
        // points the draft body's htmlReply at the copy; mAccount must be set. A failed copy is
        // logged and the body row is left unchanged.
        if (mSourceMessage != null && mSourceMessage.mHtml != null) {
            File source = new File(mSourceMessage.mHtml);
            if (source.exists()) {
                File target = new File(getDir(mAccount.getEmailAddress(), 0), String.valueOf(messageId));
                try {
                    FileUtils.copyFile(source, target);
                } catch (IOException e) {
                    EmailLog.e("AsusEmail", "updateDraftBodyIfNeed() copy file failed: " + e);
                    e.printStackTrace();
                    return;
                }
                ContentValues values = new ContentValues();
                values.put("htmlReply", target.getPath());
                EmailContent$Body.updateBodyWithMessageId(this, messageId, values);
            }
        }
    }

    /**
     * The menu is refreshed only on a change.
     */
    void setQuickResponsesAvailable(boolean available) {
        if (mQuickResponsesAvailable.booleanValue() != available) {
            mQuickResponsesAvailable = available;
            invalidateOptionsMenu();
        }
    }

    /**
     * Each field gets its own adapter, so selectAccount and updateFromDisplay can configure each
     * one.
     */
    private void setupAdapters() {
        if (mToChipsView instanceof AsusChipsEditTextView) {
            mToAdapter = new AsusRecipientAdapter(this);
            mToChipsView.setAdapter((AsusRecipientAdapter) mToAdapter);
        } else {
            mToAdapter = new EmailAddressAdapter(this);
            mToChipsView.setAdapter((EmailAddressAdapter) mToAdapter);
        }
        if (mCcChipsView instanceof AsusChipsEditTextView) {
            mCcAdapter = new AsusRecipientAdapter(this);
            mCcChipsView.setAdapter((AsusRecipientAdapter) mCcAdapter);
        } else {
            mCcAdapter = new EmailAddressAdapter(this);
            mCcChipsView.setAdapter((EmailAddressAdapter) mCcAdapter);
        }
        if (mBccChipsView instanceof AsusChipsEditTextView) {
            mBccAdapter = new AsusRecipientAdapter(this);
            mBccChipsView.setAdapter((AsusRecipientAdapter) mBccAdapter);
        } else {
            mBccAdapter = new EmailAddressAdapter(this);
            mBccChipsView.setAdapter((EmailAddressAdapter) mBccAdapter);
        }
    }

    final boolean isForward() {
        return ACTION_FORWARD.equals(mAction);
    }

    @VisibleForTesting
    void setupAddressViews(EmailContent$Message msg, Account account, boolean replyAll) {
        // Reply recipients: the reply-to addresses, or the sender when there are none, go to To;
        // reply-all also adds the source To and Cc, skipping the account's own address and
        // anything already added. Example: from a, to [me, b], cc [a, c] gives To [a, b] and Cc
        // [c]. Existing chips are kept when editing a draft.
        if (!ACTION_EDIT_DRAFT.equals(mAction)) {
            clearAddressViews();
        }

        // Reply to the reply-to addresses, or to the sender when there are none
        Address[] replyToAddresses = Address.unpack(msg.mReplyTo);
        if (replyToAddresses.length == 0) {
            replyToAddresses = Address.unpack(msg.mFrom);
        }

        String email = account.mEmailAddress;
        AsusChipsUtils.addAddressChips(replyToAddresses, mToLayout,
          this, mToAddresses, false, mFromDomain, mChipsWidth);
        if (replyAll) {
            // add all of the recipients of the parent message
            ArrayList<Address> excludedAddresses = new ArrayList<Address>();
            for (int i = 0; i < replyToAddresses.length; i++) {
                excludedAddresses.add(replyToAddresses[i]);
            }
            addParsedRecipients(msg.mTo, email, mToChipsView, excludedAddresses);
            addParsedRecipients(msg.mCc, email, mCcChipsView, excludedAddresses);
        }
        updateAutoCcBcc();
        updateCcBccVisibility();
    }

    /**
     * Parse and add all recipients of the parent message excluding this account
     * itself and the addresses already in the excluded list, which grows as addresses are added.
     */
    private boolean addParsedRecipients(String addresses, String myAddress,
            AsusChipsEditTextView chipsView, ArrayList<Address> excludedAddresses) {
        // Layout and list are chosen from the field's view id, defaulting to To; returns whether
        // any address was added.
        FixGridLayout layout = mToLayout;
        ArrayList<Address> addressList = mToAddresses;
        switch (chipsView.getId()) {
            case 2131755202:
                layout = mToLayout;
                addressList = mToAddresses;
                break;
            case 2131755209:
                layout = mCcLayout;
                addressList = mCcAddresses;
                break;
            case 2131755215:
                layout = mBccLayout;
                addressList = mBccAddresses;
                break;
            default:
                break;
        }
        Address[] addressObjects = Address.unpack(addresses);
        boolean recipientAdded = false;
        for (Address address : addressObjects) {
            // Own address is compared ignoring case; the excluded list uses Address equality and
            // grows as addresses are added, so a repeat in Cc after To is skipped.
            if (!address.getAddress().equalsIgnoreCase(myAddress) && !excludedAddresses.contains(address)) {
                excludedAddresses.add(address);
                AsusChipsUtils.addAddressChip(address, layout, this, addressList, mFromDomain, mChipsWidth);
                recipientAdded = true;
            }
        }
        return recipientAdded;
    }

    /**
     * Binds the action bar custom view and every compose view, then setupFieldsAndListeners wires
     * them; onCreate calls this before resolving the intent, which fills these views.
     */
    private void initViews() {
        mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
            if (ThemeUtils.isDarkTheme()) {
                mActionBar.setHomeAsUpIndicator(getResources().getDrawable(2130837633));
            } else {
                mActionBar.setIcon(android.R.color.transparent);
            }

            mActionBar.setCustomView(2130968602);
            mActionBarCustomView = (ViewGroup) mActionBar.getCustomView();
            mActionBarTitleContainer = (ViewGroup) UiUtilities.getView(mActionBarCustomView, 2131755102);
            mActionBarBackground = mActionBarTitleContainer.getBackground();
            mFromNameView = (TextView) UiUtilities.getView(mActionBarCustomView, 2131755111);
            mActionBarSubtitleView = (TextView) UiUtilities.getView(mActionBarCustomView, 2131755113);
            mActionBarIcon = (ImageView) UiUtilities.getView(mActionBarCustomView, 2131755114);
            mActionBarTitleContainer.setVisibility(View.VISIBLE);
            mActionBarIcon.setVisibility(View.VISIBLE);
        }

        ViewGroup toContainer = (ViewGroup) UiUtilities.getViewOrNull(this, 2131755200);
        mAddToButton = (ImageButton) UiUtilities.getViewOrNull(this, 2131755205);
        mAddToButton.setOnClickListener(this);
        mAddCcButton = (ImageButton) UiUtilities.getViewOrNull(this, 2131755211);
        mAddCcButton.setOnClickListener(this);
        mAddBccButton = (ImageButton) UiUtilities.getViewOrNull(this, 2131755217);
        mAddBccButton.setOnClickListener(this);
        mExpandCcBccButton = (ImageButton) UiUtilities.getViewOrNull(this, 2131755203);
        mExpandCcBccButton.setOnClickListener(this);

        // When the To container exists, each chip field is looked up inside its own container;
        // otherwise directly in the activity.
        if (toContainer != null) {
            mToChipsView = (AsusChipsEditTextView) toContainer.findViewById(2131755202);
            mCcChipsView = (AsusChipsEditTextView) ((ViewGroup) findViewById(2131755207))
                    .findViewById(2131755209);
            mBccChipsView = (AsusChipsEditTextView) ((ViewGroup) findViewById(2131755213))
                    .findViewById(2131755215);
        } else {
            mToChipsView = (AsusChipsEditTextView) UiUtilities.getView(this, 2131755202);
            mCcChipsView = (AsusChipsEditTextView) UiUtilities.getView(this, 2131755209);
            mBccChipsView = (AsusChipsEditTextView) UiUtilities.getView(this, 2131755215);
        }

        mToLayout = (FixGridLayout) UiUtilities.getViewOrNull(this, 2131755206);
        mCcLayout = (FixGridLayout) UiUtilities.getViewOrNull(this, 2131755212);
        mBccLayout = (FixGridLayout) UiUtilities.getViewOrNull(this, 2131755218);
        mToLayout.setOnChildCountChangedListener(this);
        mCcLayout.setOnChildCountChangedListener(this);
        mBccLayout.setOnChildCountChangedListener(this);

        View addCcBccView = UiUtilities.getViewOrNull(this, 2131755578);
        if (addCcBccView != null) {
            addCcBccView.setOnClickListener(this);
        }

        mToAnchorView = UiUtilities.getView(this, 2131755200);
        mCcAnchorView = UiUtilities.getView(this, 2131755207);
        mBccAnchorView = UiUtilities.getView(this, 2131755213);
        mSubjectView = (EditText) UiUtilities.getView(this, 2131755221);
        mSubjectAnchorView = UiUtilities.getView(this, 2131755219);
        mBodyView = (EditText) UiUtilities.getView(this, 2131755222);

        mContainerLayout = (RelativeLayout) UiUtilities.getView(this, 2131755245);
        mDividerView = UiUtilities.getView(this, 2131755244);
        mAttachmentContainer = (LinearLayout) UiUtilities.getView(this, 2131755349);
        mQuotedTextArea = UiUtilities.getView(this, 2131755445);
        mShowQuotedTextCheckBox = (CheckBox) UiUtilities.getView(this, 2131755447);
        mQuotedLabelView = (TextView) UiUtilities.getView(this, 2131755448);

        // Tells the quote web view whether multi-touch is present.
        boolean supportMultiTouch = getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");
        mQuoteWebView = (QuoteWebViewWrapper) UiUtilities.getView(this, 2131755450);
        mQuoteWebView.setupWebView(supportMultiTouch);

        mAttachmentSummaryView = UiUtilities.getView(this, 2131755335);
        mAttachmentExpandView = UiUtilities.getView(this, 2131755341);
        mAttachmentCollapseView = UiUtilities.getView(this, 2131755343);

        mAttachmentNameView = (TextView) UiUtilities.getView(this, 2131755338);
        mAttachmentCountView = (TextView) UiUtilities.getView(this, 2131755345);
        mAttachmentSizeView = (TextView) UiUtilities.getView(this, 2131755340);
        mAttachmentSizeSummaryView = (TextView) UiUtilities.getView(this, 2131755347);

        mToIconView = (ImageView) UiUtilities.getView(this, 2131755337);
        mCcIconView = (ImageView) UiUtilities.getView(this, 2131755344);
        mAttachmentIconView = (ImageView) UiUtilities.getView(this, 2131755339);
        mBccIconView = (ImageView) UiUtilities.getView(this, 2131755348);
        mAttachmentTopDivider = UiUtilities.getView(this, 2131755336);
        mAttachmentBottomDivider = UiUtilities.getView(this, 2131755342);

        mHighPriorityDrawable = getResources().getDrawable(2130837682);
        mHighPriorityDrawable.setBounds(
                0, 0,
                mHighPriorityDrawable.getMinimumWidth(),
                mHighPriorityDrawable.getMinimumHeight());
        mLowPriorityDrawable = getResources().getDrawable(2130837696);
        mLowPriorityDrawable.setBounds(
                0, 0,
                mLowPriorityDrawable.getMinimumWidth(),
                mLowPriorityDrawable.getMinimumHeight());

        mDetailsContainer = (ViewGroup) UiUtilities.getViewOrNull(this, 2131755247);
        mScrollView = (ScrollView) UiUtilities.getViewOrNull(this, 2131755327);

        ((ClearableEditTextLayout) findViewById(2131755201)).setDarkTheme(ThemeUtils.isDarkTheme());
        ((ClearableEditTextLayout) findViewById(2131755208)).setDarkTheme(ThemeUtils.isDarkTheme());
        ((ClearableEditTextLayout) findViewById(2131755214)).setDarkTheme(ThemeUtils.isDarkTheme());
        ((ClearableEditTextLayout) findViewById(2131755220)).setDarkTheme(ThemeUtils.isDarkTheme());

        setupFieldsAndListeners();
    }

    /**
     * The delete icon's tag is the row and the row's tag is the attachment, as set in
     * addAttachmentView.
     */
    private void removeAttachmentFromView(View attachmentView) {
        View viewToRemove = (View) attachmentView.getTag();
        removeAttachmentView((EmailContent$Attachment) viewToRemove.getTag(), viewToRemove);
    }

    /**
     * Flags of exactly 256 (bit 0x100 alone) clear the pending bit on every attachment. Then the
     * size is subtracted, the row removed, the summary refreshed, the list expanded and save state
     * re-evaluated.
     */
    private void removeAttachmentView(EmailContent$Attachment attachment, View viewToRemove) {
        removeAttachment(mAttachments, attachment);
        if (attachment.mFlags == 256) {
            clearPendingAttachmentFlags();
        }
        mAttachmentTotalSize -= attachment.mSize;
        mAttachmentContainer.removeView(viewToRemove);
        updateAttachmentSummary();
        setAttachmentsExpanded(true);
        updateSendButtonState(true);
    }

    /**
     * Compares by identity, so an equal but different object stays in the list. An attachment
     * saved under this draft is also deleted in the background.
     */
    private void removeAttachment(List<EmailContent$Attachment> list, EmailContent$Attachment attachment) {
        Iterator<EmailContent$Attachment> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (attachment == iterator.next()) {
                iterator.remove();
            }
        }
        // Attachments already saved with the draft are deleted in the background
        if (attachment.mMessageKey == mDraftMessage.mId && attachment.isSaved()) {
            long attachmentId = attachment.mId;
            EmailAsyncTask.runAsyncParallel(new MessageCompose$DeleteAttachmentRunnable(this, attachmentId, attachment));
        }
    }

    /**
     * Installs filters, adapters, recipient types, callbacks, tokenizers, validators and focus
     * listeners, starts with the quote hidden and applies theme colors and the stored body font
     * size.
     */
    private void setupFieldsAndListeners() {
        InputFilter[] filters = { RECIPIENT_FILTER };
        mToChipsView.setFilters(filters);
        mCcChipsView.setFilters(filters);
        mBccChipsView.setFilters(filters);

        mAttachmentSummaryView.setOnClickListener(this);
        mAttachmentExpandView.setOnClickListener(this);
        mQuotedTextArea.setVisibility(View.GONE);
        // Quote hidden at start without touching save state.
        setQuotedTextShown(false, false);
        ((NonLockingScrollView) mScrollView).registerWebViews(mQuoteWebView);

        mShowQuotedTextCheckBox.setOnClickListener(this);

        EmailAddressValidator composeValidator = new EmailAddressValidator();

        setupAdapters();

        mToChipsView.setRecipientType(AsusChipsEditTextView$RecipientType.RECIPIENT_TO);
        mCcChipsView.setRecipientType(AsusChipsEditTextView$RecipientType.RECIPIENT_CC);
        mBccChipsView.setRecipientType(AsusChipsEditTextView$RecipientType.RECIPIENT_BCC);
        mToChipsView.setCallBack(this);
        mCcChipsView.setCallBack(this);
        mBccChipsView.setCallBack(this);

        // Typed recipients are split as RFC 822 address lists and validated by the shared
        // validator.
        mToChipsView.setTokenizer(new Rfc822Tokenizer());
        mToChipsView.setValidator(composeValidator);
        mCcChipsView.setTokenizer(new Rfc822Tokenizer());
        mCcChipsView.setValidator(composeValidator);
        mBccChipsView.setTokenizer(new Rfc822Tokenizer());
        mBccChipsView.setValidator(composeValidator);

        mToChipsView.setOnFocusChangeListener(this);
        mCcChipsView.setOnFocusChangeListener(this);
        mBccChipsView.setOnFocusChangeListener(this);

        ImageButton attachmentButton = (ImageButton) UiUtilities.getViewOrNull(this, 2131755223);
        if (attachmentButton != null) {
            attachmentButton.setOnClickListener(this);
            if (ThemeUtils.isDarkTheme()) {
                attachmentButton.setImageResource(2130837676);
            }
        }

        ImageButton pickCcButton = (ImageButton) UiUtilities.getViewOrNull(this, 2131755210);
        if (pickCcButton != null) {
            pickCcButton.setOnClickListener(this);
            if (ThemeUtils.isDarkTheme()) {
                pickCcButton.setImageResource(2130837708);
            }
        }

        ImageButton pickToButton = (ImageButton) UiUtilities.getViewOrNull(this, 2131755204);
        if (pickToButton != null) {
            pickToButton.setOnClickListener(this);
            if (ThemeUtils.isDarkTheme()) {
                pickToButton.setImageResource(2130837708);
            }
        }

        mSubjectView.setOnFocusChangeListener(this);
        mBodyView.setOnFocusChangeListener(this);

        updateAttachmentSummary();

        mToChipsView.requestFocus();

        // Default size setting is 2 when none is stored.
        mBodyTextSize = Integer.valueOf(BodyTextFontSize.readFontSize(this, 2));
        mBodyView.setTextSize(mBodyTextSize);

        mContainerLayout.setBackgroundColor(getResources().getColor(2131492921));

        mFromNameView.setTextColor(ThemeUtils.isDarkTheme() ? ThemeUtils.getColor2(this, 2131493010) : ThemeUtils.getColor2(this, 2131492984));
        mActionBarSubtitleView.setTextColor(ThemeUtils.isDarkTheme() ? ThemeUtils.getColor2(this, 2131493011) : ThemeUtils.getColor2(this, 2131492897));
        if (ThemeUtils.isDarkTheme()) {
            mToChipsView.setTextColor(ThemeUtils.getTextColor());
            mCcChipsView.setTextColor(ThemeUtils.getTextColor());
            mBccChipsView.setTextColor(ThemeUtils.getTextColor());

            mSubjectView.setTextColor(ThemeUtils.getTextColor());
            mBodyView.setTextColor(ThemeUtils.getTextColor());

            mQuotedLabelView.setTextColor(getResources().getColor(2131493014));
            mContainerLayout.setBackgroundColor(ThemeUtils.getBackgroundColor());
            mToIconView.setImageResource(2130837704);
            mCcIconView.setImageResource(2130837704);
            mAttachmentIconView.setImageResource(2130837528);
            mBccIconView.setImageResource(2130837530);
            mAddToButton.setImageResource(2130837679);
            mAddCcButton.setImageResource(2130837679);
            mAddBccButton.setImageResource(2130837679);
            mExpandCcBccButton.setColorFilter(ThemeUtils.getColor2(this, 2131493009), PorterDuff.Mode.SRC_IN);
            mDividerView.getLayoutParams().height = 1;
            mDividerView.setBackgroundColor(getResources().getColor(2131493012));
            mAttachmentContainer.setDividerDrawable(getResources().getDrawable(2130837758));

            // There is no public API to change the cursor drawable
            try {
                // A failure is only logged and leaves the default cursor.
                Field cursorResourceId = TextView.class.getDeclaredField("mCursorDrawableRes");
                cursorResourceId.setAccessible(true);
                cursorResourceId.set(mBodyView, 2130837756);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Add a TextWatcher to various widgets on the screen.
     */
    private void addTextWatchers() {
        // Called from setMessageLoaded and onRestoreInstanceState, and after processing a source
        // message.
        mToChipsView.addTextChangedListener(mTextWatcher);
        mCcChipsView.addTextChangedListener(mTextWatcher);
        mBccChipsView.addTextChangedListener(mTextWatcher);
        mSubjectView.addTextChangedListener(mTextWatcher);
        mBodyView.addTextChangedListener(mTextWatcher);
    }

    /**
     * Remove the TextWatcher on various widgets.
     * @see #addTextWatchers()
     */
    private void removeTextWatchers() {
        // Used before programmatic rewrites of the fields so they do not count as user edits.
        mToChipsView.removeTextChangedListener(mTextWatcher);
        mCcChipsView.removeTextChangedListener(mTextWatcher);
        mBccChipsView.removeTextChangedListener(mTextWatcher);
        mSubjectView.removeTextChangedListener(mTextWatcher);
        mBodyView.removeTextChangedListener(mTextWatcher);
    }

    /**
     * For each attachment with bit 0x100, swaps that bit for bit 4 in memory and writes flags 4 to
     * its saved row; e.g. flags 0x101 becomes 0x005 in memory.
     */
    private void clearPendingAttachmentFlags() {
        for (EmailContent$Attachment attachment : mAttachments) {
            if ((attachment.mFlags & 0x100) != 0) {
                attachment.mFlags &= ~0x100;
                attachment.mFlags |= 4;
                if (attachment.isSaved()) {
                    attachment.update(this, DEFAULT_VALUES);
                }
            }
        }
    }

    /**
     * Saves when dirty or holding unsaved attachments, unless a send or discard has begun; the
     * dirty state is cleared before the save starts.
     */
    private void saveIfNeeded() {
        if ((mSaveNeeded || hasUnsavedAttachments()) && !mFinishing && !mDiscarding) {
            updateSendButtonState(false);
            saveDraft(false);
        }
    }

    /**
     * An attachment not yet saved as a row counts as unsaved.
     */
    private boolean hasUnsavedAttachments() {
        if (mAttachments != null) {
            for (EmailContent$Attachment attachment : mAttachments) {
                if (!attachment.isSaved()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True only with a source key, any of bits 0x40, 0x80 or 0x100 (mask 0x1c0), and bit 0x400.
     */
    private boolean isForwardOfMessage(EmailContent$Message draft) {
        boolean hasSourceMsgId = draft.mSourceKey != -1L;
        boolean hasTypeFlags = (draft.mFlags & 0x1c0) != 0;
        boolean hasExtraFlag = (draft.mFlags & 0x400) != 0;
        return hasSourceMsgId && hasTypeFlags && hasExtraFlag;
    }

    /**
     * Updates the views based on the given draft. This resets the views, so don't call
     * it after the user makes changes.
     */
    @VisibleForTesting
    void processDraftMessage(EmailContent$Message message, boolean processDraftBody) {
        // With processDraftBody false the current fields are kept, as after recreation, and only
        // account, importance, quoted content and event details are refreshed. The quoted-text
        // checkbox follows bit 0x20000 of mDraftMessage, not of message.
        if (processDraftBody) {
            AsusChipsUtils.addAddressChips(Address.unpack(message.mTo), mToLayout, this,
              mToAddresses, false, mFromDomain, mChipsWidth);
            AsusChipsUtils.addAddressChips(Address.unpack(message.mCc), mCcLayout, this,
              mCcAddresses, false, mFromDomain, mChipsWidth);
            AsusChipsUtils.addAddressChips(Address.unpack(message.mBcc), mBccLayout, this,
              mBccAddresses, false, mFromDomain, mChipsWidth);
            mSubjectView.setText(message.mSubject);
            mBodyView.setText(message.mText);
            mSubjectView.requestFocus();
            updateAutoCcBcc();
            updateCcBccVisibility();
            focusInitialField();
        }

        if (mFromAdapter != null) {
            mAccount = Account.restoreAccountWithId(this, message.mAccountKey);
            if (mAccount != null) {
                updateFromDisplay(mAccount.getEmailAddress());

                if (ThemeUtils.isDarkTheme()) {
                    mActionBarIcon.setImageResource(2130837716);
                } else {
                    mActionBarIcon.setImageDrawable(getResources().getDrawable(2130837715));
                }
                new MessageCompose$QuickResponseChecker(this, mAsyncTaskTracker).executeParallel(new Void[]{(Void) null});
            }
        }
        setImportanceDrawable(message.mImportance);
        updateSendButtonState(false);
        resolveChipRecipient(message.mId, message.mTextReply, message.mHtmlReply);
        setQuotedTextShown((mDraftMessage.mFlags & 0x20000) == 0, false);
        applyCalendarMetadata(message);
    }

    /**
     * Shows the quoted text of the source message, loading its inline images.
     */
    void resolveChipRecipient(long messageId, String textReply, String htmlReply) {
        // Html is preferred; plain text is converted to html first. With neither, nothing is
        // shown.
        boolean noHtml = TextUtils.isEmpty(htmlReply);
        String body = noHtml ? textReply : htmlReply;
        if (body != null) {
            if (noHtml) {
                body = EmailHtmlUtil.textToHtml(body);
            }
            mQuotedTextArea.setVisibility(View.VISIBLE);
            if (mQuoteWebView != null) {
                // Inline images are loaded first and the quote is shown by the callback.
                loadAttachments(messageId, mAccount, new MessageCompose$InlineImageLoadedCallback(this, body));
            }
        }
    }

    @VisibleForTesting
    void processSourceMessage(EmailContent$Message message, Account account) {
        // The subject gets "Re: " or "Fwd: " unless it already starts with that prefix ignoring
        // case, so "RE: x" stays as it is. Recipients are rebuilt except when the intent is a
        // draft edit.
        String subject = message.mSubject;
        if (subject == null) {
            subject = "";
        }
        if (ACTION_REPLY.equals(mAction) || ACTION_REPLY_ALL.equals(mAction) || ACTION_AUTO_REPLY.equals(mAction)) {
            if (!ACTION_EDIT_DRAFT.equals(getIntent().getAction())) {
                setupAddressViews(message, account, ACTION_REPLY_ALL.equals(mAction));
            }

            if (!subject.toLowerCase().startsWith("re:")) {
                mSubjectView.setText("Re: " + subject);
            } else {
                mSubjectView.setText(subject);
            }
        } else if (ACTION_FORWARD.equals(mAction)) {
            if (!ACTION_EDIT_DRAFT.equals(getIntent().getAction())) {
                clearAddressViews();
            }
            mSubjectView.setText(!subject.toLowerCase().startsWith("fwd:") ? "Fwd: " + subject : subject);
        } else {
            EmailLog.w("AsusEmail", "Unexpected action for a call to processSourceMessage " + mAction);
        }
        mSubjectView.requestFocus();
        updateAutoCcBcc();
        updateCcBccVisibility();
        focusInitialField();
    }

    /**
     * When forwarding, adds the source attachments that are not attached yet; otherwise
     * removes the source attachments from the outgoing list.
     */
    @VisibleForTesting
    boolean processSourceMessageAttachments(List<EmailContent$Attachment> outAttachments, List<EmailContent$Attachment> sourceAttachments, boolean forward) {
        // Matches attachments by file name. Forward: source attachments not yet present are added
        // with id -1 so they save as new rows, and the first one that fails the limits stops the
        // loop. Otherwise present source attachments are removed. Returns whether the list
        // changed.
        HashMap<String, EmailContent$Attachment> outAttachmentsNameMap = new HashMap<String, EmailContent$Attachment>();
        for (EmailContent$Attachment att : outAttachments) {
            outAttachmentsNameMap.put(att.mFileName, att);
        }

        boolean changed;
        if (forward) {
            changed = false;
            long totalSize = mAttachmentTotalSize;
            for (EmailContent$Attachment attachment : sourceAttachments) {
                if (!outAttachmentsNameMap.containsKey(attachment.mFileName)) {
                    if (isAttachmentAllowed(attachment, totalSize)) {
                        totalSize += attachment.mSize;
                        // Id -1 marks it as not yet saved, so hasUnsavedAttachments sees it.
                        attachment.mId = -1L;
                        outAttachments.add(attachment);
                        changed = true;
                        continue;
                    }
                    return changed;
                }
            }
            return changed;
        }
        new HashSet<>();
        changed = false;
        for (EmailContent$Attachment attachment : sourceAttachments) {
            if (outAttachmentsNameMap.containsKey(attachment.mFileName)) {
                removeAttachment(outAttachments, outAttachmentsNameMap.get(attachment.mFileName));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Watchers are detached while the subject, recipients and attachments are rewritten. When the
     * attachment list changed, every row and the total are rebuilt from mAttachments and the draft
     * is marked dirty.
     */
    void processSourceMessageIfNeeded() {
        if (hasSourceMessage()) {
            removeTextWatchers();
            processSourceMessage(mSourceMessage, mAccount);
            if (processSourceMessageAttachments(mAttachments, mSourceAttachments, isForward())) {
                mAttachmentContainer.removeAllViews();
                mAttachmentTotalSize = 0L;
                for (EmailContent$Attachment attachment : mAttachments) {
                    mAttachmentTotalSize += attachment.mSize;
                    addAttachmentView(attachment);
                }
                updateAttachmentSummary();
                setAttachmentsExpanded(false);
                updateSendButtonState(true);
            }
            addTextWatchers();
        }
    }

    /**
     * Returns false after sending the user to the welcome screen and finishing when no account is
     * selected.
     */
    private boolean setupAccount() {
        boolean valid;
        if (mAccount != null && mAccount.mId != -1L) {
            updateFromDisplay(mAccount.getEmailAddress());
            if (ThemeUtils.isDarkTheme()) {
                mActionBarIcon.setImageResource(2130837716);
            } else {
                mActionBarIcon.setImageDrawable(getResources().getDrawable(2130837715));
            }
            new MessageCompose$QuickResponseChecker(this, mAsyncTaskTracker).executeParallel(new Void[]{(Void) null});
            valid = true;
        } else {
            Welcome.launch(this);
            finish();
            valid = false;
        }
        return valid;
    }

    /**
     * Clears typed text, chip layouts and address lists of all three fields together so they stay
     * in step, and hides the add buttons.
     */
    private void clearAddressViews() {
        mToChipsView.setText("");
        mCcChipsView.setText("");
        mBccChipsView.setText("");
        mToLayout.removeAllViews();
        mCcLayout.removeAllViews();
        mBccLayout.removeAllViews();
        mToAddresses.clear();
        mCcAddresses.clear();
        mBccAddresses.clear();
        mAddToButton.setVisibility(View.GONE);
        mAddCcButton.setVisibility(View.GONE);
        mAddBccButton.setVisibility(View.GONE);
    }

    /**
     * Uses the focused view's window token, so nothing happens when no view has focus.
     */
    private void hideKeyboard() {
        if (getCurrentFocus() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * Shows the sender name and remembers the domain of the "from" address.
     */
    private void updateFromDisplay(String emailAddress) {
        if (!TextUtils.isEmpty(emailAddress) && mFromDomain == null) {
            String[] parts = emailAddress.split("@");
            if (parts.length != 2) {
                mFromDomain = null;
            } else {
                mFromDomain = "@" + parts[1];
                mFromNameView.setText(parts[0]);
                ((AsusRecipientAdapter) mToAdapter).setSearchSuffix(mFromDomain);
                ((AsusRecipientAdapter) mCcAdapter).setSearchSuffix(mFromDomain);
                ((AsusRecipientAdapter) mBccAdapter).setSearchSuffix(mFromDomain);
            }
        } else if (mAccount != null) {
            mFromNameView.setText(Utility.getEmailAddressPart(mAccount.getEmailAddress(), false));
        } else {
            mFromNameView.setText(Utility.getEmailAddressPart(emailAddress, false));
        }
        mActionBarSubtitleView.setText(mFromDomain);
    }

    /**
     * Shows a banner when the newest message of the thread is not the source message.
     */
    void showNewerMessageBanner(Cursor cursor) {
        // Shown only when the newest message in the thread is not the source; the id check on the
        // root stops a second banner.
        if (cursor != null && cursor.moveToFirst() && cursor.getLong(0) != mSourceMessage.mId) {
            int height = getResources().getDimensionPixelSize(2131296337);
            String text = getString(2131165590);
            View banner = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(2130968635, null);
            View root = getWindow().getDecorView().findViewById(2131755326);
            TextView textView = (TextView) banner.findViewById(2131755235);
            ImageView iconView = (ImageView) banner.findViewById(2131755234);
            textView.setText(text);
            iconView.setVisibility(View.GONE);
            if (((ViewGroup) root).findViewById(2131755233) == null) {
                ((ViewGroup) root).addView(banner, 0, new LinearLayout.LayoutParams(-1, height));
            }
        }
    }

    /**
     * Shared actions are tried first; attachment row, delete icon and the expand and collapse
     * views are handled here.
     */
    @Override
    public void onClick(View view) {
        if (!handleMenuAction(view.getId())) {
            switch (view.getId()) {
                case 2131755328:
                    openAttachment((EmailContent$Attachment) view.getTag());
                    break;
                case 2131755332:
                    removeAttachmentFromView(view);
                    break;
                case 2131755335:
                    setAttachmentsExpanded(true);
                    break;
                case 2131755341:
                    setAttachmentsExpanded(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The quote web view is detached and destroyed first; then tasks are cancelled, adapters
     * closed, listeners cleared, the observer unregistered and the service and connectivity
     * listener released.
     */
    @Override
    public void onDestroy() {
        if (mQuoteWebView != null) {
            ((RelativeLayout) findViewById(2131755445)).removeView(mQuoteWebView);
            mQuoteWebView.webView.removeAllViews();
            mQuoteWebView.webView.destroy();
            mQuoteWebView.webView = null;
            mQuoteWebView.removeAllViews();
            mQuoteWebView = null;
        }
        mAsyncTaskTracker.cancelAllInterrupt();
        if (mToAdapter != null && mToAdapter instanceof EmailAddressAdapter) {
            ((EmailAddressAdapter) mToAdapter).close();
        }
        if (mCcAdapter != null && mCcAdapter instanceof EmailAddressAdapter) {
            ((EmailAddressAdapter) mCcAdapter).close();
        }
        if (mBccAdapter != null && mBccAdapter instanceof EmailAddressAdapter) {
            ((EmailAddressAdapter) mBccAdapter).close();
        }
        mToLayout.setOnChildCountChangedListener(null);
        mCcLayout.setOnChildCountChangedListener(null);
        mBccLayout.setOnChildCountChangedListener(null);
        getContentResolver().unregisterContentObserver(mContentObserver);
        mContentObserver = null;
        if (mIeService != null) {
            unbindService(mIeService);
        }
        mConnectivityManager.unregister();
        super.onDestroy();
    }

    /**
     * Leaving a recipient field commits its typed text into chips; entering a field highlights its
     * hint and scrolls its row into view. Entering the body with the cursor at 0 moves it before
     * the signature.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case 2131755202:
                if (!hasFocus) {
                    commitTypedAddresses(mToChipsView, mToAddresses, mToLayout);
                    break;
                }
                mToChipsView.setHintTextColor(getResources().getColor(2131492984));
                mCcChipsView.setHintTextColor(getResources().getColor(2131492919));
                mBccChipsView.setHintTextColor(getResources().getColor(2131492919));
                mSubjectView.setHintTextColor(getResources().getColor(2131492919));
                mToChipsView.setError(null);
                mScrollView.smoothScrollTo(mToAnchorView.getLeft(), mToAnchorView.getTop());
                break;
            case 2131755209:
                if (hasFocus) {
                    mToChipsView.setError(null);
                    mToChipsView.setHintTextColor(getResources().getColor(2131492919));
                    mCcChipsView.setHintTextColor(getResources().getColor(2131492984));
                    mBccChipsView.setHintTextColor(getResources().getColor(2131492919));
                    mSubjectView.setHintTextColor(getResources().getColor(2131492919));
                    showCcBccViews();
                    mScrollView.smoothScrollTo(mCcAnchorView.getLeft(), mCcAnchorView.getTop());
                    break;
                }
                commitTypedAddresses(mCcChipsView, mCcAddresses, mCcLayout);
                break;
            case 2131755215:
                if (hasFocus) {
                    mToChipsView.setHintTextColor(getResources().getColor(2131492919));
                    mCcChipsView.setHintTextColor(getResources().getColor(2131492919));
                    mBccChipsView.setHintTextColor(getResources().getColor(2131492984));
                    mSubjectView.setHintTextColor(getResources().getColor(2131492919));
                    mToChipsView.setError(null);
                    mScrollView.smoothScrollTo(mBccAnchorView.getLeft(), mBccAnchorView.getTop());
                    break;
                }
                commitTypedAddresses(mBccChipsView, mBccAddresses, mBccLayout);
                break;
            case 2131755221:
                if (hasFocus) {
                    mToChipsView.setHintTextColor(getResources().getColor(2131492919));
                    mCcChipsView.setHintTextColor(getResources().getColor(2131492919));
                    mBccChipsView.setHintTextColor(getResources().getColor(2131492919));
                    mSubjectView.setHintTextColor(getResources().getColor(2131492984));
                    mScrollView.smoothScrollTo(mSubjectAnchorView.getLeft(), mSubjectAnchorView.getTop());
                }
                break;
            case 2131755222:
                if (hasFocus) {
                    mToChipsView.setHintTextColor(getResources().getColor(2131492919));
                    mCcChipsView.setHintTextColor(getResources().getColor(2131492919));
                    mBccChipsView.setHintTextColor(getResources().getColor(2131492919));
                    mSubjectView.setHintTextColor(getResources().getColor(2131492919));
                }
                if (hasFocus && mBodyView.getSelectionStart() == 0 && mBodyView.getSelectionEnd() == 0) {
                    setMessageContentSelection(getSignature(mAccount));
                }
                break;
            default:
                break;
        }
    }

    /**
     * The automatic save is skipped while IE detection runs or the storage permission dialog is
     * up.
     */
    @Override
    public void onPause() {
        super.onPause();
        Utility.setActivityResumed(false);
        dismissProgressDialog();
        synchronized (mIeDetectionState) {
            if (mIeDetectionState == MessageCompose$IEDetectionState.NOT_RUNNING && !mShowingPermissionDialog) {
                saveIfNeeded();
            }
        }
    }

    /**
     * Returns to the welcome screen when the app must restart. Otherwise account-dependent state
     * is checked again and each attachment row is validated in order with a running total,
     * removing those no longer allowed.
     */
    @Override
    public void onResume() {
        super.onResume();
        Utility.setActivityResumed(true);
        if (Email.shouldRestartApp()) {
            Welcome.launch(this);
            finish();
        } else {
            if (mAccount != null) {
                new MessageCompose$QuickResponseChecker(this, mAsyncTaskTracker).executeParallel(new Void[]{(Void) null});
                updateAutoCcBcc();
                updateCcBccVisibility();
            }
            // Drop the attachments that are no longer allowed
            int childCount = mAttachmentContainer.getChildCount();
            int totalSize = 0;
            for (int i = 0; i < childCount; i++) {
                View childAt = mAttachmentContainer.getChildAt(i);
                EmailContent$Attachment attachment = (EmailContent$Attachment) childAt.getTag();
                if (!isAttachmentAllowed(attachment, totalSize)) {
                    removeAttachmentView(attachment, childAt);
                    // Removing row 2 of 5 drops the count to 4 and steps i back so the row that
                    // moved into slot 2 is checked next.
                    int removed = childCount - mAttachmentContainer.getChildCount();
                    i -= removed;
                    childCount -= removed;
                } else {
                    totalSize = (int) (totalSize + attachment.mSize);
                }
            }
        }
    }

    /**
     * A new intent's action goes through updateAction, so a changed action reprocesses the source
     * message.
     */
    @Override
    public void setIntent(Intent intent) {
        super.setIntent(intent);
        updateAction(intent.getAction());
    }

    /**
     * Places the cursor before the signature and the blank lines preceding it.
     */
    @VisibleForTesting
    void setMessageContentSelection(String signature) {
        // When the body ends with the signature, the cursor goes before it and before the newlines
        // above it; otherwise to the end. Example: "Hi\n\nS" with signature "S" places the cursor
        // at 2.
        int selection = mBodyView.length();
        if (!TextUtils.isEmpty(signature)) {
            int signatureLength = signature.length();
            int signatureStart = selection - signatureLength;
            if (signatureStart >= 0) {
                CharSequence text = mBodyView.getText();
                int i;
                for (i = 0; i < signatureLength && text.charAt(signatureStart + i) == signature.charAt(i); i++) {}
                if (i == signatureLength) {
                    for (selection = signatureStart; selection > 0 && text.charAt(selection - 1) == '\n'; selection--) {}
                }
            }
        }
        mBodyView.setSelection(selection, selection);
    }
}
