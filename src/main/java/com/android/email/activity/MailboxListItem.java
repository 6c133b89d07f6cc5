/*
 * Mailbox row view that switches its background between a selected color, a default color, a
 * highlight drawable and the background it had when inflated. onFinishInflate saves that original
 * background, loads the two colors and finds the title and count views, so setSelectedState and
 * setDefaultBackground need it to have run first.
 */
package com.android.email.activity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MailboxListItem extends RelativeLayout {
    /**
     * Shared by every row and loaded only on the first inflate; setSelectedState and
     * setDefaultBackground unbox these, so at least one row must have been inflated before either
     * is called.
     */
    private static Integer selectedColor;
    private static Integer defaultColor;

    public long selectedMailboxId;
    public MailboxFragmentAdapter adapter;
    private TextView titleView;
    private TextView countView;
    private Drawable highlightDrawable;
    private Drawable originalBackground;

    public boolean selectable;
    public boolean checked;
    public Integer itemType;
    public long mAccountId;

    public MailboxListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MailboxListItem(Context context) {
        super(context);
    }

    public MailboxListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loaded on first use, then the same drawable is reused for every later highlight.
     */
    private Drawable getHighlightDrawable() {
        Drawable drawable = this.highlightDrawable;
        if (drawable == null) {
            this.highlightDrawable = getContext().getResources().getDrawable(2130837773);
        }
        return this.highlightDrawable;
    }

    /**
     * False when the row is not selectable or when the id equals selectedMailboxId; true
     * otherwise.
     */
    public boolean isSelectableMailbox(long mailboxId) {
        boolean ret = true;
        if(!this.selectable) {
            ret = false;
        }
        else if(mailboxId == this.selectedMailboxId) {
            ret = false;
        }
        return ret;
    }

    /**
     * Selecting a selectable mailbox paints selectedColor and keeps it. Selecting an unselectable
     * one disables the title and count, and deselecting re-enables them; both of those cases
     * restore the inflated background.
     */
    public void setSelectedState(boolean selected, long mailboxId){
        boolean isModified = true;
        if(selected) {
            if (this.isSelectableMailbox(mailboxId)) {
                this.setBackgroundColor(MailboxListItem.selectedColor);
            } else {
                this.titleView.setEnabled(false);
                this.countView.setEnabled(false);
                isModified = false;
            }
        } else {
            this.titleView.setEnabled(true);
            this.countView.setEnabled(true);
            isModified = false;
        }

        if(!isModified) {
            this.setBackgroundDrawable(this.originalBackground);
        }
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setDefaultBackground() {
        this.setBackgroundColor(MailboxListItem.defaultColor);
    }

    public void setHighlightBackground() {
        this.setBackgroundDrawable(this.getHighlightDrawable());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Drawable drawBackGround = getBackground();
        originalBackground = drawBackGround;
        if(selectedColor == null) {
            Resources res = this.getResources();
            selectedColor = res.getColor(2131492912);
            defaultColor = res.getColor(2131492913);
        }
        this.titleView = (TextView) this.findViewById(2131755307);
        this.countView = (TextView) this.findViewById(2131755304);
    }

    /**
     * Skips the call when the same drawable object is already the background, so repeated restores
     * or highlights do nothing.
     */
    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        Drawable drawBg = this.getBackground();
        if (drawable != drawBg)
            super.setBackgroundDrawable(drawable);
    }
}
