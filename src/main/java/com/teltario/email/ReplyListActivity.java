/*
 * Shows the preset replies from a string array as a list, and returns the tapped reply's text as
 * the activity's result before closing.
 */
package com.teltario.email;

import com.android.email.R;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The watch's quick replies: the chosen one goes back to ActionFragment as
 * "extra_list_item_reply_content".
 */
public class ReplyListActivity extends ListActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform's one-line item layout shows each string in its single TextView.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.preset_wearable_reply_array)));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        // The cast holds because the adapter was built from a String array only.
        data.putExtra("extra_list_item_reply_content", (String) l.getItemAtPosition(position));
        setResult(RESULT_OK, data);
        // The result is set before finishing, so the caller gets RESULT_OK along with the reply.
        finish();
    }
}
