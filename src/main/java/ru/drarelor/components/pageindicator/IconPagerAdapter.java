/*
 * Contract for pager adapters that supply a page count and an icon resource for each page.
 */
package ru.drarelor.components.pageindicator;

public interface IconPagerAdapter {
		
	int getIconResId(int index);
		
	int getCount();
}
