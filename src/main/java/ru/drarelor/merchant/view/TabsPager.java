/*
 * Payment history screen with three tabs: declined, approved and voided. Each tab is a
 * PaymentsFragment built for the intent's packageName extra. create() fills CONTENT and hands it
 * to a pager adapter and tab indicator. Selecting a page refreshes its fragment and records it in
 * selectedPage. Activity results go to the fragment of the selected page with the fragment bits
 * stripped from the request code.
 */
package ru.drarelor.merchant.view;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import ru.drarelor.components.pageindicator.TabPageIndicator;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.view.pages.statistic.PaymentsFragment;
import ru.drarelor.merchant.view.pages.statistic.StatisticType;

public class TabsPager extends AActivity {

	/**
	 * Filled in create(), which the base onCreate calls after setting the layout; its order fixes
	 * the tab indexes 0 to 2 used by selectedPage.
	 */
	ContentTab[] CONTENT;

    /**
     * Stays -1 until the first page selection, which create() forces to 1.
     */
    private int selectedPage = -1;

    @Override
    protected void create() {
        SecureBoundActivity.time = System.currentTimeMillis();
        CONTENT = new ContentTab[3];
        CONTENT[0] = new ContentTab(getString(R.string.declined).toUpperCase(), PaymentsFragment.newInstance(StatisticType.declined, getIntent().getStringExtra("packageName")));
        CONTENT[1] = new ContentTab(getString(R.string.payments_menu).toUpperCase(), PaymentsFragment.newInstance(StatisticType.approved, getIntent().getStringExtra("packageName")));
        CONTENT[2] = new ContentTab(getString(R.string.voided).toUpperCase(), PaymentsFragment.newInstance(StatisticType.voided, getIntent().getStringExtra("packageName")));

		FragmentPagerAdapter adapter = new TabsAdapter(getSupportFragmentManager());

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.indicator);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
                // Refreshes the fragment each time its tab is selected, and remembers the position
                // for routing results.
                if (CONTENT != null && position < CONTENT.length) {
                    CONTENT[position].fragment.update();
                    selectedPage = position;
                }
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		indicator.setViewPager(pager);
        // Opens on the approved tab, index 1, and sets selectedPage through the listener so results can
        // be routed.
        indicator.onPageSelected(1);
	}

        @Override
        protected String getTopBarTitle() {
                return getString(R.string.payments_menu);
        }

        @Override
        protected int getLayout() {
                return R.layout.tabs_pager;
        }

        @Override
        protected Activity getActivity() {
                return this;
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode,
                        Intent data) {
        	onActivityResultLog(requestCode, resultCode, data);
            // Only the upper bound is checked; selectedPage is valid once create() has selected
            // tab 1.
            if (CONTENT != null && selectedPage < CONTENT.length) {
                // Removes the fragment index that the base logger decodes, e.g. 0x10003 becomes 3,
                // so the fragment sees its own request code.
                int originalRequest = (requestCode) & 0xFFFF;
                CONTENT[selectedPage].fragment.onActivityResult(originalRequest, resultCode, data);
            }
            else {
                Logger.log("unknown page!");
            }
        }

        /**
         * Pairs a tab's upper-case title with the fragment it shows.
         */
        public static class ContentTab {
                public String title;
                public PaymentsFragment fragment;

                public ContentTab(String title, PaymentsFragment fragment) {
                        this.title = title;
                        this.fragment = fragment;
                }
        }

	class TabsAdapter extends FragmentPagerAdapter {
		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The modulo keeps the index inside the three tabs, e.g. position 4 maps to 1.
			return CONTENT[position % CONTENT.length].fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return CONTENT[position % CONTENT.length].title;
		}

		@Override
		public int getCount() {
			// Reports no pages while CONTENT has not been built.
			return CONTENT != null ? CONTENT.length : 0;
		}
	}
}
