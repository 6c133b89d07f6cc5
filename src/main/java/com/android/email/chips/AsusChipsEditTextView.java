/*
 * Editable recipient field that turns autocomplete picks and typed text into recipient chips
 * handed to a callback. A suggestion click goes through selectItem, which cleans up the adapter's
 * entry in normalizeEntry, converts it to a chips entry and passes it plus its address to the
 * callback; pressing Enter instead parses the whole text as addresses and reports each one as a
 * chip or as invalid input. The keyboard is set up for email entry with a Done action. The
 * callback must be set before either path runs, and the adapter must be the recipient adapter type
 * because it is cast unchecked.
 */
package com.android.email.chips;

import android.content.Context;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;

import com.android.emailcommon.mail.Address;

import java.util.List;

public class AsusChipsEditTextView extends MultiAutoCompleteTextView implements
        ActionMode.Callback, AdapterView.OnItemClickListener, AsusRecipientAdapter$EntriesUpdatedObserver {

    private Tokenizer mTokenizer;

    /**
     * Kept so normalizeEntry can turn entries whose address the validator rejects into
     * placeholders; null skips that check.
     */
    private Validator mValidator;

    private AsusChipsEditTextView$AsusChipsEditTextCallBack mCallBack;
    
    private AsusChipsEditTextView$RecipientType mRecipientType = AsusChipsEditTextView$RecipientType.RECIPIENT_TO;

    /**
     * Routes suggestion clicks to this view and starts suggesting after a single typed character.
     */
    public AsusChipsEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnItemClickListener(this);
        setThreshold(1);
    }

    /**
     * Returns null for a null entry or one without an email, which makes selectItem ignore the
     * pick. Outside single-address mode an entry with data id -2 is rebuilt from its name, address
     * and photo; an entry with a special id becomes a bare placeholder when its name is empty,
     * equals the address, or fails the validator. Anything else is returned unchanged.
     */
    private AsusRecipientEntry normalizeEntry(AsusRecipientEntry entry) {
        if (entry == null) {
            return null;
        }

        final String address = entry.getEmail();
        if (TextUtils.isEmpty(address)) {
            return null;
        }

        if (!isSingleAddressMode() && entry.getDataId() == -2L) {
            return AsusRecipientEntry.createFromAddress(entry.getDisplayName(), address, entry.getPhotoUri());
        }

        if (AsusRecipientEntry.isSpecialId(entry.getDataId())
                && (TextUtils.isEmpty(entry.getDisplayName())
                || TextUtils.equals(entry.getDisplayName(), address)
                || (mValidator != null && !mValidator.isValid(address)))) {
            return AsusRecipientEntry.createPlaceholder(address);
        }

        return entry;
    }

    /**
     * Falls back to the raw value when the RFC 822 tokenizer finds no tokens; with several tokens
     * only the first address is kept, so a display name plus bracketed address reduces to the
     * bracketed part.
     */
    private String extractAddress(String value) {
        final Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(value);
        return tokens != null && tokens.length > 0 ? tokens[0].getAddress() : value;
    }

    private AsusChipsEntry toChipsEntry(final AsusRecipientEntry entry) {
        final String address = extractAddress(entry.getEmail());
        final String displayName = entry.getDisplayName();
        final long dataId = entry.getDataId();
        return AsusChipsEntry.createFromNames(
                address, displayName, dataId, entry.getContactUri(), entry.getPhotoUri());
    }

    /**
     * The entry is added before its address is reported, and the address passed is the bare
     * address of the new entry together with its contact URI.
     */
    private void selectItem(int position) {
        final ListAdapter adapter = getAdapter();
        final AsusRecipientEntry item = normalizeEntry((AsusRecipientEntry) adapter.getItem(position));
        if (item == null || TextUtils.isEmpty(item.getEmail())) {
            return;
        }
        final AsusChipsEntry entry = toChipsEntry(item);
        mCallBack.addChipEntry(entry, this);
        mCallBack.addChipAddress(entry.getAddress().getAddress(), entry.getContactUri());
    }

    @Override
    public void append(CharSequence text, int start, int length) {
        super.append(text, start, length);

        if (!TextUtils.isEmpty(text) && TextUtils.getTrimmedLength(text) > 0) {
            final String contents = text.toString();
            final int commitCharIndex = contents.lastIndexOf(',');

            if (commitCharIndex > -1) {
                final String address = contents.substring(commitCharIndex);
                final int quoteIndex = address.indexOf('"');

                if (quoteIndex > commitCharIndex) {
                    address.lastIndexOf(',', quoteIndex);
                }
            }
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
    }

    /**
     * All action-mode callbacks are inert; returning false here aborts any action mode that uses
     * this view as its callback.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Rewrites the editor attributes after the superclass fills them, so the keyboard reads these
     * values. The action test is bitwise against IME_ACTION_DONE (6): NEXT (5) and SEND (4) both
     * give 4 and become DONE, while UNSPECIFIED (0) and NONE (1) give 0 and stay; XOR clears the
     * old action bits because they are known to be set.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection connection = super.onCreateInputConnection(outAttrs);
        int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        if ((imeActions & EditorInfo.IME_ACTION_DONE) != 0) {
            outAttrs.imeOptions ^= imeActions;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
        }
        // Clearing this flag lets the keyboard's Enter key show and perform the action.
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }

        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
        // Overwrites the whole input type, dropping any flags the superclass set, so the field is
        // email text without suggestions.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

        return connection;
    }
    
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        selectItem(position);
    }

    @Override
    public void onEntriesUpdated(List entries) {
    }

    /**
     * True only when an adapter is attached and its query type is 1; the unchecked cast throws if
     * the adapter is another type.
     */
    protected boolean isSingleAddressMode() {
        final ListAdapter adapter = getAdapter();
        return adapter != null && ((AsusRecipientAdapter) adapter).getQueryType() == 1;
    }

    /**
     * Empty text after trimming does nothing. A parse yielding null or no addresses reports
     * invalid input once; otherwise each address is checked on its own, so one valid and one
     * malformed address add one chip and report one invalid input. Chips built here get no contact
     * URI, and the text is left as is.
     */
    private void commitPendingAddresses() {
        final String text = getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            final Address[] addresses = Address.parse(text);
            if (addresses != null && addresses.length != 0) {
                for (Address address : addresses) {
                    if (address == null || !Address.isValidAddress(address.getAddress())) {
                        mCallBack.onInvalidInput();
                    } else {
                        final AsusChipsEntry entry = mCallBack.createChipEntry(address, null);
                        mCallBack.addChipEntry(entry, this);
                    }
                }
                return;
            } else {
                mCallBack.onInvalidInput();
                return;
            }
        }
    }

    /**
     * Enter is always consumed, even when nothing gets committed, so it never reaches the
     * superclass; every other key is delegated.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                commitPendingAddresses();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        
        return handled;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    /**
     * When the field already has text, null is passed so the saved state is not applied and the
     * current text stays.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!TextUtils.isEmpty(getText())) {
            super.onRestoreInstanceState(null);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    /**
     * Registers this view for entry updates, whose handler is empty; the cast requires a recipient
     * adapter.
     */
    @Override
    public <T extends ListAdapter & android.widget.Filterable> void setAdapter(T adapter) {
        super.setAdapter(adapter);
        ((AsusRecipientAdapter) adapter).setEntriesUpdatedObserver(this);
    }

    @Override
    public void setTokenizer(Tokenizer t) {
        mTokenizer = t;
        super.setTokenizer(mTokenizer);
    }

    @Override
    public void setValidator(Validator v) {
        mValidator = v;
        super.setValidator(mValidator);
    }
    
    public void setCallBack(AsusChipsEditTextView$AsusChipsEditTextCallBack callBack) {
        mCallBack = callBack;
    }
    
    public void setRecipientType(AsusChipsEditTextView$RecipientType type) {
        mRecipientType = type;
    }
    
    public AsusChipsEditTextView$RecipientType getRecipientType() {
        return mRecipientType;
    }
}
