/*
 * Shows a list of plain strings, one per row, in the chat_click_item layout, reusing rows through
 * a holder kept in the view tag.
 */
package com.teltetec.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.teltetec.activity.R;

import java.util.List;

public class ChatClickAdapter extends BaseAdapter {
    private LayoutInflater inflater ;
    private List<String> items;

    public ChatClickAdapter(Context context, List<String> items) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount(){
        return items.size();
    }

    public Object getItem(int position)  {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * getItem is cast to String, so items must hold strings; a recycled view v keeps its holder
     * and only its text is replaced.
     */
    public View getView(int position, View v, ViewGroup parent) {
        String text = (String) getItem(position);
        ChatClickHolder holder;
        if (v == null) {
            holder = new ChatClickHolder();
            v = inflater.inflate(R.layout.chat_click_item, null);
            holder.textView = (TextView) v.findViewById(R.id.textView1);
            v.setTag(holder);
        }else{
            holder = (ChatClickHolder) v.getTag();
        }
        holder.textView.setText(text);
        return v;
    }
    /**
     * Static, so holders hold no reference to an adapter instance.
     */
    static class ChatClickHolder{
        TextView textView ;
    }

}
