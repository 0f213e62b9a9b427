/*
 * Draws a row of equal-width tabs, one per page of a ViewPager's adapter, separated by thin
 * dividers in the theme base colour. A tab click moves the pager to that page. The pager's
 * page-selected callback then highlights the matching tab, so taps and swipes both end in
 * selectTab. An optional fragment implementing TabChangeListener is notified on each selection.
 * setViewPager must be called before any tabs exist.
 */
package com.belbelio.android.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belbelio.android.R;
import com.belbelio.android.util.ThemeUtil;
import com.belbelio.android.util.Utility;

import java.util.ArrayList;

public class ZalteriaContactPageIndicator extends LinearLayout implements ViewPager.OnPageChangeListener{

	@Override public void onPageScrollStateChanged(int state) {}

	/**
	 * Only the fragment given to setViewPager is checked for this interface; other listeners are
	 * never called.
	 */
	public interface TabChangeListener {
        public void onTabChange(int tabPosition);
    }
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// Fired by the pager for both swipes and programmatic setCurrentItem calls, so this is the
		// single place that keeps the highlight in sync.
		selectTab(position);
	}

	private ViewPager mPager;
	private Context mContext;
	private int mDividerColor;
	/**
	 * Holds only the tab buttons, in page order, without the separators; it is cleared and
	 * refilled by each initTabs call.
	 */
	private ArrayList<View> mTabs = new ArrayList<View>();
	private LayoutInflater inflater = null;
	/**
	 * Last position that matched a tab in selectTab; setViewPager also writes it directly.
	 */
	private int mVisibleTabPosition = 0;
	
	private Fragment mFragment;

	
	public ZalteriaContactPageIndicator(Context context) {
		this(context, null);
	}

	public ZalteriaContactPageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZalteriaContactPageIndicator(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs);
		
		this.mContext = context;
		// Read once at construction, so dividers keep this colour even if the theme base colour
		// changes later.
		mDividerColor = ThemeUtil.getThemeBaseColor();
		inflater = LayoutInflater.from(mContext);

		setOrientation(HORIZONTAL);
	}

	private void initTabs() {
		// Clearing both the children and mTabs first lets initTabs run again without duplicating
		// tabs.
		removeAllViews();
		mTabs.clear();

		if (mPager == null)
			return;
		// Assumes the pager already has an adapter; the page count is sampled once, so later
		// adapter changes are not reflected until tabs are rebuilt.
		final int length = mPager.getAdapter().getCount();

		for (int i = 0; i < length; i++) {
			ZalteriaButton view = (ZalteriaButton)inflater.inflate(R.layout.tab_fixed, null);
			// Each tab gets its own StateListDrawable, so one tab's selected state never affects
			// another's background.
			Utility.setBackground(view, getColorState());
			CharSequence title = mPager.getAdapter().getPageTitle(i);
			if (!TextUtils.isEmpty(title))
				title = title.toString().toUpperCase();
			view.setText(title);
			// Zero width with weight 1 splits the leftover width equally: three tabs in 302px
			// leave 300px after two 1px separators, giving 100px each.
			view.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));


			addView(view);


			mTabs.add(view);
			// A separator goes after every tab except the last, so n tabs produce 2n-1 children.
			if (i != length - 1) {
				addView(getSeparator());
			}

			// A final copy of the loop index is needed for the click listener to capture the page
			// number.
			final int index = i;
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View clickedView) {
				
					mPager.setCurrentItem(index);
				}
			});
		}
		
		// Highlights the pager's current page as soon as the tabs exist.
		selectTab(mPager.getCurrentItem());

	}

	private void selectTab(int position){
		
		// The listener receives mVisibleTabPosition before the loop below updates it, that is, the
		// position shown before this selection.
		if(mFragment instanceof TabChangeListener){
			((TabChangeListener) mFragment).onTabChange(mVisibleTabPosition);
		}
		
		// Only ZalteriaButton children are counted, so dividers are skipped. With children tab,
		// divider, tab, child 2 is tab 1. An out-of-range position selects nothing and leaves
		// mVisibleTabPosition unchanged.
		int index = 0;
		for(int i = 0; i < getChildCount(); i++){
			if(getChildAt(i) instanceof ZalteriaButton){
				getChildAt(i).setSelected(index == position);
				if(index == position)
					mVisibleTabPosition = position;
				index++;
			}
		}
	}
	private Drawable getColorState() {
		int tabColor = Utility.getColorResource(R.color.contact_tab_color);
		int stackColor = Utility.getColorResource(R.color.contact_tab_stack_color);
		ColorDrawable selectedBackground = new ColorDrawable(tabColor);
		ColorDrawable unselectedBackground = new ColorDrawable(stackColor);
		// The eight entries cover every focused and pressed combination, so only the selected
		// state changes the colour.
		StateListDrawable stateList = new StateListDrawable();

		// Selected tabs get the tab colour, unselected ones the stack colour

		stateList.addState(new int[] { -android.R.attr.state_focused,
				-android.R.attr.state_pressed, -android.R.attr.state_selected },
				unselectedBackground);
		stateList.addState(new int[] { -android.R.attr.state_focused,
				-android.R.attr.state_pressed, android.R.attr.state_selected },
				selectedBackground);
		stateList.addState(new int[] { android.R.attr.state_focused,
				-android.R.attr.state_pressed, -android.R.attr.state_selected },
				unselectedBackground);
		stateList.addState(new int[] { android.R.attr.state_focused,
				-android.R.attr.state_pressed, android.R.attr.state_selected },
				selectedBackground);
		stateList.addState(new int[] { -android.R.attr.state_focused,
				android.R.attr.state_pressed, -android.R.attr.state_selected },
				unselectedBackground);
		stateList.addState(new int[] { -android.R.attr.state_focused,
				android.R.attr.state_pressed, android.R.attr.state_selected },
				selectedBackground);
		stateList.addState(new int[] { android.R.attr.state_focused,
				android.R.attr.state_pressed, -android.R.attr.state_selected },
				unselectedBackground);
		stateList.addState(new int[] { android.R.attr.state_focused,
				android.R.attr.state_pressed, android.R.attr.state_selected },
				selectedBackground);

		return stateList;
	}

	public void setViewPager(Fragment fragment ,ViewPager view) {
		// Starts on the first page.
		setViewPager(fragment ,view, 0);
	}

	public void setViewPager(Fragment fragment, ViewPager view, int initialPosition) {
		this.mPager = view;
		mFragment = fragment;
		// The listener is registered before tabs are built, so later page changes reach
		// onPageSelected.
		view.setOnPageChangeListener(this);
		
		if (mPager != null) {
			initTabs();
		}
		// Overrides whatever selectTab recorded during initTabs, so the stored position matches
		// the requested start page.
		mVisibleTabPosition = initialPosition;
		// If this differs from the current page, the pager's page-selected callback highlights the
		// tab through selectTab.
		mPager.setCurrentItem(initialPosition);
	}

	private View getSeparator() {
		View view = new View(mContext);
		// One pixel wide and as tall as the row, giving a vertical divider line.
		view.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.FILL_PARENT));
		view.setBackgroundColor(mDividerColor);
		return view;
	}

}
