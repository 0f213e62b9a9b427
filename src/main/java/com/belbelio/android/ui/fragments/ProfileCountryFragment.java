/*
 * Shows a list of countries, marks the one already chosen, and on a tap either opens a state/city
 * picker or returns the country to the calling activity. The keys written by
 * getProfileCountryBundle are read back in onAttach, so the two must stay in step. The adapter
 * reads the fragment's fields directly. The click listener sets mSelectedCountry before choosing a
 * route. A country with states starts ProfileCityActivity for result with request code 1002; any
 * other country makes the host finish with RESULT_OK, the country and a null city.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belbelio.android.R;
import com.belbelio.android.ui.activity.ProfileCityActivity;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public class ProfileCountryFragment extends BaseFragment {
	/**
	 * Starts empty, but onAttach replaces it with whatever the arguments hold, which can be null;
	 * getCount guards that case.
	 */
	private ArrayList<VNCountry> mCountry = new ArrayList<>();
	private VNCountry mSelectedCountry;

	/**
	 * Kept only to pass to the state/city picker along with the city, so that picker can mark the
	 * earlier choices.
	 */
	private VNStateCity mSelectedState;
	private VNStateCity mSelectedCity;

	/**
	 * The state is stored under "city_state" and the city under "city_key"; onAttach must use
	 * these same keys.
	 */
	public static Bundle getProfileCountryBundle(ArrayList<VNCountry> countries, VNCountry selectedCountry, VNStateCity selectedState, VNStateCity selectedCity) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("country", countries);
		bundle.putSerializable("country_key", selectedCountry);
		bundle.putSerializable("city_state", selectedState);
		bundle.putSerializable("city_key", selectedCity);
		return bundle;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// With no arguments the fields keep their defaults: an empty list and no selection.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mCountry = (ArrayList<VNCountry>) bundle.getSerializable("country");
			mSelectedCountry = (VNCountry) bundle.getSerializable("country_key");

			mSelectedCity = (VNStateCity) bundle.getSerializable("city_key");
			mSelectedState = (VNStateCity) bundle.getSerializable("city_state");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the unpacked arguments and the current selection across
		// configuration changes.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_city_country, null);
		ListView listView = view.findViewById(R.id.list_view);
		listView.setAdapter(new CountryAdapter());
		return view;
	}

	public VNCountry getSelectedCountry() {
		return mSelectedCountry;
	}

	private class CountryAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;

		public CountryAdapter() {
			mLayoutInflater = LayoutInflater.from(getActivity());
		}

		@Override
		public int getCount() {
			// A null list yields zero rows instead of failing on size().
			if (mCountry == null)
				return 0;
			else
				return mCountry.size();
		}

		@Override
		public Object getItem(int position) {
			return mCountry.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VNCountry country = mCountry.get(position);
			View view = convertView;
			if (view == null) view = mLayoutInflater.inflate(R.layout.row_profile_city_country, null);
			ZalteriaTextView tvName = view.findViewById(R.id.name);
			ImageView tvCheck = view.findViewById(R.id.check);

			// A Locale with an empty language and only a country code gives that country's name in
			// the device's language, e.g. code "FR" shows "France" on an English device.
			String cName = new Locale("", country.getCode()).getDisplayCountry();
			tvName.setText(cName);
			// Codes compared ignoring case, so "us" matches "US". Both branches set the check icon
			// and the colour because convertView may be a recycled row that was drawn as selected.
			if (mSelectedCountry != null && mSelectedCountry.getCode().equalsIgnoreCase(country.getCode())) {
				tvCheck.setVisibility(View.VISIBLE);
				tvName.setTextColor(Utility.getResource().getColor(R.color.hint_color));
			} else {
				tvCheck.setVisibility(View.INVISIBLE);
				tvName.setTextColor(Utility.getResource().getColor(R.color.text_color));
			}
			// A new listener is made on every bind so that a recycled row acts on the country now
			// shown in it.
			view.setOnClickListener(new OnCountryClickListener(country));
			return view;
		}

		private class OnCountryClickListener implements View.OnClickListener {

			/**
			 * Hides the outer list field; inside this listener mCountry is the single tapped
			 * country.
			 */
			private VNCountry mCountry;

			public OnCountryClickListener(VNCountry country) {
				mCountry = country;
			}

			@Override
			public void onClick(View v) {
				// Stored before branching so that getSelectedCountry and the picker bundle both
				// see the new country.
				mSelectedCountry = mCountry;


				if (mSelectedCountry.getStates() != null && mSelectedCountry.getStates().size() > 0) {
					Intent intent = new Intent(getActivity(), ProfileCityActivity.class);
					// Passes the country's states, the earlier state and city, the State category
					// ordinal and the country itself.
					intent.putExtras(ProfileCityFragment.getCategoryBundle(mSelectedCountry.getStates(), mSelectedState, mSelectedCity, VNStateCity.Category.State.ordinal(), mSelectedCountry));
					// Started from the activity, so the result goes to the activity's
					// onActivityResult, not to this fragment.
					getActivity().startActivityForResult(intent, 1002);
				} else {
					Intent intent = new Intent();
					// The cast picks the Serializable overload of putExtra, since a bare null
					// would match several overloads.
					intent.putExtra("city_key", (Serializable) null);
					intent.putExtra("country_key", mCountry);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}

			}

		}

	}

}
