/*
 * Lists the states or cities of a country and reports the picked entry back to the hosting
 * activity as its result. The list, current selections, category and country arrive in an argument
 * bundle built by getCategoryBundle and are read in onAttach. CityAdapter draws one row per entry
 * and ticks the row whose code matches mCompareString. Choosing a state that has sub-items opens
 * another instance of this screen for its cities; any other choice sets the result and finishes.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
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
import com.zalteria.sdk.android.internal.innerapi.vyke.VNCountry;
import com.zalteria.sdk.android.internal.innerapi.vyke.VNStateCity;

import java.util.ArrayList;

/**
 * Lists the states or cities of a country and returns the selected one to the calling activity.
 */
public class ProfileCityFragment extends BaseFragment {
	
	private VNStateCity mSelectedCity;
	private VNStateCity mSelectedState;
	private VNCountry selectedCountry;
	/**
	 * Entries shown in the list; replaced by the argument list in onAttach.
	 */
	private ArrayList<VNStateCity> mCategory = new ArrayList<>();
	private VNStateCity.Category mVNCategory;
	/**
	 * Code of the current selection at the current level, used to tick the matching row.
	 */
	private String mCompareString;
	
	/**
	 * Keys here must match those read in onAttach and written in setSelectedDetail. The category
	 * travels as an enum ordinal; for example City.ordinal() is passed when opening the city
	 * level.
	 */
	public static Bundle getCategoryBundle(ArrayList<VNStateCity> category, VNStateCity state, VNStateCity city, int vnCategory, VNCountry country) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("category_list", category);
		bundle.putSerializable("city_state", state);
		bundle.putSerializable("city_key", city);
		bundle.putInt("category", vnCategory);
		bundle.putSerializable("country_key", country);
		return bundle;
	}
	
	/**
	 * Takes the city's code in City mode and the state's code in State mode; when that selection
	 * is null, the previous value is kept, and a still-null value becomes an empty string.
	 */
	private void updateCompareString(){
		if(mVNCategory == VNStateCity.Category.City) {
			if(mSelectedCity != null) 
				mCompareString = mSelectedCity.getCode();
		} else if(mVNCategory == VNStateCity.Category.State) {
			if(mSelectedState != null) 
				mCompareString = mSelectedState.getCode();
		}
		
		if(mCompareString == null)
			mCompareString = "";
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Bundle b = getArguments();
		if (b != null) {
			mSelectedCity = (VNStateCity)b.getSerializable("city_key");
			mSelectedState = (VNStateCity)b.getSerializable("city_state");
			mCategory = (ArrayList)b.getSerializable("category_list");
			// Turns the stored ordinal back into the enum; a missing key gives 0, the first
			// constant.
			mVNCategory = VNStateCity.Category.values()[b.getInt("category", 0)];
			selectedCountry = (VNCountry)b.getSerializable("country_key");
			updateCompareString();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Keeps this instance, and so its fields, across configuration changes instead of
		// rebuilding it.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_city_country, null);
		ListView listView = (ListView)view.findViewById(R.id.list_view);
		CityAdapter	cityAdapter = new CityAdapter();
		listView.setAdapter(cityAdapter);
		return view;
	}
	
	private class CityAdapter extends BaseAdapter {

		private final LayoutInflater mLayoutInflater;

		public CityAdapter() {
			this.mLayoutInflater = LayoutInflater.from(getActivity());
		}

		private class OnCityClickListener implements View.OnClickListener {

			private final VNStateCity mItem;

			public OnCityClickListener(VNStateCity item) {

				this.mItem = item;
			}

			@Override
			public void onClick(View v) {

				// Only State mode can drill down; a state with a non-empty sub-item list opens the
				// city level, and other taps return at once.
				if(mVNCategory == VNStateCity.Category.State){
					if(mItem != null && mItem.getSubItem() != null && mItem.getSubItem().size() > 0) {
						
						// The tapped state becomes the current selection before the city level
						// opens, so the state list ticks it.
						mSelectedState = mItem;
						updateCompareString();
						
						Intent intent = new Intent(getActivity(), ProfileCityActivity.class);
						// The city level gets the state's sub-items, the state itself and the
						// current city, so it can tick that city and return the state together
						// with the chosen city.
						intent.putExtras(getCategoryBundle(mItem.getSubItem(), mItem, mSelectedCity, VNStateCity.Category.City.ordinal(), selectedCountry));
						// Started from the host activity with request code 1002, so the city
						// result is delivered to that activity, not to this fragment.
						getActivity().startActivityForResult(intent, 1002);	
					} else {
						setSelectedDetail(mSelectedState, mItem);
					}
				} else {
					// In City mode the state is the one passed in, so a city choice returns
					// together with its parent state.
					setSelectedDetail(mSelectedState, mItem);
				}
			}
		}
		
		/**
		 * Sets RESULT_OK with the state, entry and country under the same keys as the argument
		 * bundle, then closes the screen.
		 */
		private void setSelectedDetail(VNStateCity stateCity, VNStateCity city) {
			Intent intent = new Intent();
			intent.putExtra("city_key", city);
			intent.putExtra("city_state", stateCity);
			intent.putExtra("country_key", selectedCountry);
			ProfileCityFragment.this.getActivity().setResult(Activity.RESULT_OK, intent);
			ProfileCityFragment.this.getActivity().finish();
		}

		@Override
		public int getCount() {

			return mCategory.size();
		}

		@Override
		public Object getItem(int position) {

			return mCategory.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			VNStateCity item = (VNStateCity) getItem(position);
			View view = null;
			// Reuses a recycled row when one is given and inflates a new one only otherwise.
			if (convertView == null) {
			view = mLayoutInflater.inflate(R.layout.row_profile_city_country, null);
			} else {
			view = convertView;
			}
			TextView textViewName = (TextView) view.findViewById(R.id.name);
			ImageView checkImageView = (ImageView)view.findViewById(R.id.check);
			textViewName.setText(item.getName());

			// Placeholder kept only when the category is neither City nor State; otherwise
			// replaced by this row's code.
			String compareString = "------";
			
			if(mVNCategory == VNStateCity.Category.City){
				compareString = item.getCode();
			} else if(mVNCategory == VNStateCity.Category.State) {
				compareString = item.getCode();
			}
			// Case-insensitive match, so "ny" ticks a row whose code is "NY"; the ticked row also
			// gets the hint colour.
			if(mCompareString != null && mCompareString.equalsIgnoreCase(compareString)) {
				checkImageView.setVisibility(View.VISIBLE);
				
				textViewName.setTextColor(Utility.getResource().getColor(R.color.hint_color));
			} else {
				checkImageView.setVisibility(View.INVISIBLE);
				
				textViewName.setTextColor(Utility.getResource().getColor(R.color.text_color));
			}
			// A fresh listener is set on every bind so a recycled row reports the entry it now
			// shows.
			view.setOnClickListener(new OnCityClickListener(item));
			
			return view;
		}

	}
}
