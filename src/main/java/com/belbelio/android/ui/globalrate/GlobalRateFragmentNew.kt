/*
 * Shows per-country call rates in a searchable list. onViewCreated finds the views, wires the
 * search animations and list decorations, then calls updateList, which fetches rates for the
 * default currency off the main thread. Each batch of rates passes through updateCurrency, which
 * stores it in vykeRates and calls getTopCountries; that method pairs the rates with the top
 * countries and hands both to the adapter on the UI thread. Typing in the search field filters the
 * adapter, and the button animations open and close the search mode.
 */
package com.belbelio.android.ui.globalrate

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager

import androidx.compose.runtime.internal.StabilityInferred
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belbelio.android.R
import com.belbelio.android.ui.fragments.BaseFragment
import com.belbelio.android.ui.helper.SeparatorDecoration
import com.belbelio.android.ui.helper.StickyItemDecoration
import com.belbelio.android.util.CurrencyUtils
import com.belbelio.android.util.Utility
import com.belbelio.android.util.ZalteriaUIUtil
import com.belbelio.android.widget.ZalteriaButton
import com.belbelio.android.widget.ZalteriaEditText
import com.zalteria.sdk.android.internal.innerapi.IAVykeModuleManager
import com.zalteria.sdk.android.internal.innerapi.InnerAPI
import com.zalteria.sdk.android.internal.innerapi.vyke.VykeRates

@StabilityInferred(parameters = 0)
class GlobalRateFragmentNew : BaseFragment() {
    /**
     * A single adapter instance is shared by the text filter, both item decorations and every
     * update, so replacing it would leave those holding the old one.
     */
    private val adapter = GlobalRateAdapter()
    /**
     * Latest rates received; stays null until updateList delivers some, and getTopCountries does
     * nothing while it is null.
     */
    private var vykeRates: VykeRates? = null
    private var searchEt: ZalteriaEditText? = null
    private var button: ZalteriaButton? = null
    private var recyclerView: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_global_rate_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val openSearchAnim = AnimationUtils.loadAnimation(mActivity, R.anim.slide_right)
        searchEt = view.findViewById(R.id.searchEt)
        button = view.findViewById(R.id.button)
        recyclerView = view.findViewById(R.id.recyclerView)
        searchEt?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The whole current text goes to the filter on every change, so clearing the field
                // filters with an empty query.
                adapter.filter.filter(s)
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })
        val closeSearchAnim = AnimationUtils.loadAnimation(mActivity, R.anim.slide_left)
        closeSearchAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                button?.visibility = View.VISIBLE
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationStart(animation: Animation) {

            }

        })
        // Gaining focus on the search field plays slide_left on the button and makes the button
        // visible once that animation ends.
        searchEt?.setOnFocusChangeListener { _, b ->
            if (b) {
                button?.startAnimation(closeSearchAnim)
            }
        }
        openSearchAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation) {
                // After slide_right ends, the button is hidden and the text is cleared, which
                // re-runs the filter with empty text. Focus is then requested for the list,
                // pulling it off the search field.
                button?.visibility = View.GONE
                searchEt?.setText("")
                hideKeyBoard()
                recyclerView?.requestFocus()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationStart(animation: Animation) {

            }

        })
        button?.setOnClickListener {
            button?.startAnimation(openSearchAnim)
        }
        // The device currency code, replaced when unsupported, is lowercased before it reaches the
        // rate queries.
        val currency =
            CurrencyUtils.getDefaultCurrencyIfProvidedNotSupported(Utility.getDefaultCurrencyCode())

        recyclerView?.layoutManager =
            LinearLayoutManager(mActivity)
        recyclerView?.addItemDecoration(StickyItemDecoration(adapter))
        recyclerView?.addItemDecoration(
            SeparatorDecoration(
                ContextCompat.getColor(
                    mActivity, R.color.list_item_header_color
                )
            )
        )
        recyclerView?.adapter = adapter

        updateList(currency.lowercase())
    }

    private fun getTopCountries(refresh: Boolean) {
        mActivity ?: return

        var topCountries = InnerAPI.getContactsManager().queryTopCountries()
        // Reading the field once into a local keeps the value that passed the null check identical
        // to the one posted to the UI thread, even if updateCurrency replaces the field meanwhile.
        val vykeRates = vykeRates

        if (topCountries == null || vykeRates == null) {
            return
        }


        // The return value is ignored, so the ordering has to happen on the list that is passed
        // in.
        ZalteriaUIUtil.sortAccordingToCount(topCountries)

        // Checked again because the fragment may have lost its activity while the countries were
        // queried and sorted.
        if (mActivity == null) {
            return
        }
        // Callers run on a worker thread or inside a network callback, so the adapter is only
        // touched on the UI thread.
        mActivity!!.runOnUiThread {
            adapter.update(vykeRates, topCountries)
        }


    }

    private fun hideKeyBoard() {
        val inputMethodManager: InputMethodManager =
            mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is closed through the search field's window token, which is null when
        // searchEt was not found.
        inputMethodManager.hideSoftInputFromWindow(searchEt?.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    /**
     * Passing null, which is also the default, clears the stored rates, so the following
     * getTopCountries call returns without updating the list.
     */
    fun updateCurrency(rates: VykeRates? = null) {
        vykeRates = rates
        getTopCountries(false)
    }

    private fun updateList(newCurrency: String) {
        // Cached rates are applied first so the list can fill quickly. The network result then
        // replaces them through the same updateCurrency path; if the cache returns null, nothing
        // shows until the network answers.
        object : Thread() {
            override fun run() {
                val localRates =
                    InnerAPI.getVykeManager().getCallPricesForAllCountriesLocally(newCurrency)
                updateCurrency(localRates)

                InnerAPI.getVykeManager()
                    .getCallPricesForAllCountriesFromNetwork(newCurrency,
                        object : IAVykeModuleManager.GetCallPricesCallback {
                            override fun onError(errorcode: Int, message: String) {
                                if (mActivity == null) {
                                    return
                                }
                                mActivity?.runOnUiThread {
                                }
                            }

                            override fun onSuccess(rates: VykeRates?) {
                                // A null result here also clears vykeRates and leaves the list
                                // unchanged.
                                updateCurrency(rates)
                            }

                        })
            }
        }.start()
    }
}
