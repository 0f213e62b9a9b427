/*
 * Builds a RecyclerView list of call and SMS rates per country, grouped under sticky section
 * headers and searchable by country name. update turns a VykeRates table and a list of top
 * countries into rows: a top-countries header with those countries ordered by contact count, then
 * an all-countries header with every country sorted by display name. getRateModel formats each row
 * either as prices in the rate currency or, when isForGlobalRate is false, as the time and SMS
 * count that availableAmount buys. Finished rows go to both list, which is what the adapter shows,
 * and cacheList, which the filter reads under a lock. The filter writes its result back into list,
 * so the next update replaces any filtered view.
 */
package com.belbelio.android.ui.globalrate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.belbelio.android.R
import com.belbelio.android.ui.helper.StickyHeaderInterface
import com.belbelio.android.util.TimeUtils
import com.belbelio.android.util.Utility
import com.belbelio.android.widget.ZalteriaTextView
import com.zalteria.sdk.android.internal.innerapi.IAContactsManager
import com.zalteria.sdk.android.internal.innerapi.vyke.VykeRates
import java.util.Locale

class GlobalRateAdapter : RecyclerView.Adapter<GlobalRateAdapter.BaseViewHolder>(), StickyHeaderInterface, Filterable {

    /**
     * Chooses the row format in getRateModel. It is read only while update runs, so it must be set
     * before calling update.
     */
    var isForGlobalRate = true
    /**
     * Balance passed to TimeUtils with each rate, and only when isForGlobalRate is false.
     */
    var availableAmount = 0.0
    /**
     * Rows currently on screen. Every position-based override indexes into this list, so it must
     * change only together with a notify call.
     */
    private val list = ArrayList<GlobalRateModel>()
    /**
     * Full unfiltered row set. Access is synchronized because performFiltering copies it off the
     * main thread.
     */
    private val cacheList = ArrayList<GlobalRateModel>()

    /**
     * Returns without touching either list when rates.rates is null, so the previous rows stay on
     * screen.
     */
    fun update(rates: VykeRates, topCountries: List<IAContactsManager.TopCountry>) {
        val countryRates = rates.rates ?: return
        val multiplicant = rates.multiplicant.toDouble()
        val denomination = rates.denomination
        val minSuffix = Utility.getStringResource(R.string.COMMON_per_minute_suffix)
        val smsSuffix = Utility.getStringResource(R.string.COMMON_per_sms_suffix)
        val totalContacts = Utility.getStringResource(R.string.COMMON_contacts)
        // The longer suffix goes into the alignment text, so each row reserves width for the wider
        // one. On a tie, smsSuffix is chosen.
        val longestString = if (minSuffix.length > smsSuffix.length) {
            minSuffix
        } else {
            smsSuffix
        }
        // This local list shadows the field, so the displayed rows stay unchanged until it is
        // fully built.
        val list = ArrayList<GlobalRateModel>()
        list.add(
            GlobalRateModel(
                isHeader = true,
                headerName = Utility.getStringResource(R.string.MINUTES_topCountries_section)
            )
        )
        // Countries with the most contacts come first. A country with no non-empty rate map is
        // skipped, which can leave this section with only its header. A top country also shows up
        // again in the all-countries section, because the loop below walks every rate entry.
        topCountries.sortedByDescending { it.contactCount }.forEach { country ->
            val countryCode = country.countryCode.uppercase()
            val rateMap = countryRates[countryCode]
            if (rateMap.isNullOrEmpty()) {
                return@forEach
            }
            // copy adds the count text, for example "12" followed by the contacts string, to the
            // row built by getRateModel.
            getRateModel(
                rates,
                rateMap,
                denomination,
                minSuffix,
                smsSuffix,
                countryCode,
                multiplicant,
                longestString
            )?.let { list.add(it.copy(topContacts = "${country.contactCount} $totalContacts")) }
        }
        list.add(
            GlobalRateModel(
                isHeader = true,
                headerName = Utility.getStringResource(R.string.MINUTES_allCountries_section)
            )
        )
        // Non-top rows are collected separately so that only this section is sorted by name.
        val cacheNonTopList: ArrayList<GlobalRateModel> = ArrayList()
        countryRates
            .forEach {
                val countryCode = it.key.uppercase()
                val map = it.value
                if (map.isNullOrEmpty()) {
                    return@forEach
                }
                val rateModel =
                    getRateModel(
                        rates,
                        map,
                        denomination,
                        minSuffix,
                        smsSuffix,
                        countryCode,
                        multiplicant,
                        longestString
                    )
                rateModel?.let { cacheNonTopList.add(it) }
            }
        list.addAll(cacheNonTopList.sortedBy { it.countyName })
        // The lock makes a concurrent filter copy see either the old rows or the complete new set.
        synchronized(cacheList) {
            cacheList.clear()
            cacheList.addAll(list)
        }
        this.list.clear()
        this.list.addAll(list)
        System.out.println("list size ${this.list.size}")
        // A full refresh is used because the row count and section layout can change completely.
        notifyDataSetChanged()
    }

    private fun getRateModel(
        rates: VykeRates,
        map: HashMap<String, Double>?,
        denomination: String?,
        minSuffix: String,
        smsSuffix: String?,
        countryCode: String,
        multiplicant: Double,
        longestString: String?
    ): GlobalRateModel? {
        if (map.isNullOrEmpty()) {
            return null
        }
        // A missing rate type becomes 0.0, so the row is still built and shows a zero value.
        val mobileRate = map["MOBILE"] ?: 0.0
        val fixedRate = map["FIXED"] ?: 0.0
        val smsRate = map["SMS"] ?: 0.0
        val formatMobile: String
        val formatFixedLine: String
        val formatSMS: String
        val alignmentTxt: String
        if (!isForGlobalRate) {
            formatMobile = TimeUtils.getTotalTime(availableAmount, mobileRate)
            formatFixedLine = TimeUtils.getTotalTime(availableAmount, fixedRate)
            formatSMS = TimeUtils.getTotalSMS(availableAmount, smsRate)
            // This text acts as a width template with placeholder digits and the longest suffix.
            // It is not real data.
            alignmentTxt = "88888$longestString"
        } else {
            val currencyCode = rates.currencyCode
            val preSymbolCC = Utility.getResource()
                .getStringArray(R.array.preCountryCodes)
            val postSymbolCC = Utility.getResource()
                .getStringArray(R.array.postCountryCodes)
            val twoDecimalAllowedCC = Utility.getResource()
                .getStringArray(R.array.twoDecimalCountryCodes)
            var preSymbol: String? = ""
            // A leading symbol is used only when multiplicant is at most 1 and the currency
            // appears in the pre list. The denomination is preferred, with the currency code as
            // the fallback.
            if (multiplicant <= 1 && preSymbolCC.contains(currencyCode)) {
                preSymbol = if (denomination != null) denomination else currencyCode
            }
            var postSymbol: String? = ""
            // postSymbol stays empty only when the currency is not in the post list and a leading
            // symbol was set. For example, a currency in neither list gets no leading symbol and
            // so gets a trailing one, while a currency in both lists gets both.
            if (!postSymbolCC.contains(currencyCode) && !preSymbol.isNullOrEmpty()) {
            } else {
                postSymbol = if (denomination != null) denomination else currencyCode
            }

            // Two decimals apply only to currencies in the two-decimal list with multiplicant at
            // most 1. Every other case gets one decimal.
            val decimalCount: Int = when {
                multiplicant > 1 -> {
                    1
                }
                twoDecimalAllowedCC.contains(currencyCode) -> {
                    2
                }
                else -> {
                    1
                }
            }
            // For example, 2 decimals gives "%.2f". String.format uses the default locale, so the
            // decimal separator can be a comma.
            val stringFormat = "%.${decimalCount}f"
            // Each rate is scaled by multiplicant before rounding. For example, 0.05 with
            // multiplicant 1 and 2 decimals formats as "0.05".
            val mobileValue = String
                .format(
                    stringFormat,
                    Utility.formatNumberWitDecimalCount(mobileRate * multiplicant, decimalCount)
                )
            val fixedLineValue = String
                .format(
                    stringFormat,
                    Utility.formatNumberWitDecimalCount(fixedRate * multiplicant, decimalCount)
                )
            val smsValue = String
                .format(
                    stringFormat,
                    Utility.formatNumberWitDecimalCount(smsRate * multiplicant, decimalCount)
                )
            // Parts are joined as prefix, value, trailing symbol, suffix. For example, an empty
            // prefix, "0.05", "USD" and the per-minute suffix are joined in that order.
            formatMobile = preSymbol + mobileValue + postSymbol + minSuffix
            formatFixedLine = preSymbol + fixedLineValue + postSymbol + minSuffix
            formatSMS = preSymbol + smsValue + postSymbol + smsSuffix
            // Width template built from placeholder digits, the currency code, the capitalized
            // longest suffix and a trailing "S".
            alignmentTxt = "${"888.8" + rates.currencyCode + longestString?.capitalize()}S"
        }
        // The row name is the region's display name in the default locale, built from the
        // upper-cased country code.
        return GlobalRateModel(
            isHeader = false,
            countyName = Locale("", countryCode).displayName,
            countryCode = countryCode,
            mobileRate = formatMobile,
            smsRate = formatSMS,
            fixedLineRate = formatFixedLine,
            alignmentTxt = alignmentTxt
        )
    }

    /**
     * Lets the sticky-header helper decide whether a position is a section header.
     */
    override fun isHeader(position: Int): Boolean {
        return list[position].isHeader
    }

    override fun bindHeaderData(header: View?, headerPosition: Int) {
        header?.findViewById<ZalteriaTextView>(R.id.tv_header_name)?.text =
            list[headerPosition].headerName
    }

    /**
     * Walks backward to the nearest header and returns -1 if there is none. For example, with rows
     * [H, A, B, H, C], item 2 gives 0 and item 4 gives 3.
     */
    override fun getHeaderPositionForItem(itemPosition: Int): Int {
        var position = itemPosition
        while (position > -1) {
            if (isHeader(position)) {
                return position
            }
            position -= 1
        }
        return -1
    }

    override fun getHeaderLayout(headerPosition: Int): Int {
        return R.layout.credit_detail_row_header
    }

    /**
     * Header rows are type 0 and all other rows are type 1. onCreateViewHolder relies on these
     * exact values.
     */
    override fun getItemViewType(position: Int): Int {
        return if (!list[position].isHeader) {
            1
        } else {
            0
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        val curr = list[position]
        holder.bind(curr)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // Type 0 inflates the header layout, which is the same layout getHeaderLayout reports for
        // sticky headers.
        return if (viewType == 0) {
            HeaderViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.credit_detail_row_header, parent, false)
            )
        } else {
            ItemViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.credit_detail_list_row_new, parent, false)
            )
        }
    }

    /**
     * Lets onBindViewHolder bind any row without checking its type.
     */
    abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(globalRateModel: GlobalRateModel)
    }

    class HeaderViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var name: ZalteriaTextView = itemView.findViewById<ZalteriaTextView>(R.id.tv_header_name)
        override fun bind(globalRateModel: GlobalRateModel) {
            name.text = globalRateModel.headerName
        }
    }

    class ItemViewHolder(itemView: View) : BaseViewHolder(itemView) {
        var flagImage: ImageView = itemView.findViewById<ImageView>(R.id.img_country_flag)
        var countryNameTv: ZalteriaTextView = itemView.findViewById<ZalteriaTextView>(R.id.tv_country_name)
        var alignmentText: ZalteriaTextView = itemView.findViewById<ZalteriaTextView>(R.id.alignmentText)
        var totalContacts: ZalteriaTextView = itemView.findViewById<ZalteriaTextView>(R.id.tv_total_contacts)
        var mobilePriceTv: ZalteriaTextView = itemView.findViewById<ZalteriaTextView>(R.id.tv_mobile_mins)
        var smsPriceTv: ZalteriaTextView = itemView.findViewById<ZalteriaTextView>(R.id.tv_sms)
        var fixedPriceTv: ZalteriaTextView = itemView.findViewById<ZalteriaTextView>(R.id.tv_landline_mins)
        override fun bind(globalRateModel: GlobalRateModel) {
            flagImage.setImageResource(Utility.getFlagResource(globalRateModel.countryCode))
            countryNameTv.text = globalRateModel.countyName
            alignmentText.text = globalRateModel.alignmentTxt
            totalContacts.text = globalRateModel.topContacts
            mobilePriceTv.text = globalRateModel.mobileRate
            smsPriceTv.text = globalRateModel.smsRate
            fixedPriceTv.text = globalRateModel.fixedLineRate
            // Only top-country rows carry a contact count, so the count view is hidden on all
            // other rows.
            totalContacts.visibility =
                if (!globalRateModel.topContacts.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
    }


    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val resultList = FilterResults()
                val filteredArrList = ArrayList<GlobalRateModel>()
                // The cache is copied under the lock, and the matching then runs on the copy
                // without holding the lock.
                val sourceList = synchronized(cacheList) { ArrayList(cacheList) }
                // An empty query restores every row, headers included.
                if (constraint.isNullOrEmpty()) {
                    filteredArrList.addAll(sourceList)
                } else {
                    // tmpFilteredList holds the current section: its header followed by its
                    // matches. When the next header arrives, a section holding only its header is
                    // dropped. For example, with "ger" and sections [Top, Spain] [All, Spain,
                    // Germany], the result is [All, Germany].
                    val tmpFilteredList = ArrayList<GlobalRateModel>()
                    sourceList.forEach {
                        if (it.isHeader || it.countyName?.contains(
                                constraint,
                                ignoreCase = true
                            ) == true
                        ) {
                            if (it.isHeader) {
                                if (tmpFilteredList.size <= 1) {
                                    tmpFilteredList.clear()
                                }
                                filteredArrList.addAll(tmpFilteredList)
                                tmpFilteredList.clear()
                            }
                            tmpFilteredList.add(it)
                        }
                    }
                    // Flushes the last section, which has no following header to trigger the
                    // check.
                    if (tmpFilteredList.size <= 1) {
                        tmpFilteredList.clear()
                    }
                    filteredArrList.addAll(tmpFilteredList)
                }
                resultList.values = filteredArrList
                resultList.count = filteredArrList.size
                return resultList
            }


            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // performFiltering always stores an ArrayList in values, and the displayed list is
                // replaced with it.
                val tempList = results?.values as ArrayList<GlobalRateModel>
                list.clear()
                list.addAll(tempList)
                notifyDataSetChanged()
            }
        }
    }

}
