package ru.drarelor.components.pageindicator;

import android.support.v4.view.ViewPager;

/**
 * Indicator bound to a ViewPager; it also receives that pager's page change events.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
		
	/**
	 * Binds the indicator to the given pager and starts reading its pages.
	 */
	void setViewPager(ViewPager view);
	/**
	 * @param initialPosition определяет на какой странице будет находится адаптер во время инициализации.
	 */
	void setViewPager(ViewPager view, int initialPosition);

	/**
	 * <p>Set the current page of both the ViewPager and indicator.</p>
	 *
	 * <p>This <strong>must</strong> be used if you need to set the page before
	 * the views are drawn on screen (e.g., default start page).</p>
	 */
	void setCurrentItem(int item);

	/**
	 * Set a page change listener which will receive forwarded events.
	 */
	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	/**
	 * Notify the indicator that the fragment list has changed.
	 */
	void notifyDataSetChanged();
}
