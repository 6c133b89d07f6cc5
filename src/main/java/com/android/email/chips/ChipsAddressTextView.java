/*
 * An address field for editing chips whose validator can be swapped at any time and whose
 * suggestion drop-down is kept at least a minimum width.
 */
package com.android.email.chips;

import android.content.Context;
import android.util.AttributeSet;

class ChipsAddressTextView extends AsusChipsEditTextView
{
    private final ChipsAddressTextView$ForwardValidator forwardValidator = new ChipsAddressTextView$ForwardValidator(this);

    public ChipsAddressTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Installs the forwarder through super, because the override below would route the
        // forwarder into itself.
        super.setValidator(forwardValidator);
    }

    private void updateDropDownWidth()
    {
        int minWidth = getContext().getResources().getDimensionPixelSize(2131296323);
        if(getWidth() < minWidth)
            setDropDownWidth(minWidth);
        else
            setDropDownWidth(-2);
    }

    @Override
    public void setValidator(android.widget.AutoCompleteTextView.Validator validator)
    {
        forwardValidator.setValidator(validator);
    }

    @Override
    public void showDropDown()
    {
        // The width is recomputed on each show, since the view's width may have changed since the
        // last one.
        updateDropDownWidth();
        super.showDropDown();
    }

}
