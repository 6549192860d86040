/*
 * Builds a pager over five guide layouts, inflated once up front, with one indicator dot per page
 * that follows the selected page. The adapter adds and removes those same stored views instead of
 * inflating new ones. Only the last page's confirm button leaves the guide, routing by the
 * forwarded certificate count and the hideReg property.
 */
package com.tellafen.mail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 首次运行的引导页：左右翻页，下方圆点指示当前页；最后一页的按钮结束引导，再按启动页的规则进入注册、找回或登录。
 * Extras: certCount (int), expireList (ArrayList&lt;String&gt;), forwarded by DealActivity.
 */
public class GuideActivity extends BaseActivity {

	private static final int[] PAGES = { R.layout.guide_page_first, R.layout.guide_page_second,
			R.layout.guide_page_third, R.layout.guide_page_forth, R.layout.guide_page_fifth };

	private final List<View> pageViews = new ArrayList<View>();
	private ImageView[] points;
	private ViewPager guidePages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLayout();
		initContent();
	}

	@Override
	protected void initLayout() {
		setContentView(R.layout.guide);
		guidePages = (ViewPager) findViewById(R.id.guidePages);
	}

	@Override
	protected void initContent() {
		ViewGroup group = (ViewGroup) findViewById(R.id.viewGroup);
		points = new ImageView[PAGES.length];
		for (int i = 0; i < PAGES.length; i++) {
			// Each view is inflated with no parent, and the adapter attaches it to the pager when
			// it is shown.
			pageViews.add(getLayoutInflater().inflate(PAGES[i], null));
			points[i] = new ImageView(this);
			points[i].setPadding(8, 0, 8, 0);
			group.addView(points[i], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Only the last layout is searched for a bt_confirm view.
		pageViews.get(PAGES.length - 1).findViewById(R.id.bt_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startIntent();
			}
		});
		guidePages.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pageViews.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// The pages are the stored views themselves, so identity is enough to match them.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pageViews.get(position));
				return pageViews.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		guidePages.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPoint(position);
			}
		});
		// This call is needed because the listener is not called for the first page shown, which
		// would leave every dot unfocused.
		showPoint(0);
	}

	private void showPoint(int position) {
		for (int i = 0; i < points.length; i++) {
			// For example, at position 2 of five, dot 2 gets the focused image and dots 0, 1, 3
			// and 4 get the plain one.
			points[i].setImageResource(i == position ? R.drawable.page_indicator_focused : R.drawable.page_indicator);
		}
	}

	/** The same routing as SplashActivity once the first run is over. */
	private void startIntent() {
		Intent intent = new Intent();
		// A missing extra counts as 0. For example, certCount 0 with hideReg "true" goes to
		// FindBackEmailActivity, while certCount 2 goes to LoginActivity.
		if (getIntent().getIntExtra("certCount", 0) <= 0) {
			String hideReg = mApplication.getProperty("hideReg");
			if (hideReg != null && hideReg.equals("true")) {
				intent.setClass(this, FindBackEmailActivity.class);
			} else {
				intent.setClass(this, RegistChooseActivity.class);
			}
		} else {
			intent.setClass(this, LoginActivity.class);
		}
		startActivity(intent);
		// finish removes the guide, so pressing Back from the next screen does not return to it.
		finish();
	}
}
