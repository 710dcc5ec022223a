/*
 * Builds the premium service screen: it inflates the layout, adds one row per premium tip drawn
 * from consecutive string resources, and, when the flavor enables in-app purchase, sets up a
 * priced purchase button and registers a listener on the shared BillingManager. On an
 * unacknowledged purchase, that listener sends the receipt to the server through ApiCommandSender.
 * It acknowledges the purchase with BillingManager only after the server response passes
 * checkCommandResponseAndShowServerErrorToast. On success it either restarts at panel selection
 * or, in single-panel mode, offers logout.
 */
package com.garlenex.fourSecure.drawerMenu.service.premium

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.billing.BillingData
import com.garlenex.fourSecure.billing.BillingManager
import com.garlenex.fourSecure.command.ApiCommandSender
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.login.PanelSelectionActivity
import org.json.JSONObject

/**
 * Extends CommandFragment so it can be passed to ApiCommandSender as the referenced fragment and
 * can use the inherited response check and mDialogs list.
 */
class ServicePremiumDefaultFragment : CommandFragment() {

    companion object {
        /**
         * Takes no arguments; the product to sell is read later from the hosting activity's intent
         * extra "billing_product_id".
         */
        fun newInstance(): ServicePremiumDefaultFragment {
            return ServicePremiumDefaultFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_service_premium_default, container, false)
        // Everything is wired here before the view is returned, so the tip rows and purchase
        // button exist as soon as the view is attached.
        initUi(view)
        return view
    }

    private fun initUi(view: View) {
        val premiumTipsBlock = view.findViewById<ViewGroup>(R.id.service_tips_block)

        val layoutInflater = LayoutInflater.from(requireContext())

        for (i in 0 until FlavorFactory.getFlavorInstance().getPremiumTipCount()) {
            // The skip list holds 1-based tip numbers, hence i + 1, and it is consulted only when
            // sXML_Version equals 6. For example, with a tip count of 4 and a skip list containing
            // 2, i = 1 is skipped and tips 1, 3 and 4 are shown.
            if (GlobalInfo.sXML_Version == 6 && FlavorFactory.getFlavorInstance().getSkipPremiumTipList().contains(i + 1)) {
                continue
            }
            // Tip strings are consecutive resource ids starting at the first tip
            val text: String = getString(R.string.v2_service_premium_tip_1 + i)
            // A tip whose string resolves to empty adds no row, so a flavor can drop a tip by
            // leaving its text blank.
            if (text.isNotEmpty()) {
                // Inflated without a parent; the row gets its container layout params only when
                // addView attaches it.
                val tipView = layoutInflater.inflate(R.layout.service_tip_row, null, false)
                val tipImageView = tipView.findViewById<ImageView>(R.id.tip_check)
                // Only the first row hides its check image; every later row shows it.
                tipImageView.visibility = if (i == 0) View.GONE else View.VISIBLE
                val tipTextView = tipView.findViewById<TextView>(R.id.tip_text)
                tipTextView.text = text
                premiumTipsBlock.addView(tipView)
            }
        }
        if(FlavorFactory.getFlavorInstance().isEnableInAppPurchase()) {
            initPurchaseButton(view);
            BillingManager.getInstance().setOnAcknowledgeListener(object : BillingManager.OnAcknowledgeListener {
                override fun onAcknowledge(purchase: Purchase) {
                    // Already acknowledged purchases are not re-sent to the server.
                    if (!purchase.isAcknowledged) {
                        val commandSender = ApiCommandSender(this@ServicePremiumDefaultFragment)
                        commandSender.doPostBillingVerifyReceipt(GlobalInfo.sMacID, purchase, true, object : ApiCommandSender.OnSendCommandListener {
                            override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {
                                TODO("not implemented")
                            }

                            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                                // The purchase is acknowledged only after the server has verified
                                // the receipt and the response check passes.
                                if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                                    BillingManager.getInstance().acknowledgePurchase(purchase)
                                }
                            }

                            override fun onPreExecute() {

                            }
                        });
                    }
                }

                override fun onSuccess() {
                    if(!FlavorFactory.getFlavorInstance().isEnableSinglePanel()){
                        // CLEAR_TASK together with NEW_TASK drops the whole back stack, so Back
                        // cannot return to this purchase screen.
                        startNewActivity(true, PanelSelectionActivity.newIntent(requireContext()).apply {
                            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        })
                    }else {
                        // The safe cast yields null if the fragment is detached or hosted
                        // elsewhere, and the finishing check avoids showing a dialog on a closing
                        // activity.
                        val activity = getActivity() as? SingleFragmentActivity
                        if (activity != null && !activity.isFinishing) {
                            UIHelper.logoutWithConfirmDialog(activity, false)
                        }
                    }
                }

            });
        }
    }

    private fun initPurchaseButton(v: View) {
        val purchaseButton = v.findViewById<Button>(R.id.purchase_button)
        val productId = requireActivity().intent.getStringExtra("billing_product_id")
            .toString()
        val productDetail: SkuDetails? =
            BillingData.getSkuDetail(productId)
        // The label and click handler are set only when BillingData has details for this product
        // id, while the visibility below is set either way.
        productDetail?.let {
            val period = productDetail.subscriptionPeriod
            val periodStr: String
            // The period is matched against the enum names as strings. For example, "P1M" gives
            // the v2_month text, and an unrecognised period gives an empty string, so the label
            // ends in "/ ".
            periodStr = if (period.equals(BillingManager.SubscriptionPeriod.P1W.toString())) {
                //TODO: add string key for weekly
                TODO("[IAP] Need the string key for weekly")
            } else if (period.equals(BillingManager.SubscriptionPeriod.P1M.toString())) {
                getString(R.string.v2_month)
            } else if (period.equals(BillingManager.SubscriptionPeriod.P1Y.toString())) {
                //TODO: add string key for yearly
                TODO("[IAP] Need the string key for yearly")
            } else {
                ""
            }
            // This produces price, currency code and period, for example "4.99 USD / " followed by
            // the month text.
            val billingPlanText = String.format(
                "%s %s / %s",
                productDetail.price,
                productDetail.priceCurrencyCode,
                periodStr
            )
            purchaseButton.text = billingPlanText
            purchaseButton.setOnClickListener {
                //check if platform is same
                if (GlobalInfo.sPlatformType != "1") {
                    DialogUtils.showCommonDialog(
                        context,
                        getString(R.string.v2_mg_iap_subscription_manage_os_mismatch)
                    )
                } else {
                    // The current sku is passed along with the new product's details.
                    BillingManager.getInstance()
                        .launchBillingFlow(requireActivity(), productDetail, BillingData.currentSku)
                }
            }
        }
        // Hides the button when the requested product is already the current subscription.
        purchaseButton.visibility =
            if (BillingData.currentSku == productId) View.GONE else View.VISIBLE
    }

    /**
     * Builds a message-only dialog whose OK button simply dismisses it.
     */
    private fun showDialog(msgRes : Int , confirmCallback : (()->Unit)? = null) {
        val builder =  AlertDialog.Builder(requireContext())
        builder.setMessage(msgRes)

        builder.setPositiveButton(R.string.v2_ok, DialogInterface.OnClickListener{ dialogInterface: DialogInterface, i: Int ->
            dialogInterface.dismiss()
        })

        val dialog = builder.create()
        // Recorded in the inherited mDialogs list before it is shown.
        mDialogs.add(dialog)
        dialog.show()
    }


}
