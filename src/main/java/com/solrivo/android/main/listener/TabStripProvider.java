package com.solrivo.android.main.listener;

import com.astuetz.PagerSlidingTabStrip;

/**
 * A screen whose pages share its tab strip.
 */
public interface TabStripProvider {
    PagerSlidingTabStrip getTabStrip();
}
