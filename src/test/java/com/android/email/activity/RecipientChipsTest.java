/*
 * Tests of the compose screen's recipient field: drop-down suggestions from contacts, the
 * recent-address directory and other apps' contact directories, turning typed text into chips, and
 * the action dialog a chip opens. MessageComposeTest supplies the shared fixture: context, test
 * mail server, account creation, tearDown and settle, which lets pending work finish. setUp must
 * run that fixture first, then install the device contacts, then create the account whose id
 * startCompose passes on. The helpers append text and read the adapter, press Enter, read the chip
 * layouts, and drive the chip dialog by action name. recent queries the recent-address directory
 * through the contacts provider's directory routing, the way the suggestions do.
 */
package com.android.email.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.widget.EditText;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.email.DeviceContacts;
import com.android.email.Preferences;
import com.android.email.activity.setup.AccountSettings;
import com.android.email.activity.setup.GeneralPreferences;
import com.android.email.chips.AsusChipsTextView;
import com.android.email.chips.AsusRecipientAdapter;
import com.android.email.chips.AsusRecipientEntry;
import com.android.email.chips.ChipsActionDialog$RecipientActionItem;
import com.android.email.provider.RecentSentProvider;
import com.android.email.provider.RecentSentProvider$UpdateOperation;
import com.android.email.mail.MessageSync;
import com.android.emailcommon.provider.EmailContent$Message;
import com.android.emailcommon.provider.Mailbox;
import com.android.emailcommon.utility.VIPManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The recipients of the compose screen: suggestions from the contacts and the recent-address
 * directory, chips, and what a chip offers. The contacts are the device's (the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class RecipientChipsTest {
    /**
     * Reused compose fixture; its context and mail server are also read directly by the tests.
     */
    public final MessageComposeTest mCompose = new MessageComposeTest();
    /**
     * The account created in setUp, handed to each compose screen.
     */
    long mAccountId;

    @Before
    public void setUp() throws Exception {
        // The compose fixture must be set up before the contacts install and the account creation,
        // which both use it.
        mCompose.setUp();
        DeviceContacts.install();
        mAccountId = mCompose.createAccount();
    }

    @After
    public void tearDown() {
        // Only the compose fixture needs tearing down.
        mCompose.tearDown();
    }

    public MessageCompose startCompose() throws Exception {
        // The account_id extra picks the account the screen writes from.
        Intent intent = new Intent(mCompose.mContext, MessageCompose.class).putExtra("account_id", mAccountId);
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent).setup().get();
        // Lets the screen's loaders settle before a test touches its views.
        MessageComposeTest.settle();
        return compose;
    }

    /**
     * Takes the in-process provider behind the authority, so tests can call its recording methods
     * directly.
     */
    static RecentSentProvider recentSent(MessageCompose compose) {
        return (RecentSentProvider) compose.getContentResolver()
                .acquireContentProviderClient("com.teltario.email.directory.provider").getLocalContentProvider();
    }

    /** The rows the field's drop-down shows for the typed text: headers as "# title", persons as addresses. */
    static List<String> suggest(MessageCompose compose, String typed) throws Exception {
        // typed: each key goes in at the cursor, which moves on
        compose.mToChipsView.getText().append(typed);
        // Gives the field's filtering time to fill the adapter.
        MessageComposeTest.settle();
        AsusRecipientAdapter adapter = (AsusRecipientAdapter) compose.mToChipsView.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            AsusRecipientEntry entry = (AsusRecipientEntry) adapter.getItem(i);
            // Entries of type 1 are headers and are written as "# " plus their display name; all
            // others are listed by address.
            rows.add(entry.getEntryType() == 1 ? "# " + entry.getDisplayName() : entry.getEmail());
        }
        return rows;
    }

    /**
     * Lists the address of each chip in layout order; every child must be a chips text view, or
     * the cast fails.
     */
    public static List<String> chips(android.view.ViewGroup layout) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            texts.add(((AsusChipsTextView) layout.getChildAt(i)).getChipsEntry().getAddress().getAddress());
        }
        return texts;
    }

    @Test
    public void typedTextSuggestsContactsAndRecentAddressesAndPickingMakesAChip() throws Exception {
        // The contact is added before the screen starts; the recent address is recorded after it.
        DeviceContacts.addContact("Anna Smith", "anna@example.test");
        MessageCompose compose = startCompose();
        recentSent(compose).recordAddress("ann.lee@other.test", System.currentTimeMillis(),
                RecentSentProvider$UpdateOperation.OUT);

        List<String> rows = suggest(compose, "ann");
        // Expected order: the recent-and-local group with its header first, then the contacts
        // group.
        assertEquals("[# Recent and local contacts, ann.lee@other.test, # Contacts, anna@example.test]", rows.toString());
        // An address outside the account's domain is shown in red
        AsusRecipientAdapter adapter = (AsusRecipientAdapter) compose.mToChipsView.getAdapter();
        FrameLayout parent = new FrameLayout(compose);
        // Row 1 holds the recent address from another domain and must be red; row 3, the contact,
        // must not be.
        assertEquals(Color.RED, ((TextView) adapter.getView(1, null, parent).findViewById(android.R.id.title)).getCurrentTextColor());
        assertTrue(Color.RED != ((TextView) adapter.getView(3, null, parent).findViewById(android.R.id.title)).getCurrentTextColor());

        // Picking row 3 turns the contact into a chip and empties the typed text.
        compose.mToChipsView.onItemClick(null, null, 3, 3);
        assertEquals("[anna@example.test]", chips(compose.mToLayout).toString());
        assertEquals("", compose.mToChipsView.getText().toString());
    }

    /** Another app's contact directories, one for each account, each answering with an address of its own. */
    public static class Directories extends ContentProvider {
        /**
         * Three directories as account name and type pairs; only the last has the email app's
         * account type.
         */
        static final String[][] ACCOUNTS = { { "boss@work.test", "com.other" },
                { "you@home.test", "com.other" }, { "me@example.test", "com.teltario.email" } };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has the caller's projection, and MatrixCursor's named adds skip columns
            // the caller did not ask for.
            MatrixCursor c = new MatrixCursor(projection);
            // The directory list answers with one row per account; any other query returns a
            // single match built from the account_name parameter, so each directory's answer can
            // be told apart.
            if (uri.getPath().equals("/directories")) {
                for (String[] account : ACCOUNTS) {
                    c.newRow().add("accountName", account[0]).add("accountType", account[1])
                            .add("displayName", account[0]);
                }
            } else {
                c.newRow().add(Email.ADDRESS, "ann." + uri.getQueryParameter("account_name")).add(Email._ID, 1);
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            // There is nothing to prepare; the answers come from the constant table.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void theComposeAccountsDirectoryIsSearchedRightAfterTheFirstOne() throws Exception {
        // An app on the device lists three directories, the compose account's last.
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.directories";
        info.packageName = "com.example.directories";
        info.metaData = new Bundle();
        // This metadata flag marks the provider as a contact directory source, so the contacts
        // side can list it.
        info.metaData.putBoolean("android.content.ContactDirectory", true);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = info.packageName;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = info.packageName;
        info.applicationInfo = pkg.applicationInfo;
        pkg.providers = new ProviderInfo[] { info };
        // The package must be known to the package manager for its provider to be found.
        shadowOf(mCompose.mContext.getPackageManager()).installPackage(pkg);
        // Attaches the provider under the authority given in the info.
        Robolectric.buildContentProvider(Directories.class).create(info);
        MessageCompose compose = startCompose();

        // The directory of the account written from answers right after the first one.
        assertEquals("[# Directory, ann.boss@work.test, # Directory, ann.me@example.test, # Directory, ann.you@home.test]",
                suggest(compose, "ann").toString());
    }

    @Test
    public void enterTurnsTypedAddressesIntoChipsAndRefusesAnInvalidOne() throws Exception {
        MessageCompose compose = startCompose();
        // One Enter splits comma-separated addresses into one chip each.
        enter(compose, "carl@example.test, dora@example.test");
        assertEquals("[carl@example.test, dora@example.test]", chips(compose.mToLayout).toString());

        enter(compose, "carl@");
        // An incomplete address raises a toast and adds no chip, so the count stays 2.
        assertEquals(compose.getString(2131165787), ShadowToast.getTextOfLatestToast());
        assertEquals(2, compose.mToLayout.getChildCount());
    }

    public static void enter(MessageCompose compose, String typed) throws Exception {
        compose.mToChipsView.getText().append(typed);
        // Calls onKeyDown directly to simulate a hardware Enter press.
        compose.mToChipsView.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        MessageComposeTest.settle();
    }

    @Test
    public void aSentAddressIsSuggestedFromTheRecentDirectory() throws Exception {
        MessageCompose compose = startCompose();
        enter(compose, "zed@other.test");
        ((EditText) compose.findViewById(2131755221)).setText("Hi");
        // Sends through the menu path, which records the address as sent.
        compose.onOptionsItemSelected(new RoboMenuItem(MessageComposeTest.SEND));
        // Settles up to 30 times, stopping once the test server has a message.
        for (int i = 0; i < 30 && mCompose.mServer.getReceivedMessages().length == 0; i++) {
            MessageComposeTest.settle();
        }
        assertEquals(1, mCompose.mServer.getReceivedMessages().length);
        MessageComposeTest.settle();

        // A fresh compose screen must suggest the sent address under the recent group.
        assertEquals("[# Recent and local contacts, zed@other.test]", suggest(startCompose(), "ze").toString());
    }

    /** The recent directory's rows for the prefix, asked as the suggestions ask: through the contacts. */
    static List<String> recent(Context context, String prefix) {
        ContentResolver resolver = context.getContentResolver();
        // Finds the recent directory's id through the contacts directory list by its account name;
        // moveToFirst assumes that row exists.
        Cursor dir = resolver.query(Uri.parse("content://com.android.contacts/directories"), new String[] {"_id"},
                "accountName=?", new String[] {"RSProvider"}, null);
        dir.moveToFirst();
        // The filter URI carries the prefix, a limit of 10 and the directory id, so the contacts
        // provider routes the query there.
        Uri uri = Email.CONTENT_FILTER_URI.buildUpon().appendPath(prefix).appendQueryParameter("limit", "10")
                .appendQueryParameter("directory", dir.getString(0)).build();
        dir.close();
        List<String> rows = new ArrayList<String>();
        Cursor c = resolver.query(uri, new String[] {Email.ADDRESS}, null, null, null);
        // A null cursor gives an empty list instead of failing.
        while (c != null && c.moveToNext()) {
            rows.add(c.getString(0));
        }
        return rows;
    }

    @Test
    public void theRecentDirectoryAnswersNewestFirstForgetsAfter30DaysAndOnlyWhileRecordingIsOn() throws Exception {
        RecentSentProvider provider = (RecentSentProvider) mCompose.mContext.getContentResolver()
                .acquireContentProviderClient("com.teltario.email.directory.provider").getLocalContentProvider();
        long now = System.currentTimeMillis();
        // 31 days is 31 × 24 × 3600 × 1000 = 2,678,400,000 ms, more than an int holds, hence the
        // long literal; this entry is past the 30-day limit and must not be returned.
        provider.recordAddress("al@old.test", now - 31L * 24 * 3600 * 1000, RecentSentProvider$UpdateOperation.OUT);
        // An incoming address from one second ago; the static call below records an outgoing one
        // at about the current time.
        provider.recordAddress("amy@other.test", now - 1000, RecentSentProvider$UpdateOperation.IN);
        RecentSentProvider.recordAddresses(mCompose.mContext, RecentSentProvider$UpdateOperation.OUT, "abe@other.test");
        // Newest first: the address just recorded, then the one from a second ago; the expired one
        // is absent.
        assertEquals("[abe@other.test, amy@other.test]", recent(mCompose.mContext, "a").toString());

        // Only the contacts provider is answered, not the app itself
        assertEquals(null, mCompose.mContext.getContentResolver().query(Uri.parse(
                "content://com.teltario.email.directory.provider/data/emails/filter/a?account_name=RSProvider&limit=9"),
                new String[] {Email.ADDRESS}, null, null, null));
        // With recording off it neither answers nor records
        Preferences.getInstance(mCompose.mContext).setRecentSentEnabled(false);
        // With recording off, this address is not stored, as the later check shows.
        RecentSentProvider.recordAddresses(mCompose.mContext, RecentSentProvider$UpdateOperation.OUT, "ada@other.test");
        assertEquals("[]", recent(mCompose.mContext, "a").toString());
        Preferences.getInstance(mCompose.mContext).setRecentSentEnabled(true);
        // Turning recording back on here shows the older rows again, and the address offered while
        // off is still missing.
        assertEquals("[abe@other.test, amy@other.test]", recent(mCompose.mContext, "a").toString());
    }

    @Test
    public void turningRecordingBackOnInTheGeneralSettingsClearsTheRecentAddresses() throws Exception {
        RecentSentProvider.recordAddresses(mCompose.mContext, RecentSentProvider$UpdateOperation.OUT, "zed@other.test");
        // Opens account settings directly on the general preferences fragment.
        Intent intent = AccountSettings.createAccountSettingsIntent(mCompose.mContext, mAccountId, null)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, GeneralPreferences.class.getName());
        AccountSettings settings = Robolectric.buildActivity(AccountSettings.class, intent).setup().get();
        MessageComposeTest.settle();
        PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
        CheckBoxPreference record = (CheckBoxPreference) general.findPreference("record_sent_address");
        for (boolean on : new boolean[] {false, true}) {
            // a tap: the listener hears the new state, then the box takes it
            record.getOnPreferenceChangeListener().onPreferenceChange(record, on);
            record.setChecked(on);
        }
        // Polls up to 20 settles for the clearing to finish.
        for (int i = 0; i < 20 && !recent(mCompose.mContext, "z").isEmpty(); i++) {
            MessageComposeTest.settle();
        }
        assertEquals("[]", recent(mCompose.mContext, "z").toString());
    }

    /** Taps the chip and returns the names of the actions its dialog lists. */
    static List<String> tapChip(MessageCompose compose, View chip) throws Exception {
        chip.performClick();
        MessageComposeTest.settle();
        return actions();
    }

    /** The names of the actions the open chip dialog lists. */
    static List<String> actions() {
        // The latest dialog must be an AlertDialog with a list, as the chip dialog is.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each list item is an action item; its name is what the tests compare.
            names.add(((ChipsActionDialog$RecipientActionItem) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /** Picks the named action in the open chip dialog. */
    static void pick(String name) throws Exception {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the position of the named action; a name not in the list gives index -1.
        list.performItemClick(null, actions().indexOf(name), 0);
        MessageComposeTest.settle();
    }

    @Test
    public void aChipOfNoContactOffersItsActionsAndMovesCopiesAndJoinsTheVipGroup() throws Exception {
        // The manufacturer property and the VIP group are both set before the screen starts; with
        // them, a chip lists Add to VIP.
        ShadowSystemProperties.override("ro.product.manufacturer", "asus");
        long vip = DeviceContacts.addGroup("VIP", "ASUS", "asus.local.asus");
        MessageCompose compose = startCompose();
        enter(compose, "carl@example.test, dora@example.test");

        // A chip with no matching contact offers creating one, adding to a contact, adding to a
        // group and VIP.
        assertEquals("[Remove, Move to Cc, Move to Bcc, Copy, Create contact, Add to contact, Add to group, Add to VIP]",
                tapChip(compose, compose.mToLayout.getChildAt(0)).toString());
        pick("Move to Cc");
        assertEquals("[dora@example.test]", chips(compose.mToLayout).toString());
        assertEquals("[carl@example.test]", chips(compose.mCcLayout).toString());

        // In Cc, the move targets become To and Bcc.
        assertEquals("[Remove, Move to To, Move to Bcc, Copy, Create contact, Add to contact, Add to group, Add to VIP]",
                tapChip(compose, compose.mCcLayout.getChildAt(0)).toString());
        pick("Copy");
        ClipboardManager clipboard = (ClipboardManager) compose.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("carl@example.test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // After the move, To holds only the second address, which Remove then takes out.
        tapChip(compose, compose.mToLayout.getChildAt(0));
        pick("Remove");
        assertEquals(0, compose.mToLayout.getChildCount());

        tapChip(compose, compose.mCcLayout.getChildAt(0));
        pick("Create contact");
        Intent create = shadowOf(compose).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, create.getAction());
        assertEquals("carl@example.test", create.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        tapChip(compose, compose.mCcLayout.getChildAt(0));
        pick("Add to VIP");
        // Joining the group is asynchronous, so this polls up to 20 settles until the group has a
        // member.
        for (int i = 0; i < 20 && DeviceContacts.members(vip).isEmpty(); i++) {
            MessageComposeTest.settle();
        }
        assertEquals("[carl@example.test]", DeviceContacts.members(vip).toString());
        // The new VIP must also show in the VIP manager's address map.
        assertTrue(VIPManager.getInstance().getVipAddresses(compose).containsKey("carl@example.test"));
    }

    @Test
    public void aContactsChipOffersViewContactAndAddToVip() throws Exception {
        ShadowSystemProperties.override("ro.product.manufacturer", "asus");
        long vip = DeviceContacts.addGroup("VIP", "ASUS", "asus.local.asus");
        long anna = DeviceContacts.addContact("Anna Smith", "anna@example.test");
        MessageCompose compose = startCompose();
        enter(compose, "anna@example.test");

        // A known contact's chip offers View contact instead of the create and add actions.
        assertEquals("[Remove, Move to Cc, Move to Bcc, Copy, View contact, Add to VIP]",
                tapChip(compose, compose.mToLayout.getChildAt(0)).toString());
        pick("View contact");
        Intent view = shadowOf(compose).getNextStartedActivity();
        assertEquals(ContactsContract.QuickContact.ACTION_QUICK_CONTACT, view.getAction());
        // The quick-contact intent carries the contact's URI built from its id.
        assertEquals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, anna), view.getData());

        tapChip(compose, compose.mToLayout.getChildAt(0));
        pick("Add to VIP");
        for (int i = 0; i < 20 && DeviceContacts.members(vip).isEmpty(); i++) {
            MessageComposeTest.settle();
        }
        assertEquals("[anna@example.test]", DeviceContacts.members(vip).toString());
        // a VIP is offered no more
        assertEquals("[Remove, Move to Cc, Move to Bcc, Copy, View contact]",
                tapChip(compose, compose.mToLayout.getChildAt(0)).toString());
    }

    @Test
    public void addToGroupListsTheGroupsAndPutsTheNewContactInThePickedOne() throws Exception {
        // Four groups in three accounts; per the expected rows, the emergency group and the other
        // account type's group are not offered.
        DeviceContacts.addGroup("Emergency contacts", "ASUS", "asus.local.asus");
        long friends = DeviceContacts.addGroup("Friends", "ASUS", "asus.local.asus");
        DeviceContacts.addGroup("Team", "me@example.test", "asus.local.asus");
        DeviceContacts.addGroup("Elsewhere", "you@other.test", "com.other");
        MessageCompose compose = startCompose();
        enter(compose, "carl@example.test");

        tapChip(compose, compose.mToLayout.getChildAt(0));
        pick("Add to contact");
        Intent add = shadowOf(compose).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT_OR_EDIT, add.getAction());
        assertEquals("carl@example.test", add.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        tapChip(compose, compose.mToLayout.getChildAt(0));
        pick("Add to group");
        ListView groups = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < groups.getAdapter().getCount(); i++) {
            View row = groups.getAdapter().getView(i, null, groups);
            TextView text = (TextView) row.findViewById(android.R.id.title);
            // Group rows have a title view; header rows are read from another view and written as
            // "# " plus their text.
            rows.add(text != null ? text.getText().toString()
                    : "# " + ((TextView) row.findViewById(2131755143)).getText());
        }
        assertEquals("[# ASUS, Friends, # me@example.test, Team]", rows.toString());
        // A tap on an account's header picks no group: the list stays, and no contact is made for it.
        groups.performItemClick(null, 0, 0);
        MessageComposeTest.settle();
        // The header tap must leave members(-1) empty.
        assertEquals("[]", DeviceContacts.members(-1).toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Position 1 is the Friends group, right under its account header.
        groups.performItemClick(null, 1, 1);
        // Polls until the picked group gains the new contact.
        for (int i = 0; i < 20 && DeviceContacts.members(friends).isEmpty(); i++) {
            MessageComposeTest.settle();
        }
        assertEquals("[carl@example.test]", DeviceContacts.members(friends).toString());
    }

    void receive(String from, String subject) {
        EmailContent$Message msg = new EmailContent$Message();
        msg.mAccountKey = mAccountId;
        // Puts the message in the account's inbox, creating that mailbox if needed.
        msg.mMailboxKey = MessageSync.findOrCreateMailbox(mCompose.mContext, mAccountId, Mailbox.TYPE_INBOX);
        msg.mFrom = from;
        msg.mSubject = subject;
        msg.mThreadTopic = subject;
        msg.mTimeStamp = System.currentTimeMillis();
        // A loaded flag of 1 is set so the message counts as loaded.
        msg.mFlagLoaded = 1;
        msg.save(mCompose.mContext);
    }

    @Test
    public void theVipMailboxListsTheInboxMailOfTheVipGroupsMembers() throws Exception {
        // Two inbox messages, but only the first sender becomes a member of the VIP group.
        receive("You <you@example.test>", "Lunch");
        receive("Boss <boss@example.test>", "Report");
        DeviceContacts.addMember(DeviceContacts.addContact("You", "you@example.test"),
                DeviceContacts.addGroup("VIP", "ASUS", "asus.local.asus"));

        Activity a = Robolectric.buildActivity(EmailActivity.class,
                EmailActivity.createOpenMailboxIntent(mCompose.mContext, mAccountId, -11L, null)).setup().get();
        // The mailbox must list only the VIP sender's subject.
        MailScreensTest.waitFor("the VIPs' mail", () -> MailScreensTest.subjects(a).equals(Arrays.asList("Lunch")));
    }
}
