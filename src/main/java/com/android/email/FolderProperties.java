/*
 * Supplies display names, icons and message counts for mailboxes, treating ids -2 through -11 as
 * virtual combined mailboxes with fixed names, icons and count queries. Real mailboxes fall back
 * to per-type entries from two resource arrays indexed by mailbox type. Name lookup tries the
 * virtual-id name, then the type name, then a caller-supplied default. One shared instance is
 * built eagerly with its arrays and eight icons, and it is rebuilt whenever the default locale's
 * display language changes. The static count methods need no instance and only accept ids below
 * -1; any id without a branch raises IllegalStateException.
 */
package com.android.email;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.google.common.base.Preconditions;

import java.util.Locale;

public class FolderProperties {
    /**
     * Indexed by mailbox type. Empty entries are turned into null, so a type with a blank name
     * yields no name and the caller's default is used instead.
     */
    private final String[] specialMailboxNames;
    /**
     * Resource ids indexed by mailbox type. getIcon reads both drawables and resource ids from it
     * for the life of the instance.
     */
    private final TypedArray mailboxIcons;

    private Drawable starredIcon;

    private Drawable inboxIcon;

    private Drawable draftsIcon;

    private Drawable outboxIcon;

    private Drawable sentIcon;

    private Drawable unreadIcon;

    private Drawable flaggedIcon;

    private Drawable allMessagesIcon;

    /**
     * Application context taken from whatever context first builds the instance; getSpecialName
     * and getIcon resolve resources through it.
     */
    private final Context mContext;

    private FolderProperties(Context context) {
        mContext = context.getApplicationContext();
        specialMailboxNames = context.getResources().getStringArray(R.array.mailbox_display_names);
        for (int i = 0; i < specialMailboxNames.length; i++) {
            if ("".equals(specialMailboxNames[i])) {
                specialMailboxNames[i] = null;
            }
        }
        mailboxIcons = context.getResources().obtainTypedArray(R.array.mailbox_res_ids);
        loadIcons(context);
    }

    /**
     * The virtual-id name wins. Otherwise the type indexes specialMailboxNames when it is below
     * the array length. For example, id 5 with type 3 returns entry 3, or null if that entry was
     * blank or the array is shorter.
     */
    private String getNameOrDefault(int type, long id) {
        String name = getSpecialName(id);
        if (name == null) {
            if (type < specialMailboxNames.length) {
                name = specialMailboxNames[type];
            }
        }
        return name;
    }

    /**
     * Ids -4 and -11 both return the starred count, and -10 adds type 0 and type 5 totals: 12
     * messages in type-0 mailboxes plus 3 in type-5 gives 15. An id of -1 or above fails the
     * checkState, and an unlisted id below -1 such as -12 reaches the throw.
     */
    public static int getTotalCount(Context context, long mailboxId) {
        int count;
        // Only virtual mailbox ids (below -1) are handled here.
        Preconditions.checkState(mailboxId < -1L);
        if (mailboxId == -2L) {
            count = Mailbox.getMessageCountByMailboxType(context, 0);
        } else if (mailboxId == -3L) {
            count = Mailbox.getUnreadCountByMailboxType(context, 0);
        } else if (mailboxId == -4L) {
            count = EmailContent$Message.getStarredMessageCount(context);
        } else if (mailboxId == -5L) {
            count = Mailbox.getMessageCountByMailboxType(context, 3);
        } else if (mailboxId == -6L) {
            count = Mailbox.getMessageCountByMailboxType(context, 4);
        } else if (mailboxId == -7L) {
            count = EmailContent$Message.getDraftMessageCount(context);
        } else if (mailboxId == -8L) {
            count = EmailContent$Message.getOutboxMessageCount(context);
        } else if (mailboxId == -9L) {
            count = EmailContent$Message.getSentMessageCount(context);
        } else if (mailboxId == -10L) {
            count = Mailbox.getMessageCountByMailboxType(context, 0)
                    + Mailbox.getMessageCountByMailboxType(context, 5);
        } else if (mailboxId == -11L) {
            count = EmailContent$Message.getStarredMessageCount(context);
        } else {
            throw new IllegalStateException("Invalid mailbox ID");
        }
        return count;
    }

    public static int getUnreadCountForAccount(Context context, long accountId, long mailboxId) {
        int count;
        Preconditions.checkState(mailboxId < -1L);
        // This account id is refused outright; checkState throws IllegalStateException for it.
        Preconditions.checkState(accountId != 1152921504606846976L);
        // Only -3, -4 and -7 through -11 are handled per account; -2, -5 and -6 throw here, unlike
        // in getUnreadCount.
        if (mailboxId == -3L) {
            count = EmailContent$Message.getAccountUnreadCount(context, accountId);
        } else if (mailboxId == -4L) {
            count = EmailContent$Message.getAccountStarredUnreadCount(context, accountId);
        } else if (mailboxId == -7L) {
            count = EmailContent$Message.getAccountDraftUnreadCount(context, accountId);
        } else if (mailboxId == -8L) {
            count = EmailContent$Message.getAccountOutboxUnreadCount(context, accountId);
        } else if (mailboxId == -9L) {
            count = EmailContent$Message.getAccountSentUnreadCount(context, accountId);
        } else if (mailboxId == -10L) {
            count = Mailbox.getUnreadCountByAccountAndType(context, accountId, 0)
                    + Mailbox.getUnreadCountByAccountAndType(context, accountId, 5);
        } else if (mailboxId == -11L) {
            count = EmailContent$Message.getAccountStarredUnreadCount(context, accountId);
        } else {
            throw new IllegalStateException("Invalid mailbox ID");
        }
        return count;
    }

    public static int getUnreadCount(Context context, long mailboxId) {
        int count;
        Preconditions.checkState(mailboxId < -1L);
        // -2 and -3 both give the unread count of type-0 mailboxes, and -4 and -11 both give
        // starred unread.
        if (mailboxId == -2L || mailboxId == -3L) {
            count = Mailbox.getUnreadCountByMailboxType(context, 0);
        } else if (mailboxId == -11L) {
            count = EmailContent$Message.getStarredUnreadCount(context);
        } else if (mailboxId == -4L) {
            count = EmailContent$Message.getStarredUnreadCount(context);
        } else if (mailboxId == -7L) {
            count = EmailContent$Message.getDraftUnreadCount(context);
        } else if (mailboxId == -8L) {
            count = EmailContent$Message.getOutboxUnreadCount(context);
        } else if (mailboxId == -9L) {
            count = EmailContent$Message.getSentUnreadCount(context);
        } else if (mailboxId == -10L) {
            count = Mailbox.getUnreadCountByMailboxType(context, 0)
                    + Mailbox.getUnreadCountByMailboxType(context, 5);
        } else if (mailboxId == -5L) {
            count = Mailbox.getUnreadCountByMailboxType(context, 3);
        } else if (mailboxId == -6L) {
            count = Mailbox.getUnreadCountByMailboxType(context, 4);
        } else {
            throw new IllegalStateException("Invalid mailbox ID");
        }
        return count;
    }

    /**
     * Handles -3, -4 and -7 through -11 for one account; -3 returns the account's unread count
     * through getAccountUnreadCount, while -4 and -11 share the starred count.
     */
    public static int getTotalCountForAccount(Context context, long accountId, long mailboxId) {
        int count;
        Preconditions.checkState(mailboxId < -1L);
        Preconditions.checkState(accountId != 1152921504606846976L);
        if (mailboxId == -3L) {
            count = EmailContent$Message.getAccountUnreadCount(context, accountId);
        } else if (mailboxId == -11L) {
            count = EmailContent$Message.getAccountStarredMessageCount(context, accountId);
        } else if (mailboxId == -4L) {
            count = EmailContent$Message.getAccountStarredMessageCount(context, accountId);
        } else if (mailboxId == -7L) {
            count = EmailContent$Message.getAccountDraftMessageCount(context, accountId);
        } else if (mailboxId == -8L) {
            count = EmailContent$Message.getAccountOutboxMessageCount(context, accountId);
        } else if (mailboxId == -9L) {
            count = EmailContent$Message.getAccountSentMessageCount(context, accountId);
        } else if (mailboxId == -10L) {
        	count = Mailbox.getMessageCountByAccountAndType(context, accountId, 0)
                    + Mailbox.getMessageCountByAccountAndType(context, accountId, 5);
        } else {
            throw new IllegalStateException("Invalid mailbox ID");
        }
        return count;
    }

    private static FolderProperties sInstance;
    /**
     * Display language the current sInstance was built under; compared on each getInstance call.
     */
    private static String cachedLanguage;
	/**
	 * Synchronized so concurrent callers share one instance. If the instance was built while the
	 * display language was English and the default locale later becomes French, the names differ,
	 * so a new instance reloads names and icons in the new language.
	 */
	public static synchronized FolderProperties getInstance(Context context) {
        if (cachedLanguage == null) {
            cachedLanguage = Locale.getDefault().getDisplayLanguage();
        }
        if (sInstance == null || !cachedLanguage.equals(Locale.getDefault().getDisplayLanguage())) {
            cachedLanguage = Locale.getDefault().getDisplayLanguage();
            sInstance = new FolderProperties(context);
        }
        return sInstance;
    }

    /**
     * Maps each virtual id from -2 to -11 to a fixed string resource; any other id, including
     * every real mailbox id, returns null.
     */
    public String getSpecialName(long mailboxId) {
        int stringId = 0;
        if (mailboxId == -2L) {
            stringId = 2131165769;
        } else if (mailboxId == -4L) {
            stringId = 2131165528;
        } else if (mailboxId == -5L) {
            stringId = 2131165770;
        } else if (mailboxId == -6L) {
            stringId = 2131165771;
        } else if (mailboxId == -7L) {
            stringId = 2131165504;
        } else if (mailboxId == -8L) {
        	stringId = 2131165505;
        } else if (mailboxId == -9L) {
            stringId = 2131165506;
        } else if (mailboxId == -10L) {
            stringId = 2131165507;
        } else if (mailboxId == -11L) {
            stringId = 2131165508;
        } else if (mailboxId == -3L) {
            stringId = 2131165757;
        }
        // 0 means no branch matched, so the id is not a virtual mailbox.
        if (stringId != 0) {
            return mContext.getString(stringId);
        } else {
            return null;
        }
    }

    /**
     * Returns defaultName only when neither the virtual-id name nor a non-blank type name exists.
     */
    public String getDisplayNameOrDefault(int type, long mailboxId, String defaultName) {
        String name = getNameOrDefault(type, mailboxId);
        if (name != null) {
            return name;
        } else {
            return defaultName;
        }
    }

    /**
     * The mailbox's own stored display name is used only as the last fallback.
     */
    public String getMailboxDisplayName(Mailbox mailbox) {
        return getDisplayNameOrDefault(mailbox.mType, mailbox.mId, mailbox.mDisplayName);
    }

    public Drawable getIcon(int type, long mailboxId) {
        Drawable result = null;
        if (mailboxId == -2L) {
            result = this.inboxIcon;
        } else if (mailboxId == -4L) {
            result = this.starredIcon;
        } else if (mailboxId == -5L) {
            // -5 and -6 read array positions 3 and 4 directly, the same entries that real
            // mailboxes of types 3 and 4 get.
            result = mailboxIcons.getDrawable(3);
        } else if (mailboxId == -6L) {
            result = mailboxIcons.getDrawable(4);
        } else if (mailboxId == -7L) {
            result = this.draftsIcon;
        } else if (mailboxId == -8L) {
            result = this.outboxIcon;
        } else if (mailboxId == -9L) {
            result = this.sentIcon;
        } else if (mailboxId == -10L) {
            result = this.unreadIcon;
        } else if (mailboxId == -11L) {
            result = this.flaggedIcon;
        } else if (mailboxId == -3L) {
            result = this.allMessagesIcon;
        } else {
            // The bounds check returns null for an out-of-range type. The -1 default from
            // getResourceId marks an entry with no resource, which also returns null.
            if (type >= 0 && type < mailboxIcons.length()) {
                int id = mailboxIcons.getResourceId(type, -1);
                if (id != -1) {
                    result = mContext.getResources().getDrawable(id);
                }
            }
        }
        return result;
    }

    /**
     * The cursor must hold the "type", "_id" and "displayName" columns, read as int, long and
     * string.
     */
    public String getDisplayNameFromCursor(Cursor cursor) {
        return getDisplayNameOrDefault(cursor.getInt(cursor.getColumnIndex("type")),
                cursor.getLong(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("displayName")));
    }

    /**
     * Returns realValue only for types 3 and 4: selectByType(4, 10, 20) gives 20, while
     * selectByType(0, 10, 20) gives 10.
     */
    public int selectByType(int mailboxType, int defaultValue, int realValue) {
        int result = defaultValue;
        switch (mailboxType) {
            case 3:
            case 4:
                result = realValue;
                break;
            default:
                result = defaultValue;
                break;
        }
        return result;
    }

    /**
     * Run by the constructor. Calling it again replaces all eight cached drawables with ones from
     * the given context's resources.
     */
    public void loadIcons(Context context) {
        this.starredIcon = context.getResources().getDrawable(R.drawable.ic_menu_star);
        this.inboxIcon = context.getResources().getDrawable(R.drawable.ic_menu_folder);
        this.draftsIcon = context.getResources().getDrawable(R.drawable.ic_menu_draft);
        this.outboxIcon = context.getResources().getDrawable(R.drawable.ic_menu_outbox);
        this.sentIcon = context.getResources().getDrawable(R.drawable.ic_menu_sent);
        this.unreadIcon = context.getResources().getDrawable(R.drawable.ic_menu_unread);
        this.flaggedIcon = context.getResources().getDrawable(R.drawable.ic_menu_flagged);
        this.allMessagesIcon = context.getResources().getDrawable(R.drawable.ic_menu_allfolder);
    }
}
