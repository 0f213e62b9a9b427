/*
 * Runs a swipeable tutorial whose pager holds one blank tail page beyond the configured count, and
 * finishes the activity when the user swipes onto that tail. Indicator circles cover only the real
 * pages, so the tail has none. When the location-permission flag resource is set, the first
 * attempt to leave page 2 with Next, or to swipe off the last real page, asks for location access
 * instead of moving on. Any permission result then closes the screen. The static page count must
 * be set in onCreate before the adapter and the circles read it.
 */
package com.belbelio.android.ui.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.OnBoardingFragment;
import com.belbelio.android.util.PermissionUtil;
import com.belbelio.android.util.ZVLog;
import com.belbelio.android.util.ZalteriaUIUtil;
import com.belbelio.android.widget.ZalteriaButton;

/**
 * The {@code OnBoardingScreenActivity} class plays the role of initial
 * tutorial. Provides basic guide when a new user is introduced to the
 * application.
 * {@link android.app.Activity}
 */
public class OnBoardingScreenActivity extends BaseActivity {

    /**
     * The number of initial tutorial pages.
     */
    private static int NUM_PAGES;

    /**
     * Starts true and is only ever set back to true in the shown code; a false value would make
     * the next non-final scroll clear the pager background.
     */
    private boolean isOpaque = true;
    /**
     * Pager holding the tutorial pages.
     */
    private ViewPager mPager;

    /**
     * Adapter supplying the tutorial pages.
     */
    private PagerAdapter mPagerAdapter;

    /**
     * A nagative button for Back to previous Page.
     */
    private ZalteriaButton mBackButton;

    /**
     * A positive button for navigation to next page.
     */
    private ZalteriaButton mNextButton;

    /**
     * Circularly shaped fragment indicator.
     */
    private LinearLayout mCircles;

    /**
     * Variable to store if the location permission is asked
     */
    private boolean mIsLocationPermissionAsked = false;

    /**
     * Set in onCreate from the same check as mIsLocationPermissionAsked; if true, swiping past the
     * last real page ends the tutorial once the offset passes half.
     */
    private boolean mIsLocationHasPermission = false;

    @Override
    public void onBackPressed() {
        if (mPager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboard);
        getSupportActionBar().hide();
        // The extra page is the blank tail. For example, a resource value of 4 gives 5 pages:
        // positions 0 to 3 are real, position 4 is blank, and position 3 (NUM_PAGES - 2) is the
        // last real page.
        NUM_PAGES = getResources().getInteger(R.integer.ONBOARDING_total_pages) + 1;

        if (!ZalteriaUIUtil.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        mBackButton = ZalteriaButton.class.cast(findViewById(R.id.back));
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mPager.setCurrentItem(mPager.getCurrentItem() - 1, true);

            }
        });
        // A value of 2 means there is only one real page, so there is nothing to go back to.
        if (NUM_PAGES == 2) {
            mBackButton.setVisibility(View.GONE);
        }

        // The check uses request code -1. When it returns true, both flags start true, so the
        // prompting branches in the Next handler and in onPageScrolled are skipped.
        mIsLocationHasPermission = mIsLocationPermissionAsked = PermissionUtil.hasLocationAccessPermission(this, -1);
        ZVLog.d("MM", "mIsLocationPermissionAsked : " + mIsLocationPermissionAsked);
        mNextButton = ZalteriaButton.class.cast(findViewById(R.id.next));
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 2 is fixed here and does not depend on NUM_PAGES; the first Next tap there
                // requests permission and stays on the page.
                if (getResources().getBoolean(R.bool.ONBOARD_ask_location_permission)
                        && mPager.getCurrentItem() == 2
                        && !mIsLocationPermissionAsked) {
                    mIsLocationPermissionAsked = true;
                    PermissionUtil.hasLocationAccessPermission(OnBoardingScreenActivity.this, 200);
                } else {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                }
            }
        });

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setPageTransformer(true, new CrossFadePageTransformer());

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                ZVLog.d("MM", "position " + position + " positionOffset " + positionOffset + " Page " + mPager.getCurrentItem());
                // The position stays at the last real page while the swipe toward the tail is in
                // progress, and the offset grows from 0 toward 1.
                if (position == (NUM_PAGES - 2) && positionOffset > 0) {//for the last screen
                    if (getResources().getBoolean(R.bool.ONBOARD_ask_location_permission)) {
                        if (!mIsLocationPermissionAsked) {
                            PermissionUtil.hasLocationAccessPermission(OnBoardingScreenActivity.this, 200);
                            mIsLocationPermissionAsked = true;
                            // Jumps back to the current page without animation, so the swipe does
                            // not continue while the permission request is pending.
                            mPager.setCurrentItem(mPager.getCurrentItem(), false);
                        }
                        // Ends the tutorial once more than half of the tail is showing, but only
                        // when permission was already held at start; otherwise the permission
                        // result finishes the activity.
                        if (mIsLocationHasPermission && positionOffset > .5) {
                            OnBoardingScreenActivity.this.endTutorial();
                        }
                    } else {
                        if (positionOffset > .5)
                            OnBoardingScreenActivity.this.endTutorial();
                    }
                } else {
                    if (!isOpaque) {
                        mPager.setBackgroundColor(Color.TRANSPARENT);
                        isOpaque = true;
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                OnBoardingScreenActivity.this.setIndicator(position);
                // Reaching the tail ends the tutorial only when no permission request is pending,
                // since a pending request finishes the screen from onRequestPermissionsResult
                // instead.
                if (position == 0) {
                    mBackButton.setVisibility(View.GONE);
                    mNextButton.setVisibility(View.VISIBLE);
                } else if (position == NUM_PAGES - 1) {
                    if (!OnBoardingScreenActivity.this.mIsLocationPermissionAsked) {
                        OnBoardingScreenActivity.this.endTutorial();
                    }
                } else {
                    mBackButton.setVisibility(View.VISIBLE);
                    mNextButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Keeps up to three pages on each side of the current one alive, so with the default four
        // real pages every page view stays built while swiping.
        mPager.setOffscreenPageLimit(3);
        buildCircles();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPager != null) {
            mPager.clearOnPageChangeListeners();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Finishes whether access was granted or denied, so the permission prompt is the last step
        // of the tutorial.
        finish();
    }

    /**
     * Simple method called to end tutorial and finish the activity.
     */
    private void endTutorial() {
        this.finish();
        // Replaces the default exit animation with a fade.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

    private void buildCircles() {
        mCircles = LinearLayout.class.cast(findViewById(R.id.circles));

        float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels, rounding to nearest: at density 2.0, 5 * 2 + 0.5 = 10.5, which
        // truncates to 10 px.
        int padding = (int) (5 * scale + 0.5f);

        // One circle per real page, so the tail page has no indicator.
        for (int i = 0; i < NUM_PAGES - 1; i++) {
            ImageView circle = new ImageView(this);
            circle.setImageResource(R.drawable.ic_swipe_indicator_white_18dp);
            circle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            circle.setAdjustViewBounds(true);
            circle.setPadding(padding, 0, padding, 0);
            mCircles.addView(circle);
        }
        setIndicator(0);
    }

    private void setIndicator(int index) {
        // For the tail index (NUM_PAGES - 1) no circle matches, so all circles are drawn
        // unselected.
        if (index < NUM_PAGES) {
            for (int i = 0; i < NUM_PAGES - 1; i++) {
                ImageView circle = (ImageView) mCircles.getChildAt(i);
                if (i == index) {
                    circle.setColorFilter(getResources().getColor(R.color.onboarding_selected_circle_color));
                } else {
                    circle.setColorFilter(getResources().getColor(R.color.onboarding_unselected_circle_color));
                }
            }
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return OnBoardingFragment.newInstance(R.layout.fragment_on_boarding_1);
                case 1:
                    return OnBoardingFragment.newInstance(R.layout.fragment_on_boarding_2);
                case 2:
                    return OnBoardingFragment.newInstance(R.layout.fragment_on_boarding_3);
                case 3:
                    return OnBoardingFragment.newInstance(R.layout.fragment_on_boarding_5);
                default:
                    // The tail page is blank; reaching it ends the tutorial. The pager cannot hold a null page.
                    return new Fragment();
            }
        }
    }

    /**
     * Cancels the pager's slide so pages stay in place, then slides and fades their heading,
     * content and background instead. For example, at position 0.25 with width 1000, the page is
     * shifted by -250 to stay put, while the heading and content move by +250 and show at alpha
     * 0.75. Pages at -1 or less, or at 1 or more, are left untouched, and at exactly 0 the content
     * branch is skipped.
     */
    public class CrossFadePageTransformer implements ViewPager.PageTransformer {

        public CrossFadePageTransformer() {
        }

        @Override
        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();

            View backgroundView = page.findViewById(R.id.welcome_fragment);
            View heading_logo = page.findViewById(R.id.heading);
            View body_content = page.findViewById(R.id.content);

            if (0 <= position && position < 1) {
                page.setTranslationX(pageWidth * -position);
            }
            if (-1 < position && position < 0) {
                page.setTranslationX(pageWidth * -position);
            }

            // Fade and slide the page contents while it is partly visible
            if (!(position <= -1.0f) && !(position >= 1.0f) && position != 0.0f) {
                if (backgroundView != null) {
                    backgroundView.setAlpha(1.0f - Math.abs(position));
                }
                if (heading_logo != null) {
                    heading_logo.setTranslationX(pageWidth * position);
                    heading_logo.setAlpha(1.0f - Math.abs(position));
                }
                if (body_content != null) {
                    body_content.setTranslationX(pageWidth * position);
                    body_content.setAlpha(1.0f - Math.abs(position));
                }
            }
        }
    }

}
