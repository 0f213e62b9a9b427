/*
 * Describes one row of the rate list. A row is either a header carrying headerName or a country
 * carrying the rate strings; every field has a default, so callers set only what that row needs.
 */
package com.belbelio.android.ui.globalrate

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class GlobalRateModel(
    val isHeader: Boolean = false,
    val headerName: String? = null,
    val countyName: String? = null,
    val countryCode: String? = null,
    val topContacts: String? = null,
    val mobileRate: String? = null,
    val fixedLineRate: String? = null,
    val smsRate: String? = null,
    val alignmentTxt: String? = null,
)
