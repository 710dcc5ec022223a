/*
 * Shows the Premium Plus service screen: a list of tip rows built from string resources and, when
 * the flavor enables in-app purchase, a subscription button with purchase acknowledgement
 * handling. onCreateView inflates the layout and runs initUi, which fills the tips, wires the
 * purchase button and registers an acknowledge listener on the shared BillingManager. That
 * listener has the server verify each unacknowledged purchase before acknowledging it with
 * billing. On success it either restarts the app at panel selection or asks the user to log out.
 */
package com.garlenex.fourSecure.drawerMenu.service.premiumPlus

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.billing.BillingData
import com.garlenex.fourSecure.billing.BillingManager
import com.garlenex.fourSecure.billing.BillingManager.Companion.getInstance
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.login.PanelSelectionActivity

import org.json.JSONObject

class ServicePremiumPlusDefaultFragment : CommandFragment() {
    companion object {
        fun newInstance(): ServicePremiumPlusDefaultFragment {
            return ServicePremiumPlusDefaultFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_service_premium_plus_default, container, false)
        initUi(view)
        return view
    }

    /**
     * Builds one row per tip index from 0 to premiumPlusTipCount minus one, leaving out filtered
     * and empty tips, and sets up purchase handling only for flavors with in-app purchase enabled.
     */
    private fun initUi(view: View) {
        val serviceTipsBlock: ViewGroup = view.findViewById(R.id.service_tips_block)
        val inflater: LayoutInflater = LayoutInflater.from(requireContext())

        for (tipIndex in 0 until FlavorFactory.getFlavorInstance().premiumPlusTipCount) {
            // The skip list holds one-based tip numbers, hence tipIndex + 1; e.g. with
            // sXML_Version 6 and a list containing 3, tipIndex 2 is skipped, while with any other
            // version no tip is skipped here.
            if (GlobalInfo.sXML_Version == 6 && tipIndex + 1 in FlavorFactory.getFlavorInstance().skipPremiumPlusTipList) {
                continue
            }
            // Relies on the tip string resources having consecutive ids starting at
            // v2_service_premium_plus_tip_1, so tipIndex 2 reads the id two past it.
            val tipString = getString(R.string.v2_service_premium_plus_tip_1 + tipIndex)
            // An empty tip string adds no row.
            if (tipString.isNotEmpty()) {
                // Inflated without a parent, so the row's root layout attributes are not applied
                // and addView gives it default params for serviceTipsBlock.
                val tipRow: View? = inflater.inflate(R.layout.service_tip_row, null, false)
                val tipCheck: ImageView = tipRow?.findViewById(R.id.tip_check)!!
                // Only the first row hides its check icon; every later row shows it.
                tipCheck.visibility = if (tipIndex == 0) ViewGroup.GONE else ViewGroup.VISIBLE

                val tipText: TextView = tipRow.findViewById(R.id.tip_text)
                tipText.text = tipString
                serviceTipsBlock.addView(tipRow)
            }
        }

        if (FlavorFactory.getFlavorInstance().isEnableInAppPurchase) {
            initPurchaseButton(view)

            // Add listener for billingManager
            getInstance().setOnAcknowledgeListener(object :
                BillingManager.OnAcknowledgeListener {
                // Already acknowledged purchases are ignored; any other purchase is first posted
                // for receipt verification together with sMacID before billing acknowledges it.
                override fun onAcknowledge(purchase: Purchase) {
                    if (!purchase.isAcknowledged) {
                        ApiCommandSender(this@ServicePremiumPlusDefaultFragment).doPostBillingVerifyReceipt(
                            GlobalInfo.sMacID,
                            purchase,
                            true,
                            object : ApiCommandSender.OnSendCommandListener {
                                override fun onPreExecute() {
                                }

                                override fun onResponse(
                                    responseJsonObject: JSONObject,
                                    referencedFragment: CommandFragment
                                ) {
                                    // Acknowledges with billing only when the server response
                                    // passes the check; otherwise the helper shows a server error
                                    // toast and the purchase stays unacknowledged.
                                    if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                                        getInstance().acknowledgePurchase(purchase)
                                    }
                                }

                                override fun onErrorResponse(
                                    volleyError: VolleyError,
                                    referencedFragment: CommandFragment,
                                    command: String
                                ) {
                                    TODO("not implemented")
                                }
                            })
                    }
                }

                // Multi-panel flavors restart at PanelSelectionActivity with CLEAR_TASK and
                // NEW_TASK, which clears the current task's back stack; single-panel flavors
                // instead get a logout confirmation that cannot be cancelled.
                override fun onSuccess() {
                    if (!FlavorFactory.getFlavorInstance().isEnableSinglePanel) {
                        startNewActivity(true, PanelSelectionActivity.newIntent(requireContext()).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        })
                    } else {
                        (activity as? SingleFragmentActivity)?.let {
                            // Skips the dialog when the activity is already finishing.
                            if (!it.isFinishing) {
                                UIHelper.logoutWithConfirmDialog(it, isCancelable = false)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Looks up SkuDetails by the billing_product_id extra of the hosting activity's intent; only
     * when it is found is the button labelled with price, currency and period and given a click
     * handler.
     */
    private fun initPurchaseButton(v: View) {
        val purchaseButton: Button = v.findViewById(R.id.purchase_button)
        // toString turns a missing extra into the text null, and that string is then used for both
        // the lookup and the currentSku comparison below.
        val skuDetailsJson: String = requireActivity().intent.getStringExtra("billing_product_id")
            .toString()
        val skuDetail: SkuDetails? = BillingData.getSkuDetail(skuDetailsJson)
        skuDetail?.let {
            // Maps the subscription period code to display text: P1M uses v2_month, and any
            // unrecognized period gives an empty string.
            val period: String = with(it.subscriptionPeriod) {
                when {
                    this == BillingManager.SubscriptionPeriod.P1W.toString() -> {
                        TODO("[IAP] Need the string key for weekly")
                    }
                    this == BillingManager.SubscriptionPeriod.P1M.toString() -> {
                        getString(R.string.v2_month)
                    }
                    this == BillingManager.SubscriptionPeriod.P1Y.toString() -> {
                        TODO("[IAP] Need the string key for yearly")
                    }
                    else -> {""}
                }
            }

            // For example, price "$4.99", currency code "USD" and a monthly period give "$4.99 USD
            // / " followed by the v2_month text.
            purchaseButton.text = String.format(
                "%s %s / %s", it.price,
                it.priceCurrencyCode, period
            )

            purchaseButton.setOnClickListener {
                // Only platform type "1" may start the billing flow; any other value shows the
                // mismatch message instead.
                if (GlobalInfo.sPlatformType != "1") {
                    showDialog(R.string.v2_mg_iap_subscription_manage_os_mismatch)
                } else {
                    getInstance().launchBillingFlow(requireActivity(), skuDetail, BillingData.currentSku)
                }
            }
        }

        // If user already has these products, hide the button
        purchaseButton.visibility =
            if (BillingData.currentSku == skuDetailsJson) View.GONE else View.VISIBLE
    }

    /**
     * Shows a common dialog with OK and Cancel button texts and the message read from msgRes.
     */
    private fun showDialog(msgRes: Int, confirmCallback: (() -> Unit)? = null) {
        DialogUtils.showCommonDialog(
            requireContext(),
            positiveButtonText = getString(R.string.v2_ok),
            negativeButtonText = getString(R.string.v2_cancel),
            message = getString(msgRes)
        )
    }
}
