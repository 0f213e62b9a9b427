package com.belbelio.android.ui.adapter;

import com.android.billingclient.api.ProductDetails;
import com.zalteria.sdk.android.ZKGoogleInAppProduct;

/**
 * A top-up product as Google Play describes it (name, price) paired with the server's product of
 * the same id (credit value).
 */
public class GoogleProductItem {

    private final ProductDetails mProductDetails;
    private final ZKGoogleInAppProduct mZKGoogleInAppProduct;

    public GoogleProductItem(ProductDetails productDetails, ZKGoogleInAppProduct zkGoogleInAppProduct) {
        mProductDetails = productDetails;
        mZKGoogleInAppProduct = zkGoogleInAppProduct;
    }

    public ProductDetails getProductDetails() {
        return mProductDetails;
    }

    public ZKGoogleInAppProduct getZKGoogleInAppProduct() {
        return mZKGoogleInAppProduct;
    }
}
