/*
 * Hosts the profile pin-code fragment for the phone-change flow in a single container, forwarding
 * all launch extras to it as arguments and setting the screen title.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belbelio.android.R;
import com.belbelio.android.ui.fragments.MyProfilePinCodeFragment;
import com.belbelio.android.util.Utility;

public class MyProfilePinCodeActivity extends BaseActivity{
	
	public static final String DIGITS = "digits";
	
	public static final String MOBILE_NUMBER = "MOBILE_NUMBER";
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		
		Fragment fragment = new MyProfilePinCodeFragment();
		
		FragmentManager fm = getSupportFragmentManager();
		// Arguments are set on every creation, but the fragment is added only the first time,
		// because after recreation the fragment manager restores its own copy.
		fragment.setArguments(getIntent().getExtras());
		if (savedInstanceState == null)
			fm.beginTransaction().add(R.id.fragment_container, fragment).commit();
		
		this.setCustomTitle(Utility.getStringResource(R.string.PROFILE_CHANGEPHONE_step2_title));
	}
}
