/*
 * Lists purchasable durations with their prices, marks the current one, and returns the tapped
 * duration to the calling activity with RESULT_OK under "duration_key". getProfileBundle packs the
 * selection and the list. onAttach unpacks them with the same keys and finishes the host if the
 * list is missing. The adapter reads the fragment's fields directly, and each row's listener keeps
 * its own duration.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNDuration;

import java.util.ArrayList;

public class ProfileDurationFragment extends BaseFragment {

	private VNDuration mSelectedDuration;
	private ArrayList<VNDuration> mDuration = new ArrayList<>();

	/**
	 * The keys written here must match those read in onAttach.
	 */
	public static Bundle getProfileBundle(VNDuration selectedDuration, ArrayList<VNDuration> duration) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("duration_key", selectedDuration);
		bundle.putSerializable("duration_list_key", duration);
		return bundle;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Bundle bundle = getArguments();
		if (bundle != null) {
			mSelectedDuration = (VNDuration) bundle.getSerializable("duration_key");
			mDuration = (ArrayList<VNDuration>) bundle.getSerializable("duration_list_key");
			// This check runs only when arguments exist; with no arguments at all, the list stays
			// the empty default.
			if (mDuration == null) {
				activity.finish();

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the unpacked list and selection across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_city_country, null);
		ListView listView = (ListView) view.findViewById(R.id.list_view);
		listView.setAdapter(new CityAdapter());
		return view;
	}

	private class CityAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;

		public CityAdapter() {
			mLayoutInflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			return mDuration.size();
		}

		@Override
		public Object getItem(int position) {
			return mDuration.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			VNDuration duration = mDuration.get(position);
			View view = convertView;

			if (view == null) view = mLayoutInflater.inflate(R.layout.row_profile_purchase_duration, null);
			ZalteriaTextView durationTView = view.findViewById(R.id.months);
			ZalteriaTextView callingRatesTView = view.findViewById(R.id.amount);
			ImageView tvCheck = view.findViewById(R.id.check);

			String term;
			// A unit of "M" in any case, after trimming, means months; an empty or different unit
			// is shown as days. The singular is used only when the count is exactly 1: 3 with unit
			// "m " gives "3 Months", and 1 with unit "D" gives "1 Day".
			if (!TextUtils.isEmpty(duration.getUnit()) && "M".equalsIgnoreCase(duration.getUnit().trim())) {
				term = duration.getDuration() == 1 ? Utility.getStringResource(R.string.COMMON_Month) : Utility.getStringResource(R.string.COMMON_Months);

			} else {
				term = duration.getDuration() == 1 ? getString(R.string.COMMON_Day) : getString(R.string.COMMON_Days);
			}

			durationTView.setText(duration.getDuration() + " " + term);
			// The price text is shown exactly as the duration object gives it.
			callingRatesTView.setText(duration.getPrice());

			// Matched by getId() rather than by object reference. Both branches reset the check
			// and both text colours, because convertView may be a recycled row drawn as selected.
			if (mSelectedDuration != null && mSelectedDuration.getId() == duration.getId()) {
				tvCheck.setVisibility(View.VISIBLE);
				durationTView.setTextColor(Utility.getResource().getColor(R.color.hint_color));
				callingRatesTView.setTextColor(Utility.getResource().getColor(R.color.hint_color));

			} else {
				tvCheck.setVisibility(View.INVISIBLE);
				durationTView.setTextColor(Utility.getResource().getColor(R.color.text_color));
				callingRatesTView.setTextColor(Utility.getResource().getColor(R.color.text_color));
			}
			// A new listener on every bind so that a recycled row returns the duration now shown
			// in it.
			view.setOnClickListener(new OnCityClickListener(duration));
			return view;
		}

		private class OnCityClickListener implements View.OnClickListener {


			private VNDuration mDuration;

			public OnCityClickListener(VNDuration duration) {
				mDuration = duration;
			}

			@Override
			public void onClick(View v) {
				// The result carries only the tapped duration; the host finishes at once.
				Intent intent = new Intent();
				intent.putExtra("duration_key", mDuration);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		}
	}


}
