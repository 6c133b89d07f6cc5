/*
 * Lets the user edit the To, Cc and Bcc recipients of a message in three tabs that share one list
 * view. The three Address lists and the sender domain arrive as intent extras. Each tab has its
 * own adapter and checked list, and a tab change (mode) swaps the adapter. Checking rows opens an
 * action mode that moves or deletes them, and dragging reorders them. Back or Up returns the three
 * lists as the result, and the lists, checked items and mode are kept in saved instance state.
 */
package com.android.email.chips;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.email.R;
import com.android.email.TabFactory;
import com.android.email.activity.UiUtilities;
import com.android.email.utils.ColorfulBarUtils;
import com.android.emailcommon.utility.Utility;
import com.teltario.commonui.swipeablelistview.SwipeableListView;
import com.teltario.commonui.swipeablelistview.SwipeableListView$DragListener;

import java.util.ArrayList;

public class EditChipsActivity
        extends Activity
        implements TabHost.OnTabChangeListener {

    private SwipeableListView listView;
    private EditChipsActivity$ChipsListAdapter toAdapter;
    private EditChipsActivity$ChipsListAdapter ccAdapter;
    private EditChipsActivity$ChipsListAdapter bccAdapter;

    /**
     * Lists of Address; readIntentExtras and onRestoreInstanceState replace these instances rather
     * than copying into them.
     */
    ArrayList toEntries = new ArrayList();
    ArrayList ccEntries = new ArrayList();
    ArrayList bccEntries = new ArrayList();
    /**
     * Suffix the adapter compares addresses with to choose the row colour.
     */
    String fromDomain;

    /**
     * Checked entries per tab, created lazily by getCurrentCheckedList; null means not created
     * yet.
     */
    private ArrayList checkedToList = null;
    private ArrayList checkedCcList = null;
    private ArrayList checkedBccList = null;

    protected TabHost tabHost;

    /**
     * Selects what getCurrentRecipients, getCurrentCheckedList and getCurrentAdapter return.
     */
    EditChipsActivity$Mode mode = EditChipsActivity$Mode.TO_MODE;
    /**
     * Non-null exactly while the selection action mode is shown; the callback sets and clears it.
     */
    ActionMode actionMode;
    EditChipsActivity$SelectionModeCallback selectionModeCallback;
    private ActionBar mActionBar;

    private SwipeableListView$DragListener dragListener;

    private void initTabHost(){
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
    }

    /**
     * Each tab gets an inflated indicator with its label; the rows themselves live in the single
     * listView, whose adapter changes per tab.
     */
    private void addTab(String tag, int stringId){
        View indicatorView = getLayoutInflater().inflate(R.layout.chip_dialog_tab_indicator, null);
        TextView indicatorText= (TextView) indicatorView.findViewById(R.id.tab_indicator_text);
        indicatorText.setText(stringId);
        TabHost.TabSpec tabToSpec = tabHost.newTabSpec(tag)
                .setIndicator(indicatorView)
                .setContent(new TabFactory(this));
        tabHost.addTab(tabToSpec);
    }

    /**
     * setup() must run before addTab on a TabHost found by id. The add order fixes the indices
     * used by the tag class and by onTabChanged.
     */
    private void setupTabs(){
        tabHost.setup();
        addTab(EditChipsActivity$ChipsTag.toTabTag, R.string.compose_recipient_to_label);
        addTab(EditChipsActivity$ChipsTag.ccTabTag, R.string.compose_recipient_cc_label);
        addTab(EditChipsActivity$ChipsTag.bccTabTag, R.string.compose_recipient_bcc_label);

        tabHost.setOnTabChangedListener(this);
    }

    /**
     * Selects the starting tab from the chip-area id the caller sent; an unknown id keeps TO_MODE
     * and the first tab.
     */
    private void setModeFromIntent(){
        switch (getIntent().getExtras().getInt("chips_area")) {
            case R.id.to_chip_area:
                mode = EditChipsActivity$Mode.TO_MODE;
                tabHost.setCurrentTab(EditChipsActivity$ChipsTag.toTabIndex);
                break;
            case R.id.cc_chip_area:
                mode = EditChipsActivity$Mode.CC_MODE;
                tabHost.setCurrentTab(EditChipsActivity$ChipsTag.ccTabIndex);
                break;
            case R.id.bcc_chip_area:
                mode = EditChipsActivity$Mode.BCC_MODE;
                tabHost.setCurrentTab(EditChipsActivity$ChipsTag.bccTabIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Must run after the adapters exist and the mode is set, because updateAdapter installs
     * getCurrentAdapter(). It also sets mActionBar, which updateTitle needs.
     */
    private void initViews(){
        listView = (SwipeableListView)findViewById(R.id.add_recepient_list_view);
        updateAdapter();
        mActionBar = getActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
                                | ActionBar.DISPLAY_SHOW_TITLE);
        mActionBar.setIcon(android.R.color.transparent);
    }

    /**
     * A list or domain from the extras replaces the field only when present; otherwise the field
     * keeps its initial empty list or an empty domain.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        final ArrayList to_entry = (ArrayList) extras.getSerializable("recipient_to_entry");
        final ArrayList cc_entry =(ArrayList) extras.getSerializable("recipient_cc_entry");
        final ArrayList bcc_entry = (ArrayList) extras.getSerializable("recipient_bcc_entry");
        final String from_domain = extras.getString("from_domain");

        if(toEntries == null){
            toEntries = new ArrayList();
        }
        if(ccEntries == null){
            ccEntries = new ArrayList();
        }
        if(bccEntries == null){
            bccEntries = new ArrayList();
        }
        if(fromDomain == null){
            fromDomain = new String();
        }

        if(to_entry != null){
            toEntries = to_entry;
        }
        if(cc_entry != null){
            ccEntries = cc_entry;
        }
        if(bcc_entry != null){
            bccEntries = bcc_entry;
        }
        if(from_domain != null){
            fromDomain = from_domain;
        }
        updateTitle();
    }

    /**
     * Returns the live list, so callers that add, remove or reorder change the recipients
     * directly.
     */
    final ArrayList getCurrentRecipients(){
        switch (mode) {
        case TO_MODE:
            return toEntries;
        case CC_MODE:
            return ccEntries;
        case BCC_MODE:
            return bccEntries;
        default:
            return toEntries;
        }
    }

    /**
     * Creates the current mode's checked list on first use, so this never returns null.
     */
    final ArrayList getCurrentCheckedList(){
        switch (mode) {
            case TO_MODE:
                {
                    if(checkedToList==null){
                        checkedToList= new ArrayList();
                    }
                    return checkedToList;
                }
            case CC_MODE:
                {
                    if(checkedCcList==null){
                        checkedCcList= new ArrayList();
                    }
                    return checkedCcList;
                }
            case BCC_MODE:
                {
                    if(checkedBccList==null){
                        checkedBccList= new ArrayList();
                    }
                    return checkedBccList;
                }
            default:
                {
                    if(checkedToList==null){
                        checkedToList= new ArrayList();
                    }
                    return checkedToList;
                }
        }
    }

    /**
     * The lists are emptied rather than dropped. Reinstalling the adapter rebinds every visible
     * checkbox as unchecked.
     */
    private void clearCheckedLists(){
        if(checkedToList != null){
            checkedToList.clear();
        }
        if(checkedCcList != null){
            checkedCcList.clear();
        }
        if(checkedBccList != null){
            checkedBccList.clear();
        }
        updateAdapter();
    }

    final EditChipsActivity$ChipsListAdapter getCurrentAdapter(){
        switch (mode) {
        case TO_MODE:
            return toAdapter;
        case CC_MODE:
            return ccAdapter;
        case BCC_MODE:
            return bccAdapter;
        default:
            return toAdapter;
        }
    }

    /**
     * Appends each checked entry to target and removes it from the current list. For example, with
     * To [a,b], b checked and target ccEntries, To becomes [a] and Cc gains b.
     */
    final void moveCheckedTo(ArrayList target) {
        final ArrayList checkedList= getCurrentCheckedList();
        final ArrayList recipients = getCurrentRecipients();

        for(int i=0;i<checkedList.size();++i){
            target.add(checkedList.get(i));
            recipients.remove(checkedList.get(i));
        }
    }

    /**
     * Setting the adapter again is how a tab switch changes the rows shown; it does nothing before
     * listView is found.
     */
    private void updateAdapter() {
        if(listView!=null){
            listView.setAdapter(getCurrentAdapter());
        }
    }

    /**
     * Counts across all three lists, e.g. 2 To + 1 Cc + 0 Bcc gives the plural string for 3.
     */
    final void updateTitle() {
        int totalRecipients = 0;
        if(toEntries!=null){
            totalRecipients+=toEntries.size();
        }
        if(ccEntries!=null){
            totalRecipients+=ccEntries.size();
        }
        if(bccEntries!=null){
            totalRecipients+=bccEntries.size();
        }
        String idTitle = getResources().getQuantityString(R.plurals.edit_chip_selected, totalRecipients, totalRecipients);
        mActionBar.setTitle(idTitle);
    }

    private boolean isSelectionModeActive() {
        return actionMode != null;
    }

    /**
     * Finishing leads to onDestroyActionMode, which sets actionMode to null and clears the
     * selection.
     */
    private void finishSelectionMode() {
        if (isSelectionModeActive()) {
            actionMode.finish();
        }
    }

    /**
     * Tab changes clear every checked list, so in practice this is the count for the current tab.
     */
    final int getCheckedCount(){
        int result=0;
        if(checkedToList!=null){
            result+= checkedToList.size();
        }

        if(checkedCcList!=null){
            result+= checkedCcList.size();
        }

        if(checkedBccList!=null){
            result+= checkedBccList.size();
        }
        return result;
    }

    /**
     * Runs after each checkbox change. Zero checked ends the mode; otherwise it starts one or
     * invalidates the running one so that onPrepareActionMode refreshes the title and menu.
     */
    public void toggleSelectionMode() {
        if (getCheckedCount() == 0) {
            finishSelectionMode();
        } else {
            if (isSelectionModeActive()) {
                actionMode.invalidate();
            } else {
                selectionModeCallback = new EditChipsActivity$SelectionModeCallback(this);
                startActionMode(selectionModeCallback);
            }
        }
    }

    final void resetSelection() {
        clearCheckedLists();
        if (isSelectionModeActive()) {
            finishSelectionMode();
        }
    }

    /**
     * Returns the three lists with RESULT_OK but not the domain; Back and Up both end here, so
     * leaving by either keeps the edits.
     */
    private void returnResult() {
        final Bundle extras=new Bundle();
        extras.putSerializable("recipient_to_entry", toEntries);
        extras.putSerializable("recipient_cc_entry", ccEntries);
        extras.putSerializable("recipient_bcc_entry", bccEntries);
        Intent result = new Intent();
        result.putExtras(extras);
        setResult(RESULT_OK,result);
        finish();
    }

    @Override
    public void onBackPressed() {
        returnResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate to take effect.
        if (ColorfulBarUtils.isTranslucentStatusSupported(this)) {
            setTheme(R.style.TranslucentStatusBar_Chips);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.chip_dialog_layout);

        ColorfulBarUtils.inflateCommonUiLayout(this, getLayoutInflater(),
                R.layout.edit_chip_dialog_actionbar_layout);
        ColorfulBarUtils.setupStatusBarViewById(this, R.color.status_bar_default_color,
                R.id.chip_dialog_statusbar);

        // Order matters: tabs before setModeFromIntent, which selects a tab; adapters before
        // initViews, which installs one; initViews before readIntentExtras, whose updateTitle uses
        // the action bar.
        initTabHost();
        setupTabs();
        toAdapter = new EditChipsActivity$ChipsListAdapter(this);
        ccAdapter = new EditChipsActivity$ChipsListAdapter(this);
        bccAdapter = new EditChipsActivity$ChipsListAdapter(this);

        setModeFromIntent();

        initViews();

        // On re-creation the lists come instead from onRestoreInstanceState, which runs after
        // onCreate.
        if(savedInstanceState==null){
            readIntentExtras();
        }

        // Dragging acts on whichever list the current mode selects.
        dragListener = new EditChipsActivity$1(this);
        listView.setDragEnabled(true);
        listView.setDragListener(dragListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.edit_chip_dialog, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Rather than deleting, this checks every recipient of the current tab and opens the
            // action mode, so the user can move or delete them all.
            case R.id.button_clear:
              ArrayList recipients = getCurrentRecipients();
              ArrayList list = getCurrentCheckedList();
              list.addAll(recipients);
              toggleSelectionMode();
              updateAdapter();
              return true;
            case android.R.id.home:
              returnResult();
              return true;
            default:
              return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records that this activity has left the foreground; onResume sets the flag back.
        Utility.setActivityResumed(false);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // The mode is read back from its saved ordinal, which assumes the TO, CC, BCC enum order
        // is unchanged.
        mode= EditChipsActivity$Mode.values()[savedInstanceState.getInt("current_mode")];
        switch (mode) {
            case CC_MODE:
                tabHost.setCurrentTab(EditChipsActivity$ChipsTag.ccTabIndex);
                break;
            case BCC_MODE:
                tabHost.setCurrentTab(EditChipsActivity$ChipsTag.bccTabIndex);
                break;
            default:
                tabHost.setCurrentTab(EditChipsActivity$ChipsTag.toTabIndex);
                break;
        }

        // A checked list may come back null if it was never created; getCurrentCheckedList
        // recreates it lazily.
        checkedToList= (ArrayList) savedInstanceState.getSerializable("checked_to_lists");
        checkedCcList= (ArrayList) savedInstanceState.getSerializable("checked_cc_lists");
        checkedBccList= (ArrayList) savedInstanceState.getSerializable("checked_bcc_lists");

        toEntries= (ArrayList) savedInstanceState.getSerializable("to_entry");
        ccEntries= (ArrayList) savedInstanceState.getSerializable("cc_entry");
        bccEntries= (ArrayList) savedInstanceState.getSerializable("bcc_entry");

        fromDomain= savedInstanceState.getString("from_domain");
        if (listView == null) {
            listView = (SwipeableListView) UiUtilities.getView( this, R.id.add_recepient_list_view);
        }
        // Rebinds the rows and recomputes the title, then restores the action mode if any restored
        // items are checked.
        updateAdapter();
        updateTitle();
        toggleSelectionMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utility.setActivityResumed(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each value is written only when non-null, which matches the reads that tolerate null.
        outState.putInt("current_mode",mode.ordinal());

        if(checkedToList!=null){
            outState.putSerializable("checked_to_lists",checkedToList);
        }
        if(checkedCcList!=null){
            outState.putSerializable("checked_cc_lists",checkedCcList);
        }
        if(checkedBccList!=null){
            outState.putSerializable("checked_bcc_lists",checkedBccList);
        }

        if(toEntries!=null){
            outState.putSerializable("to_entry",toEntries);
        }
        if(ccEntries!=null){
            outState.putSerializable("cc_entry",ccEntries);
        }
        if(bccEntries!=null){
            outState.putSerializable("bcc_entry",bccEntries);
        }

        if(fromDomain!=null){
            outState.putString("from_domain",fromDomain);
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        // Maps by tab index rather than tabId, so it depends on the add order in setupTabs.
        switch (tabHost.getCurrentTab()) {
            case 0:
                mode= EditChipsActivity$Mode.TO_MODE;
                break;
            case 1:
                mode= EditChipsActivity$Mode.CC_MODE;
                break;
            case 2:
                mode= EditChipsActivity$Mode.BCC_MODE;
                break;
        }
        finishSelectionMode();
        // Any selection is dropped on a tab switch; clearCheckedLists also calls updateAdapter,
        // which is what shows the new tab's rows.
        clearCheckedLists();
        invalidateOptionsMenu();
   }
}
