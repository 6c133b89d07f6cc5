package com.android.email.activity;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

/**
 * The drop-down under the compose screen's action bar title (the accounts to send from, or
 * reply / reply all / forward); a pick goes to the compose screen.
 */
public class ActionbarDropDownPopup extends ListPopupWindow implements AdapterView.OnItemClickListener {
    private final MessageCompose mCompose;

    public ActionbarDropDownPopup(Context context, MessageCompose compose) {
        super(context);
        mCompose = compose;
        setModal(true);
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mCompose.selectDropDownItem(position);
        dismiss();
    }
}
