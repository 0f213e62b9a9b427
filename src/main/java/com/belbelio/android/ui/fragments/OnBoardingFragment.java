/*
 * Shows one onboarding page whose layout id is passed in through the fragment arguments and
 * animates an image in it, if the layout has one. newInstance stores the id, and onCreateView
 * inflates it and looks for two image ids. The first image slides down into place and then pulses;
 * without it, the second image only pulses.
 */
package com.belbelio.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.belbelio.android.R;

public class OnBoardingFragment extends Fragment {
	
    static final String LAYOUT_ID = "layoutid";
 
    /**
     * Use this instead of the constructor so the layout id lives in the arguments bundle and comes
     * back after the fragment is recreated.
     */
    public static OnBoardingFragment newInstance(int layoutId) {
    	OnBoardingFragment pageFragment = new OnBoardingFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(LAYOUT_ID, layoutId);
        pageFragment.setArguments(arguments);
		return pageFragment;
    }
 
    /**
     * Fades between full and 70% opacity, reversing each 800 ms leg forever, so one full
     * dim-and-back cycle takes 1.6 seconds.
     */
    private void startAlphaAnimation (View view) {
        Animation fadeInAndOut = new AlphaAnimation (1.0f,0.7f);
        fadeInAndOut.setRepeatMode(Animation.REVERSE);
        fadeInAndOut.setRepeatCount(Animation.INFINITE);
        fadeInAndOut.setDuration(800);
        fadeInAndOut.setStartTime(Animation.START_ON_FIRST_FRAME);
        view.startAnimation(fadeInAndOut);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Falls back to -1 when no layout id was stored in the arguments.
    	ViewGroup view = (ViewGroup) inflater.inflate(getArguments().getInt(LAYOUT_ID, -1), container, false);
        final ImageView imageV1 = (ImageView) view.findViewById(R.id.on_board_img1);
        ImageView imageView = (ImageView) view.findViewById(R.id.on_board_img);
        if(imageV1 != null) {
          // Slides the image from 300 pixels above its place down to it over 1.5 seconds;
          // fill-after keeps it at the end position once done.
          Animation animation = new TranslateAnimation(0, 0, -300, 0);
          animation.setZAdjustment(Animation.ZORDER_TOP);
          animation.setDuration(1500);
          animation.setFillAfter(true);
          imageV1.startAnimation(animation);
          animation.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationEnd(Animation animation) {
                  // The pulse begins only when the slide ends, so the two animations never run at
                  // once on this image.
                  startAlphaAnimation(imageV1);
              }
              @Override
              public void onAnimationRepeat(Animation animation) {
              }
              @Override
              public void onAnimationStart(Animation animation) {
              }
          });
        } else if (imageView != null) {
          startAlphaAnimation(imageView);
        }
        return view;
    }
}
