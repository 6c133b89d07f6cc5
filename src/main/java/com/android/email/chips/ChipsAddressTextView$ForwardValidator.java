/*
 * Stands in as the text view's fixed validator and passes isValid to whichever validator was set
 * later, treating all text as valid while none is set. fixText returns the text unchanged.
 */
package com.android.email.chips;

class ChipsAddressTextView$ForwardValidator
    implements android.widget.AutoCompleteTextView.Validator
{

    private android.widget.AutoCompleteTextView.Validator validator;
    final ChipsAddressTextView view;

    @Override
    public CharSequence fixText(CharSequence text)
    {
        return text;
    }

    @Override
    public boolean isValid(CharSequence text)
    {
        if(validator != null)
            return validator.isValid(text);
        else
            return true;
    }

    public void setValidator(android.widget.AutoCompleteTextView.Validator validator)
    {
        this.validator = validator;
    }

    ChipsAddressTextView$ForwardValidator(ChipsAddressTextView textView)
    {
        view = textView;
        validator = null;
    }
}
