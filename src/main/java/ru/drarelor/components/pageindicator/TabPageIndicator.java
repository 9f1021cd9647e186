package ru.drarelor.components.pageindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Row of tabs titled by the pager adapter's page titles; tapping a tab turns the pager, and the
 * pager's page changes mark the tab and are passed on to the listener.
 */
public class TabPageIndicator extends LinearLayout implements PageIndicator {

    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Stays -1 until a tab is marked, so the first page selection from the pager is never dropped
     * as an echo.
     */
    private int selected = -1;

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void setViewPager(ViewPager view) {
        pager = view;
        // The indicator takes the pager's single listener slot. Callers register through
        // setOnPageChangeListener on this class instead, and the forwarding methods below call
        // them.
        pager.setOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Set before turning the pager, so the onPageSelected that pager.setCurrentItem raises for
        // this item is dropped as an echo.
        selected = item;
        pager.setCurrentItem(item);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == item);
            // Tabs that are not selected are dimmed to 60% opacity.
            getChildAt(i).setAlpha(i == item ? 1f : 0.6f);
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // Tabs are rebuilt from scratch, one per adapter page, so a tab's index always equals its
        // page position. The pager must already have an adapter.
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            // The padding is in raw pixels, not dp.
            tab.setPadding(0, 20, 0, 20);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This only turns the pager. The tab is marked when the pager reports the
                    // change back through onPageSelected.
                    pager.setCurrentItem(index);
                }
            });
            // A width of 0 with weight 1 shares the row equally among the tabs.
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Marks the pager's current page among the new tabs.
        setCurrentItem(pager.getCurrentItem());
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null)
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    /// Marks the tab and turns the pager to it, then tells the listener; the echo from the pager
    /// for a page already marked is dropped, so the listener hears each change once
    @Override
    public void onPageSelected(int position) {
        if (position == selected)
            return;
        setCurrentItem(position);
        if (listener != null)
            listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null)
            listener.onPageScrollStateChanged(state);
    }
}
