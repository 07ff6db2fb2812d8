/*
 * Replacement for the tab strip library (served only for the old support-library ViewPager): a
 * LinearLayout of tabs (title or icon) that select their page; page changes reach
 * delegatePageListener. Lines and indicator are not drawn.
 */
package com.astuetz;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

public class PagerSlidingTabStrip extends HorizontalScrollView {
    /** Hears the pager's page changes after the strip. */
    public ViewPager.OnPageChangeListener delegatePageListener;

    private final LinearLayout tabs;
    private int[] icons;
    private int textSize = 14;
    private int textColor = 0xFFFFFFFF;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Tab icons, by page; pages without one show their title. */
    public void setTabIcons(int[] icons) {
        this.icons = icons;
    }

    /** Tab width and capitals keep their defaults: tabs share the width, titles as given. */
    public void b() {
    }

    public void a() {
    }

    public void setTextSize(int px) {
        // Size and colour reach only tabs built by a later setViewPager; the library restyles tabs
        // already shown.
        textSize = px;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setUnderlineHeight(int px) {
    }

    public void setDividerColor(int color) {
    }

    public void setIndicatorHeight(int px) {
    }

    public void setViewPager(final ViewPager pager) {
        tabs.removeAllViews();
        // A pager with no adapter fails here with a NullPointerException, where the library throws
        // IllegalStateException.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            View tab;
            if (icons != null && i < icons.length) {
                ImageView icon = new ImageView(getContext());
                icon.setImageResource(icons[i]);
                icon.setContentDescription(pager.getAdapter().getPageTitle(i));
                tab = icon;
            } else {
                TextView title = new TextView(getContext());
                title.setText(pager.getAdapter().getPageTitle(i));
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                title.setTextColor(textColor);
                title.setGravity(Gravity.CENTER);
                tab = title;
            }
            final int page = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            tab.setPadding(24, 0, 24, 0);
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (delegatePageListener != null) delegatePageListener.onPageScrolled(position, offset, offsetPixels);
            }

            @Override public void onPageSelected(int position) {
                if (delegatePageListener != null) delegatePageListener.onPageSelected(position);
            }

            @Override public void onPageScrollStateChanged(int state) {
                if (delegatePageListener != null) delegatePageListener.onPageScrollStateChanged(state);
            }
        });
    }
}
