/*
 * Feeds a sticky-header list of per-country calling rates, split into a top-countries section and
 * an all-countries section, and lets the user search it. setDetails stores the rate set and the
 * top-country list, copies every rate entry into a search pool, then calls update, which rebuilds
 * the visible list through updateDetailsLocal. The filter later replaces that visible list with
 * matches from the pool. getView, getHeaderView and getHeaderId all read the shared countries
 * list, so the adapter shows no rows until setDetails has run. Depending on the constructor flag,
 * rows show either values that TimeUtils derives from the available amount and each rate, or the
 * rates themselves formatted with the rate set's currency or denomination.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.belbelio.android.R;
import com.belbelio.android.model.CreditCountry;
import com.belbelio.android.stickylist.StickyListHeadersAdapter;
import com.belbelio.android.util.PriceUtils;
import com.belbelio.android.util.TimeUtils;
import com.belbelio.android.util.Utility;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.internal.innerapi.IAContactsManager;
import com.zalteria.sdk.android.internal.innerapi.vyke.VykeRates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CreditDetailListAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer, Filterable {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Amount passed in at construction and used only in local-rate mode, where each row's texts
     * come from TimeUtils with this amount and the row's rate.
     */
    private float mAvailableAmount = 0.0f;
    /**
     * Chooses the row format in getView. False shows TimeUtils results for the amount; true shows
     * formatted rates and reads mOrgCountryCallingRate.
     */
    private boolean mIsGlobalRate = false;
    private boolean mMakeLowerDenomination = false;

    /**
     * Rate set from the last setDetails call. It is null until then, which makes update do
     * nothing.
     */
    private VykeRates mOrgCountryCallingRate;

    private List<Integer> headerIds = new ArrayList<Integer>();
    /**
     * Section titles in display order: index 0 is the top-countries title and index 1 the
     * all-countries title. getHeaderView picks between them by whether a row has a topCountry.
     */
    private List<String> headerValues = new ArrayList<String>();

    /**
     * Rows currently shown. updateDetailsLocal rebuilds this list, and the filter's results
     * replace it wholesale.
     */
    private List<CreditCountry> countries = new ArrayList<CreditCountry>();
    /**
     * Search pool with one entry per rate-map key. Each key is kept as given and carries no
     * topCountry, so filtered rows all fall under the all-countries title.
     */
    private List<CreditCountry> mOrgCountries = new ArrayList<CreditCountry>();
    private List<IAContactsManager.TopCountry> mOrgTopCountry = new ArrayList<IAContactsManager.TopCountry>();
    /**
     * Longer of the per-minute and per-SMS suffixes, picked in init and appended to the alignment
     * text in global-rate mode.
     */
    private String longSuffix = "";

    /**
     * Caches the row's child views on the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    private static class ViewHolder {
        ImageView flagImage;
        ZalteriaTextView name;
        ZalteriaTextView totalContacts;
        ZalteriaTextView alignmentText;
        ZalteriaTextView mobileMins;
        ZalteriaTextView landLineMins;
        ZalteriaTextView sms;
    }

    class HeaderViewHolder {
        ZalteriaTextView name;
    }

    /**
     * Defaults to local-rate mode.
     */
    public CreditDetailListAdapter(Context context, float availableAmount) {
        this.init(context, availableAmount, false);
    }

    public CreditDetailListAdapter(Context context, float availableAmount, boolean isGlobalRate) {
        this.init(context, availableAmount, isGlobalRate);
    }

    private void init(Context context, float availableAmount, boolean isGlobalRate) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.mIsGlobalRate = isGlobalRate;
        this.mAvailableAmount = availableAmount;

        String minSuffix = Utility.getStringResource(R.string.COMMON_per_minute_suffix);
        String smsSuffix = Utility.getStringResource(R.string.COMMON_per_sms_suffix);

        // The comparison is strict, so suffixes of equal length pick the SMS suffix.
        if (minSuffix.length() > smsSuffix.length()) {
            longSuffix = minSuffix;
        } else {
            longSuffix = smsSuffix;
        }
    }

    /**
     * Orders entries by country display name in the default locale, so each code is turned into
     * its localized name before comparing. If either code is empty, the pair counts as equal.
     */
    private class CountryComparator implements Comparator<CreditCountry> {
        @Override
        public int compare(CreditCountry o1, CreditCountry o2) {
            if (!TextUtils.isEmpty(o1.countryCode) && !TextUtils.isEmpty(o2.countryCode)) {
                Locale locale1 = new Locale("", o1.countryCode);
                Locale locale2 = new Locale("", o2.countryCode);
                return locale1.getDisplayCountry().compareTo(locale2.getDisplayCountry());
            } else {
                return 0;
            }
        }
    }

    /**
     * Uses the same ordering as CountryComparator but on bare code strings; it orders the
     * all-countries section.
     */
    private class NameComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            if (!TextUtils.isEmpty(o1) && !TextUtils.isEmpty(o2)) {
                Locale locale1 = new Locale("", o1);
                Locale locale2 = new Locale("", o2);
                return locale1.getDisplayCountry().compareTo(locale2.getDisplayCountry());
            } else {
                return 0;
            }
        }
    }

    private void sortAccordingToCountry(List<CreditCountry> list) {
        Collections.sort(list, new CountryComparator());
    }

    private void sortAccordingToCountryName(List<String> list) {
        Collections.sort(list, new NameComparator());
    }

    /**
     * Sorts by contact count, highest first. For counts 12 and 5, compare returns 5 - 12 = -7, so
     * 12 sorts ahead.
     */
    private class CountComparator implements Comparator<IAContactsManager.TopCountry> {
        @Override
        public int compare(IAContactsManager.TopCountry o1, IAContactsManager.TopCountry o2) {
            return o2.contactCount - o1.contactCount;
        }
    }

    /**
     * Sorts in place, so the caller's list, here mOrgTopCountry, is reordered too.
     */
    private void sortBasedOnCount(List<IAContactsManager.TopCountry> list) {
        Collections.sort(list, new CountComparator());
    }

    /**
     * Rebuilds countries as two sections. Top countries come first in contact-count order with
     * headerId 0, then every country in the rate map by display name with headerId 1, so a top
     * country appears in both. Entries whose uppercased code has no rates, or an empty rate map,
     * are dropped.
     */
    private void updateDetailsLocal(VykeRates rates, List<IAContactsManager.TopCountry> topCountries) {
        // Replaces all three lists, so any filter result held in countries is discarded.
        countries = new ArrayList<CreditCountry>();
        headerIds = new ArrayList<Integer>();
        headerValues = new ArrayList<String>();

        headerIds.add(0);
        headerValues.add(Utility.getStringResource(R.string.MINUTES_topCountries_section));
        sortBasedOnCount(topCountries);
        HashMap<String, HashMap<String, Double>> countryRates = rates.getRates();

        // With no rate map, the lists keep only the first section title and no rows, and no change
        // is notified.
        if (countryRates == null) return;

        for (int i = 0; i < topCountries.size(); i++) {
            IAContactsManager.TopCountry myCountry = topCountries.get(i);
            // The code is uppercased before lookup, so a top country "gb" is looked up as "GB" and
            // needs an uppercase key in the rate map to be listed.
            String counCode = myCountry.countryCode.toUpperCase();
            HashMap<String, Double> rateRaw = countryRates.get(counCode);
            if (rateRaw == null || rateRaw.isEmpty()) {
                // Skip countries without rates
                continue;
            }

            CreditCountry myCreditCountry = new CreditCountry();
            myCreditCountry.topCountry = myCountry;
            myCreditCountry.headerId = 0;
            myCreditCountry.rates = rateRaw;
            myCreditCountry.countryCode = counCode;
            countries.add(myCreditCountry);
        }

        headerIds.add(topCountries.size());
        headerValues.add(Utility.getStringResource(R.string.MINUTES_allCountries_section));

        // Codes are collected and sorted first, then looked up again after uppercasing. A key that
        // is not already uppercase finds no entry and is skipped.
        List<String> names = new ArrayList<String>();
        for (Map.Entry<String, HashMap<String, Double>> entry : countryRates.entrySet()) {
            names.add(entry.getKey());
        }
        sortAccordingToCountryName(names);

        for (int j = 0; j < names.size(); j++) {
            String counCode = names.get(j);
            if (TextUtils.isEmpty(counCode)) {
                continue;
            }
            counCode = counCode.toUpperCase();
            HashMap<String, Double> rateRaw = countryRates.get(counCode);
            if (rateRaw == null || rateRaw.isEmpty()) {
                // Skip countries without rates
                continue;
            }

            CreditCountry myCreditCountry = new CreditCountry();
            myCreditCountry.topCountry = null;
            myCreditCountry.headerId = 1;
            myCreditCountry.rates = rateRaw;
            myCreditCountry.countryCode = counCode;
            countries.add(myCreditCountry);
        }
        // Listeners are notified only once both sections are built.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Copies headerValues into an array, which gives the section titles in order.
     */
    @Override
    public Object[] getSections() {
        String[] objects = new String[headerValues.size()];
        for (int i = 0; i < headerValues.size(); i++) {
            objects[i] = headerValues.get(i);
        }
        return objects;

    }

    /**
     * Returns -1 for every section, so no section-to-position mapping is offered;
     * getSectionForPosition does the same.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (convertView == null) {
            // Inflates against the parent without attaching, so the row gets the parent's layout
            // params and the list view attaches it itself.
            view = mLayoutInflater.inflate(R.layout.credit_detail_list_row_new, parent, false);

            holder = new ViewHolder();
            holder.flagImage = (ImageView) view.findViewById(R.id.img_country_flag);
            holder.name = (ZalteriaTextView) view.findViewById(R.id.tv_country_name);
            holder.alignmentText = (ZalteriaTextView) view.findViewById(R.id.alignmentText);
            holder.totalContacts = (ZalteriaTextView) view.findViewById(R.id.tv_total_contacts);
            holder.mobileMins = (ZalteriaTextView) view.findViewById(R.id.tv_mobile_mins);
            holder.sms = (ZalteriaTextView) view.findViewById(R.id.tv_sms);
            holder.landLineMins = (ZalteriaTextView) view.findViewById(R.id.tv_landline_mins);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        HashMap<String, Double> winCountryCallingInfo = countries.get(position).rates;
        String winCountryCode = countries.get(position).countryCode;
        // A locale with an empty language and the stored code is region-only, so getDisplayCountry
        // gives the country name in the device's default language.
        Locale loc = new Locale("", winCountryCode);
        String name = loc.getDisplayCountry();

        holder.flagImage.setImageResource(Utility.getFlagResource(winCountryCode));
        holder.name.setText(name);

        // Only rows built from the top-countries list carry a contact count. All-country rows and
        // filter results hide the field.
        if (countries.get(position).topCountry != null) {
            holder.totalContacts.setVisibility(View.VISIBLE);
            holder.totalContacts.setText(countries.get(position).topCountry.contactCount + " " + Utility.getStringResource(R.string.COMMON_contacts));
        } else {
            holder.totalContacts.setVisibility(View.GONE);
        }

        // MOBILE and FIXED are unboxed directly, so every row's rate map must contain both keys.
        // SMS is optional and falls back to 0.
        double mobRate = winCountryCallingInfo.get("MOBILE");
        double landlineRate = winCountryCallingInfo.get("FIXED");
        double smsRate = 0;

        if (winCountryCallingInfo.containsKey("SMS")) {
            smsRate = winCountryCallingInfo.get("SMS");
        }

        // Set rates according to local rate
        if (!mIsGlobalRate) {
            // Each text is the TimeUtils result for the available amount at that rate; the
            // alignment view is not set in this mode.
            holder.mobileMins.setText(TimeUtils.getTotalTime(mAvailableAmount, mobRate));
            holder.landLineMins.setText(TimeUtils.getTotalTime(mAvailableAmount, landlineRate));
            holder.sms.setText(TimeUtils.getTotalSMS(mAvailableAmount, smsRate));
        } else {
            // Set rates according to the configured global currency
            String mobText, landText;
            String smsText;
            // Fixed sample figure. The alignment view shows it followed by the same unit text the
            // rate fields use: the denomination plus the longer suffix, or the currency code.
            String alignText = "888.8";
            // A multiplicant above 1 scales each rate. For example, rate 0.05 with multiplicant
            // 100 gives 5.0 followed by the denomination and the per-minute suffix. Otherwise the
            // raw rate is localized with the currency code.
            if (mOrgCountryCallingRate.getMultiplicant() > 1) {
                mobText = String.format("%.1f", Utility.formatNumber(mobRate * mOrgCountryCallingRate.getMultiplicant())) +
                        mOrgCountryCallingRate.getDenomination() + Utility.getStringResource(R.string.COMMON_per_minute_suffix);
                landText = String.format("%.1f", Utility.formatNumber(landlineRate * mOrgCountryCallingRate.getMultiplicant())) +
                        mOrgCountryCallingRate.getDenomination() + Utility.getStringResource(R.string.COMMON_per_minute_suffix);
                smsText = String.format("%.1f", Utility.formatNumber(smsRate * mOrgCountryCallingRate.getMultiplicant())) +
                        mOrgCountryCallingRate.getDenomination() + Utility.getStringResource(R.string.COMMON_per_sms_suffix);
                alignText += mOrgCountryCallingRate.getDenomination() + longSuffix;
            } else {
                mobText = PriceUtils.getLocalizedValue(Utility.formatNumber(mobRate), 1, true, false, mOrgCountryCallingRate.getCurrencyCode(), false);
                landText = PriceUtils.getLocalizedValue(Utility.formatNumber(landlineRate), 1, true, false, mOrgCountryCallingRate.getCurrencyCode(), false);
                // Only the SMS call passes true as the last argument; the two minute rates pass
                // false.
                smsText = PriceUtils.getLocalizedValue(Utility.formatNumber(smsRate), 1, true, false, mOrgCountryCallingRate.getCurrencyCode(), true);
                alignText += mOrgCountryCallingRate.getCurrencyCode();
            }
            holder.alignmentText.setText(alignText);
            holder.mobileMins.setText(mobText);
            holder.landLineMins.setText(landText);
            holder.sms.setText(smsText);
        }
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // The ids are set in updateDetailsLocal: 0 for top-country rows and 1 for all-country
        // rows. Rows with the same id share a sticky header.
        return (long) countries.get(position).headerId;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.credit_detail_row_header, parent, false);
            holder = new HeaderViewHolder();
            holder.name = (ZalteriaTextView) view.findViewById(R.id.tv_header_name);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }

        // The title is chosen by topCountry rather than headerId, so filtered rows, which have no
        // topCountry, get the all-countries title.
        int index = 0;
        if (countries.get(position).topCountry == null) {
            index = 1;
        }

        holder.name.setText(headerValues.get(index).toUpperCase());
        return view;
    }

    /**
     * Entry point for data. It stores the rate set and the top countries for later update calls,
     * rebuilds the search pool from every rate entry, then refreshes the visible list.
     */
    public void setDetails(VykeRates rates, List<IAContactsManager.TopCountry> topCountries, boolean makeLowerDenomination) {
        mMakeLowerDenomination = makeLowerDenomination;
        mOrgCountryCallingRate = rates;
        mOrgTopCountry = topCountries;
        mOrgCountries = new ArrayList<CreditCountry>();

        HashMap<String, HashMap<String, Double>> countryRates = rates.getRates();

        // With no rate map, the pool stays empty and the visible list is not rebuilt, although the
        // rate set is already stored for a later update.
        if (countryRates == null) return;

        for (Map.Entry<String, HashMap<String, Double>> entry : countryRates.entrySet()) {
            String counCode = entry.getKey();
            CreditCountry tempCountyObj = new CreditCountry();
            tempCountyObj.rates = entry.getValue();
            tempCountyObj.countryCode = entry.getKey();
            mOrgCountries.add(tempCountyObj);
        }
        update();
    }

    /**
     * Rebuilds both sections from the stored data, dropping any filter result. Before setDetails
     * it does nothing.
     */
    public void update() {
        if (mOrgCountryCallingRate == null) {
            return;
        }

        updateDetailsLocal(mOrgCountryCallingRate, mOrgTopCountry);
    }

    @Override
    public Filter getFilter() {
        // A new Filter is made on each call. Android runs performFiltering on a worker thread,
        // where it reads mOrgCountries, and runs publishResults on the UI thread.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults filterResults = new FilterResults();
                List<CreditCountry> tempList = new ArrayList<CreditCountry>();
                // A null or empty query yields an empty list, so clearing the search empties the
                // rows until update is called.
                if (constraint != null && constraint.toString().length() > 0) {
                    for (int i = 0; i < mOrgCountries.size(); i++) {
                        CreditCountry country = mOrgCountries.get(i);
                        // The query is lowercased and matched as a substring of each
                        // CreditCountry's string form.
                        if (country.toString().contains(constraint.toString().toLowerCase())) {
                            tempList.add(country);
                        }
                    }
                }
                filterResults.values = tempList;
                filterResults.count = tempList.size();
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                // The visible list becomes the matches, ordered by display name, so the results
                // lose their section split.
                countries = (ArrayList<CreditCountry>) results.values;
                sortAccordingToCountry(countries);
                notifyDataSetChanged();
            }
        };
    }
}
