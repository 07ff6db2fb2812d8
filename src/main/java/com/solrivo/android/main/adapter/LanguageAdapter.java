/*
 * Binds a list of Language objects to RecyclerView rows, setting each row's name and tagging its
 * delete button with its position. The list can be swapped at runtime through setLanguages.
 */
package com.solrivo.android.main.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bddroid.android.litebangla.R;
import com.solrivo.android.main.model.Language;

import java.util.List;

/**
 * Rows of languages, each with its name and a delete control tagged with the row's position
 * (the layout wires it to the activity's onDeleteLanguageClick).
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.Holder> {
    /**
     * Not final: setLanguages replaces it. The adapter keeps the caller's list itself, so changes
     * to that list show only after a notify call.
     */
    private List<Language> languages;
    private final Context context;

    public LanguageAdapter(List<Language> languages, Context context) {
        this.languages = languages;
        this.context = context;
    }

    public Language getItem(int position) {
        return languages.get(position);
    }

    /**
     * notifyDataSetChanged rebinds every row, which also refreshes each delete button's position
     * tag.
     */
    public void setLanguages(List<Language> languages) {
        this.languages = languages;
        notifyDataSetChanged();
    }

    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_language, parent, false));
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
        ((TextView) holder.itemView.findViewById(R.id.tv_language_name)).setText(languages.get(position).getName());
        // The tag is the Integer position at bind time; it stays correct only while the list
        // changes through calls that rebind rows.
        holder.itemView.findViewById(R.id.btn_delete_language).setTag(position);
    }

    @Override public int getItemCount() {
        return languages.size();
    }

    /**
     * Keeps no view references, so each bind looks its views up with findViewById.
     */
    static class Holder extends RecyclerView.ViewHolder {
        Holder(View view) {
            super(view);
        }
    }
}
