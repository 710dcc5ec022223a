/*
 * A singleton holding shared billing state: the chosen SKU, store SKU details and subscription
 * summaries as observable LiveData. It also defines the status values, notification record,
 * platform codes and intent extra keys.
 */
package com.garlenex.fourSecure.billing

import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.SkuDetails
import java.io.Serializable

object BillingData {

    var currentSku: String? = null
    val skuDetailsLiveData = MutableLiveData<List<SkuDetails>>()

    /**
     * Searches the current details list in order and returns the first entry whose sku equals
     * productId, or null when no list is set yet or nothing matches.
     */
    fun getSkuDetail(productId: String): SkuDetails? {
        return skuDetailsLiveData.value?.find { sku ->
            sku.sku == productId
        }
    }

    data class Summary(
        val productId: String, // SKU, product ID
        val price: String,
        val xid :String,
        val expiredDate: String,
        val gracePeriod: String,
        val level: String
    )

    val summaryListLiveData = MutableLiveData<ArrayList<Summary>>()

    enum class BillingStatus {
        PAYMENT_FAILED, GRACE_PERIOD_END, SUBS_CANCELED, SUBS_CHANGED
    }

    data class Notification(
        val status: String,
        val checked: String,
        val expiresDate: String
    ): Serializable

    const val BILLING_PLATFORM_ANDROID = "1"
    const val BILLING_PLATFORM_IOS = "0"

    const val EXTRA_KEY_BILLING_PRODUCT_ID = "billing_product_id"
    const val EXTRA_KEY_BILLING_NOTIFICATION = "billing_notification"
}
