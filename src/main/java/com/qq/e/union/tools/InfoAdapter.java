package com.qq.e.union.tools;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * List of title/value rows for the basic info section.
 */
public class InfoAdapter extends RecyclerView.Adapter<InfoAdapter.ItemHolder> {

    public List<InfoItem> items;

    public InfoAdapter(List<InfoItem> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public InfoAdapter.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gdt_text_item, parent, false);
        return new InfoAdapter.ItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull InfoAdapter.ItemHolder holder, final int position) {
        holder.titleView.setText(items.get(position).title);
        holder.contentView.setText(items.get(position).value);
        // Only the init-state row is coloured, and its title must match the one set in
        // LogUploadFragment. "false" shows red; any other value shows green.
        if (items.get(position).title.equals("SDK初始化状态")) {
            holder.contentView.setTextColor(items.get(position).value.equals("false") ? Color.RED : Color.GREEN);
        } else {
            // A recycled holder may carry that colour; other rows keep the title's plain colour.
            holder.contentView.setTextColor(holder.titleView.getTextColors());
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView contentView;

        public ItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_title);
            contentView = itemView.findViewById(R.id.item_content);
        }
    }
}
