package com.garlenex.fourSecure.billing

import android.app.Activity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.garlenex.fourSecure.helpers.LogUtils

/**
 * The app's side of in-app billing. Google Play Billing can't be had here (its stand-in in
 * stubs/billing has no store behind it), so this answers "unpaid": the store offers no products
 * (an empty SKU detail list is posted), knows no purchases, and a billing flow ends at once as if
 * the user had cancelled it. Paid state therefore comes only from the server's answers.
 */
class BillingManager private constructor() {

    interface OnAcknowledgeListener {
        /** A purchase arrived from the store and waits for receipt verification. */
        fun onAcknowledge(purchase: Purchase)

        /** The store acknowledged a verified purchase. */
        fun onSuccess()
    }

    /** Subscription periods, as SkuDetails.subscriptionPeriod writes them (ISO 8601). */
    enum class SubscriptionPeriod { P1W, P1M, P1Y }

    private var mOnAcknowledgeListener: OnAcknowledgeListener? = null
    private var mIsConnected = false

    fun setOnAcknowledgeListener(listener: OnAcknowledgeListener?) {
        mOnAcknowledgeListener = listener
    }

    /** Opens the connection to the store; with no store the manager stays disconnected. */
    fun startPlayStoreConnections() {
        mIsConnected = false
        LogUtils.d(TAG, "[IAP] no store available: billing answers unpaid")
    }

    fun endPlayStoreConnections() {
        mIsConnected = false
    }

    /**
     * Asks the store for the details of the given products and posts them to
     * BillingData.skuDetailsLiveData. The store offers none, so an empty list is posted.
     */
    fun querySkuDetailsAsync(skuType: String, skuList: List<String>) {
        LogUtils.d(TAG, "[IAP] querySkuDetailsAsync $skuType $skuList: no products")
        BillingData.skuDetailsLiveData.postValue(emptyList<SkuDetails>())
    }

    /**
     * Starts the store's purchase (or plan change from oldSku) of skuDetails. No store answers, so
     * nothing is bought and no listener is called, as when the user cancels.
     */
    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails, oldSku: String?) {
        LogUtils.d(TAG, "[IAP] launchBillingFlow ${skuDetails.sku} (from $oldSku): no store, cancelled")
    }

    /**
     * Acknowledges a verified purchase to the store; only a connected store can, and then the
     * listener's onSuccess follows.
     */
    fun acknowledgePurchase(purchase: Purchase) {
        if (!mIsConnected) {
            LogUtils.w(TAG, "[IAP] acknowledgePurchase ${purchase.orderId}: not connected")
            return
        }
        mOnAcknowledgeListener?.onSuccess()
    }

    companion object {
        private const val TAG = "[BillingManager]"
        private val sInstance: BillingManager by lazy { BillingManager() }

        fun getInstance(): BillingManager = sInstance
    }
}
