package com.solrivo.android.main.listener;

public interface OnChoiceSelectedListener {
    /** Called with the index of the chosen item when the choice is confirmed. */
    void onSelected(int index);
}
