package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.android.email.provider.EmailProvider;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The drawer's folder list: an account's top-level folders (system ones first, by type), and a
 * folder's subfolders one level down.
 */
@RunWith(RobolectricTestRunner.class)
public class MailboxListFragmentTest {
    static long mailbox(Activity a, long accountId, String name, int type, long parent) {
        Mailbox m = new Mailbox();
        m.mAccountKey = accountId;
        m.mDisplayName = name;
        m.mServerId = name;
        m.mType = type;
        m.mParentKey = parent;
        m.save(a);
        return m.mId;
    }

    @Test
    public void listsTopLevelFoldersAndOpensSubfolders() {
        Robolectric.setupContentProvider(EmailProvider.class, EmailContent.AUTHORITY);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Account account = new Account();
        account.mEmailAddress = "me@example.test";
        account.save(a);
        long work = mailbox(a, account.mId, "Work", Mailbox.TYPE_MAIL, 0);
        mailbox(a, account.mId, "Projects", Mailbox.TYPE_MAIL, work);
        long inbox = mailbox(a, account.mId, "INBOX", Mailbox.TYPE_INBOX, 0);
        mailbox(a, account.mId, "Sent", Mailbox.TYPE_SENT, 0);

        MailboxListFragment f = MailboxListFragment.newInstance(account.mId, work, true, false);
        a.getFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = f.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(inbox, list.getAdapter().getItemId(0));
        assertEquals(work, list.getAdapter().getItemId(2));

        // Tapping the shown folder again opens its subfolders; back goes up.
        list.performItemClick(null, 2, work);
        assertEquals(true, f.isNested());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(true, f.popMailboxList());
        assertEquals(3, list.getAdapter().getCount());
    }
}
