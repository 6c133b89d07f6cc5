/*
 * Supplies the action dialog's list rows, each a platform single-text item showing one action
 * item's name. getView reuses a recycled row when one is given and inflates a new one otherwise.
 * getItem and getItemAt both index the list passed in, so this adapter and the dialog's action
 * list share the same item objects.
 */
package com.android.email.chips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ChipsActionDialog$RecipientActionAdapter extends ArrayAdapter
{

    final ChipsActionDialog dialog;
    private Context mContext;
    private ArrayList mItems;

    public ChipsActionDialog$RecipientActionAdapter(ChipsActionDialog dialog, Context context, int resource, ArrayList items)
    {
        super(context, resource, items);
        this.dialog = dialog;
        mContext = context;
        mItems = items;
    }

    public ChipsActionDialog$RecipientActionItem getItemAt(int position)
    {
        return (ChipsActionDialog$RecipientActionItem)mItems.get(position);
    }

    @Override
    public int getCount()
    {
        // Counts the list it was given directly, so items appended to that same list later are
        // counted too.
        return mItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getItemAt(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View itemView = convertView;
        if(itemView == null)
        {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService("layout_inflater");
            itemView = inflater.inflate(android.R.layout.simple_list_item_1, null);
        }
        ChipsActionDialog$RecipientActionItem item = (ChipsActionDialog$RecipientActionItem)mItems.get(position);
        if(item != null)
            ((TextView)itemView.findViewById(android.R.id.text1)).setText(item.getName());
        return itemView;
    }
}
