/*
 * Shows a list of suggestion strings in a RecyclerView, one platform text cell each. A tap reports
 * the cell's current adapter position to the listener, and getSuggestion maps that position back
 * to its string. The adapter keeps the caller's list reference, so counts and binds read it live.
 */
package com.dalvifen.dictbox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * The strip of spelling suggestions over the main screen's list: one word per cell; a tap goes
 * to the listener with the cell's position.
 */
public class SuggestionAdapter extends RecyclerView.Adapter<SuggestionAdapter.Holder> {

    public interface SuggestionClickListener {
        void onSuggestionClick(View view, int position);
    }

    final List<String> suggestions;
    final LayoutInflater inflater;
    SuggestionClickListener listener;

    public SuggestionAdapter(Context context, List<String> suggestions) {
        this.suggestions = suggestions;
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnSuggestionClickListener(SuggestionClickListener listener) {
        this.listener = listener;
    }

    public String getSuggestion(int position) {
        return suggestions.get(position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View cell = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        // The platform row layout is as wide as its parent; switching to WRAP_CONTENT sizes each
        // cell to its word, so several cells can sit side by side.
        cell.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        return new Holder(cell);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        ((TextView) holder.itemView).setText(suggestions.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The position is read at tap time rather than captured at bind time, so it
                    // stays right after items move; a holder pending removal can give
                    // RecyclerView.NO_POSITION (-1), which is passed on as is.
                    listener.onSuggestionClick(view, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return suggestions.size();
    }

    /**
     * Adds nothing to ViewHolder; the cell view itself is the TextView.
     */
    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
