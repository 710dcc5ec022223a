/*
 * Shows the user's service plan and opens a plan's detail screen, in one of two modes chosen by
 * the flavor's in-app purchase flag. With in-app purchase on, onResume fetches a billing summary
 * and posts it to BillingData.summaryListLiveData. The first observer then queries SKU details for
 * the non-basic products, and when those arrive the second observer loads the summary list into
 * InAppPurchaseAdapter, which looks up prices in the SKU details LiveData while binding. With it
 * off, onResume fetches the voucher level into mCurrentVoucherLevel, and updateUI refreshes
 * VoucherLevelAdapter's check marks and the expiry block. The billing connection opened in
 * onCreateView is ended in onDestroyView, and the acknowledge listener sends each unacknowledged
 * purchase to the server before acknowledging it.
 */
package com.garlenex.fourSecure.drawerMenu.service

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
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
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.drawerMenu.service.basic.ServiceBasicActivity
import com.garlenex.fourSecure.drawerMenu.service.premium.ServicePremiumActivity
import com.garlenex.fourSecure.drawerMenu.service.premiumPlus.ServicePremiumPlusActivity
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements TokenExpirationListener so a token expiry reported through CommandFragment logs the
 * user out from this screen.
 */
class ServicePaymentFragment : CommandFragment(), CommandFragment.TokenExpirationListener {

    /**
     * Source pattern for the grace period and expiry dates read by InAppPurchaseAdapter;
     * getTimeFormat and isTimeValid write the same pattern inline.
     */
    private val DEFAULT_DATE_FORMAT: String = "yyyy/MM/dd HH:mm:ss"
    /**
     * Starts at 1, so until a voucher-level response arrives updateUI hides the expiry block and
     * only a row of level 1 is checked. It holds the flavor-mapped level, not the raw server
     * value, because VoucherLevelAdapter compares it against the flavor's own level list.
     */
    private var mCurrentVoucherLevel = 1

    /**
     * Both views are found only in the multi-panel in-app purchase layout and stay null otherwise;
     * doGetBillingSummary writes the group text through ?.also, so a null view is skipped.
     */
    private var mSubscriptionGroupTextView: TextView? = null
    private var mPanelNameTextView: TextView? = null
    /**
     * Set in init, which onCreateView runs before any callback or observer can read them.
     */
    private lateinit var mLevelRecyclerView: RecyclerView
    private lateinit var mChangePlanButton: Button
    private lateinit var mExpireTimeBlock: View
    private lateinit var mDateTextView: TextView

    private var mSubscriptionGroupId = 0

    companion object {
        fun newInstance(): ServicePaymentFragment {
            return ServicePaymentFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {

        // Registered so onTokenExpired below can log the user out.
        CommandFragment.addUniqueTokenExpirationListener(this@ServicePaymentFragment)

        val v = inflater.inflate(
            R.layout.fragment_service_payment, container, false)

        // init must run before observeData, because the SKU details observer casts
        // mLevelRecyclerView.adapter to InAppPurchaseAdapter, and init installs that adapter in
        // this mode.
        init(v)

        if (FlavorFactory.getFlavorInstance().isEnableInAppPurchase) {
            // Observers are attached before the billing connection starts, so any summary or SKU
            // data posted afterwards reaches this view.
            observeData()
            BillingManager.getInstance().startPlayStoreConnections()
            setupOnAcknowledgeListener()
        }

        return v
    }

    /**
     * Picks the list adapter and which info block is shown, both from flavor flags, and wires the
     * change plan button.
     */
    private fun init(v: View) {
        val layoutManager = LinearLayoutManager(context)
        var adapter: RecyclerView.Adapter<*>?
        if (FlavorFactory.getFlavorInstance().isEnableInAppPurchase) {
            adapter = InAppPurchaseAdapter()
        }
        else {
            val aryVoucherLevel = FlavorFactory.getFlavorInstance().voucherLevel
            adapter = VoucherLevelAdapter(aryVoucherLevel)
        }

        // The subscription block, with group number and panel name, appears only when in-app
        // purchase is on and single panel is off; every other combination shows the current
        // service package block instead.
        if (!FlavorFactory.getFlavorInstance().isEnableSinglePanel && FlavorFactory.getFlavorInstance().isEnableInAppPurchase) {
            val subscriptionLayout: View = v.findViewById(R.id.subscription_block)
            subscriptionLayout.visibility = View.VISIBLE
            val infoLayout: View = v.findViewById(R.id.current_service_package_block)
            infoLayout.visibility = View.GONE
            mSubscriptionGroupTextView = subscriptionLayout.findViewById(R.id.subscription_group_text_text)
            mPanelNameTextView = subscriptionLayout.findViewById(R.id.panel_name_text_text)
            // The panel name is copied once, when the view is created.
            mPanelNameTextView!!.text = GlobalInfo.sPanelName
        } else {
            val subscriptionLayout: View = v.findViewById(R.id.subscription_block)
            subscriptionLayout.visibility = View.GONE
            val infoLayout: View = v.findViewById(R.id.current_service_package_block)
            infoLayout.visibility = View.VISIBLE
        }

        mLevelRecyclerView = v.findViewById(R.id.voucher_level_recycler_view)
        mLevelRecyclerView.layoutManager = layoutManager
        mLevelRecyclerView.adapter = adapter

        mExpireTimeBlock = v.findViewById(R.id.expire_time_block)
        mDateTextView = v.findViewById(R.id.date_textview)
        mChangePlanButton = v.findViewById(R.id.change_plan_button)
        // The click handler is attached even when the flavor hides the button.
        mChangePlanButton.visibility = if (FlavorFactory.getFlavorInstance().isShowChangePlanButton) View.VISIBLE else View.GONE
        mChangePlanButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                doGetBillingUpgrade()
            }
        })
    }

    /**
     * The listener is installed on the shared BillingManager, so it replaces any previously set
     * listener there.
     */
    private fun setupOnAcknowledgeListener() {
        // For a purchase that is not acknowledged yet:
        // 1) Send the receipt to the server so it can update the subscription data.
        // 2) Once the server accepts it, acknowledge the purchase.

        BillingManager.getInstance().setOnAcknowledgeListener(object : BillingManager.OnAcknowledgeListener {
            override fun onAcknowledge(purchase: Purchase) {
                // Purchases already acknowledged are skipped, so they are not sent to the server a
                // second time.
                if (!purchase.isAcknowledged) {
                    val apiCommand = ApiCommandSender(this@ServicePaymentFragment)
                    apiCommand.doPostBillingVerifyReceipt(GlobalInfo.sMacID, purchase, showProgressDialog = true, object : ApiCommandSender.OnSendCommandListener {
                        override fun onPreExecute() {}
                        override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                            // The purchase is acknowledged only after the server accepts the
                            // receipt; a rejected receipt leaves it unacknowledged and shows the
                            // server error toast.
                            if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                                BillingManager.getInstance().acknowledgePurchase(purchase)
                            }
                        }

                        override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {
                            TODO("not implemented")
                        }
                    })
                }
            }

            override fun onSuccess() {
                // Ask the user to log in again
                val activity = (activity as? SingleFragmentActivity)
                // The as? cast yields null when there is no SingleFragmentActivity host, and the
                // isFinishing check keeps the dialog off an activity that is closing.
                if (activity != null && !activity.isFinishing) {
                    UIHelper.logoutWithConfirmDialog(activity, false)
                }
            }
        })
    }

    private fun observeData() {
        // Both observers are bound to the view lifecycle, so they stop receiving values once the
        // view is destroyed.
        BillingData.summaryListLiveData.observe(viewLifecycleOwner, object : Observer<ArrayList<BillingData.Summary>> {
            override fun onChanged(list: ArrayList<BillingData.Summary>?) {
                Log.d(requireActivity().javaClass.simpleName, requireActivity().toString())
                if (list != null) {
                    // Query skuDetails
                    // The basic plan is left out, it needs no query
                    val productIds = list.map { summary -> summary.productId }.filter { !it.contains("basic") }
                    BillingManager.getInstance().querySkuDetailsAsync(BillingClient.SkuType.SUBS, productIds)
                }
            }
        })

        BillingData.skuDetailsLiveData.observe(viewLifecycleOwner, object : Observer<List<SkuDetails>> {
            override fun onChanged(list: List<SkuDetails>?) {
                Log.d(requireActivity().javaClass.simpleName, requireActivity().toString())
                // The adapter is fed the summary list, not the SKU list passed in; rows look up
                // their SKU details themselves on bind. If no summary has been posted yet, nothing
                // changes.
                val summaryList = BillingData.summaryListLiveData.value
                if (summaryList != null) {
                    val iapAdapter = mLevelRecyclerView.adapter as InAppPurchaseAdapter
                    iapAdapter.setData(summaryList)
                    iapAdapter.notifyDataSetChanged()
                }
            }
        })
    }

    /**
     * Runs on every resume, so coming back from a plan detail screen reloads the plan data.
     */
    override fun onResume() {
        super.onResume()

        if (FlavorFactory.getFlavorInstance().isEnableInAppPurchase) {
            doGetBillingSummary()
        }
        else {
            doGetVoucherLevel()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Closes the billing connection opened in onCreateView, so each view creation and
        // destruction pairs one start with one end.
        if (FlavorFactory.getFlavorInstance().isEnableInAppPurchase) {
            BillingManager.getInstance().endPlayStoreConnections()

            BillingData.summaryListLiveData.removeObservers(this)
            BillingData.skuDetailsLiveData.removeObservers(this)
        }
    }

    override fun onTokenExpired() {
        // requireActivity throws if the fragment is detached, and the cast assumes a
        // SingleFragmentActivity host.
        UIHelper.logout(requireActivity() as SingleFragmentActivity, null)
    }

    /**
     * Loads the billing summary, fills several globals, and posts the list that starts the SKU
     * query chain in observeData.
     */
    private fun doGetBillingSummary() {
        val apiCommand = ApiCommandSender(this@ServicePaymentFragment)
        apiCommand.doGetBillingSummary(GlobalInfo.sMacID, showProgressDialog = true, object : ApiCommandSender.OnSendCommandListener {

            override fun onPreExecute() {
                // Cleared before the request, so an old value does not survive when the new
                // summary has no active non-basic product.
                BillingData.currentSku = null
            }

            override fun onResponse(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                    val list = arrayListOf<BillingData.Summary>()

                    // "data" and "summary" are read with the throwing getters, while each summary
                    // field falls back to an empty string when absent.
                    val data = responseJsonObject.getJSONObject("data")
                    // summary
                    val jsonArray = data.getJSONArray("summary")
                    for (i in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val productId = jsonObject.optString("product_id", "")
                        val price = jsonObject.optString("price", "")
                        val xid = jsonObject.optString("xid", "")
                        val expiredDate = jsonObject.optString("expired_date", "")
                        val gracePeriod = jsonObject.optString("grace_period", "")
                        val level = jsonObject.optString("level", "")
                        val summary = BillingData.Summary(
                            productId,
                            price,
                            xid,
                            expiredDate,
                            gracePeriod,
                            level
                        )
                        list.add(summary)

                        // Save current sku
                        if (!summary.productId.contains("basic") && summary.expiredDate.isNotEmpty()) {
                            // When several non-basic entries have an expiry date, the last one in
                            // the array wins.
                            BillingData.currentSku = summary.productId
                        }
                    }

                    // platform_type
                    val platformType = data.optString("platform", "")
                    // Only "0" is kept as is; any other value, including a missing key read as
                    // empty, becomes "1".
                    GlobalInfo.sPlatformType = when (platformType) {
                        "0" -> "0"
                        else -> "1"
                    }
                    // group_id
                    val groupId = data.optString("group_id", "0")
                    // The label shows the group one-based: a group_id of 0 displays as "#1" and 2
                    // as "#3".
                    val subscriptionGroupId = groupId.toInt()
                    mSubscriptionGroupTextView?.also {
                        it.text = String.format("%s %s #%s",
                            getString(R.string.app_name),
                            this@ServicePaymentFragment.getString(R.string.v2_hd_subscription),
                            subscriptionGroupId + 1)
                    }
                    // xml_version
                    val strXmlVersion = data.optString("xml_version", "")
                    // The version arrives as a string and is stored as an int in GlobalInfo.
                    GlobalInfo.sXML_Version = Integer.parseInt(strXmlVersion)

                    // Posted last, so the globals above are already set when the observers run.
                    // postValue delivers on the main thread later.
                    BillingData.summaryListLiveData.postValue(list)
                }
            }

            override fun onErrorResponse(volleyError: VolleyError, referencedFragment: CommandFragment, command: String) {
            }
        })
    }

    /**
     * Asks the server for a plan-change link and opens it with an ACTION_VIEW intent, so a browser
     * or other handler shows it.
     */
    private fun doGetBillingUpgrade() {
        val url = HomePortalCommands.GET_BILLING_URL
        val data = JSONObject()
        sendRESTCommand(
            url, GlobalInfo.sToken, data,
            object : VolleyResponseListener(this@ServicePaymentFragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        LogUtils.d("climax.4secure", "[Upgrade Link] Get Upgrade Link succeeded")
                        try {
                            val strLink = responseJsonObject.getString("data")
                            // Only strings URLUtil accepts as URLs are launched; any other value
                            // shows the page not found toast.
                            if (URLUtil.isValidUrl(strLink)) {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(strLink))
                                startActivity(intent)
                            } else if (!URLUtil.isValidUrl(strLink))
                                UIHelper.showToast(getString(R.string.v2_mg_page_not_found))
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }
                    }
                }
            },
            object : VolleyErrorListener(this@ServicePaymentFragment, true, url) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                    // A network or server error shows the same page not found toast as an invalid
                    // link.
                    UIHelper.showToast(getString(R.string.v2_mg_page_not_found))
                }
            },
            true, null
        )
    }

    /**
     * Loads the current voucher level and expiry time for the non-in-app-purchase mode, then
     * refreshes the list and expiry block.
     */
    private fun doGetVoucherLevel() {
        val url = HomePortalCommands.VOUCHER_LEVEL_GET

        val data = JSONObject()
        sendRESTCommand(
            url, GlobalInfo.sToken, data,
            object : VolleyResponseListener(this@ServicePaymentFragment, true) {
                override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
                    if (CommandFragment.checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        try {
                            val fragment = referencedFragment as ServicePaymentFragment
                            val dataJsonObject = responseJsonObject.getJSONObject("data")
                            // The server level is parsed to int and mapped through the flavor
                            // before storage. If "level" is present but "end_datetime" is missing,
                            // the level is already updated when the JSONException skips updateUI.
                            mCurrentVoucherLevel = FlavorFactory.getFlavorInstance().mapVoucherLevelToCustomizeLevel(dataJsonObject.getString("level").toInt())
                            updateUI(dataJsonObject.getString("end_datetime"))
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }
                    }
                }
            },
            object : VolleyErrorListener(this@ServicePaymentFragment, true, url) {
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {}
            },
            true, null
        )
    }

    /**
     * Redraws the list so the check mark follows mCurrentVoucherLevel. Level 1 hides the expiry
     * block. Levels 2 and 3 show it only when expireTime passes the strict parse in isTimeValid;
     * an empty or invalid time leaves the block as it was. Any other level changes nothing.
     */
    internal fun updateUI(expireTime: String = "") {
        mLevelRecyclerView.adapter?.also {
            it.notifyDataSetChanged()
        }
        when (mCurrentVoucherLevel) {
            1 -> mExpireTimeBlock.visibility = View.GONE
            3,
            2 -> {
                if (expireTime.isNotEmpty() && isTimeValid(expireTime)) {
                    mExpireTimeBlock.visibility = View.VISIBLE
                    mDateTextView.text = getTimeFormat(expireTime)
                }
            }
        }
    }

    /**
     * Formats the expiration time with the user's date format setting.
     */
    private fun getTimeFormat(time: String): String {
        val inputDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        // A setting of 0 gives year first, 1 gives day first, and any other value gives month
        // first. All output patterns put two spaces between date and time.
        val resultDateFormat = when (GlobalInfo.sUserInfo.mDateFormat) {
            0 -> SimpleDateFormat("yyyy/MM/dd  HH:mm:ss", Locale.getDefault())
            1 -> SimpleDateFormat("dd/MM/yyyy  HH:mm:ss", Locale.getDefault())
            else -> SimpleDateFormat("MM/dd/yyyy  HH:mm:ss", Locale.getDefault())
        }
        // The parse here is lenient; updateUI calls isTimeValid first, so only strictly valid
        // input reaches it.
        var resultStr = resultDateFormat.format(inputDateFormat.parse(time))
        if (FlavorFactory.getFlavorInstance().isEnableInAppPurchase) {
            // In in-app purchase mode only the date is kept, because the first space ends the date
            // part.
            resultStr = resultStr.substringBefore(" ")
        }

        return resultStr
    }

    private fun isTimeValid(strTime: String): Boolean {
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        return try {
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            sdf.isLenient = false
            sdf.parse(strTime)
            true
        } catch (e: ParseException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Lists the flavor's voucher levels. Rows for 1, 2 and 3 get a label with a price and open the
     * matching plan activity; any other value gets only the check-mark handling.
     */
    inner class VoucherLevelAdapter(
        private val items: ArrayList<Int>
    ) : RecyclerView.Adapter<VoucherLevelAdapter.VoucherLevelViewHolder>() {
        /**
         * Lazy, so the fragment's context is read only when the first row is created, by which
         * time the fragment is attached.
         */
        private val mInflater: LayoutInflater by lazy { LayoutInflater.from(context) }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): VoucherLevelViewHolder {
            val view =
                mInflater.inflate(R.layout.voucher_level_list_row, parent, false)
            return VoucherLevelViewHolder(view)
        }

        override fun onBindViewHolder(holder: VoucherLevelViewHolder, position: Int) {
            val level = items[position]
            // Exactly the rows equal to mCurrentVoucherLevel show the check; duplicates in the
            // list would all be checked.
            val isSelected = (level == mCurrentVoucherLevel)

            when (isSelected) {
                true -> holder.mCheckImageView.visibility = View.VISIBLE
                false -> holder.mCheckImageView.visibility = View.GONE
            }

            when (level) {
                1 -> {
                    val text = UIHelper.getResString(R.string.v2_service_level_basic) + getLevelPrice(
                        R.string.v2_service_basic_price
                    )
                    holder.mVoucherLevelTextView.text = text
                    holder.mRootView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            this@ServicePaymentFragment.startNewActivity(
                                false,
                                ServiceBasicActivity.newIntent(context)
                            )
                        }
                    })
                }
                2 -> {
                    val text = UIHelper.getResString(R.string.v2_service_level_premium) + getLevelPrice(
                        R.string.v2_service_premium_price
                    )
                    holder.mVoucherLevelTextView.text = text
                    holder.mRootView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            this@ServicePaymentFragment.startNewActivity(
                                false,
                                ServicePremiumActivity.newIntent(this@ServicePaymentFragment.context)
                            )
                        }
                    })
                }
                3 -> {
                    val text = UIHelper.getResString(R.string.v2_service_level_premium_plus) + getLevelPrice(
                        R.string.v2_service_premium_plus_price
                    )
                    holder.mVoucherLevelTextView.text = text
                    holder.mRootView.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            this@ServicePaymentFragment.startNewActivity(
                                false,
                                ServicePremiumPlusActivity.newIntent(this@ServicePaymentFragment.context)
                            )
                        }
                    })
                }
            }
        }

        private fun getLevelPrice(resId: Int): String {
            val price = getString(resId)
            // "$$price" is a literal dollar sign followed by the template, so a resource value of
            // 9.99 gives " - $9.99".
            return (" - $$price")
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class VoucherLevelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var mRootView: ViewGroup = itemView.findViewById(R.id.root_view)
            var mCheckImageView: ImageView = itemView.findViewById(R.id.check_image_view)
            var mVoucherLevelTextView: TextView = itemView.findViewById(R.id.voucher_level_text_view)
        }
    }

    /**
     * Starts empty and is filled by setData from the SKU details observer; rows are driven by the
     * billing summary entries.
     */
    inner class InAppPurchaseAdapter() : RecyclerView.Adapter<InAppPurchaseAdapter.InAppPurchaseViewHolder>() {
        private val mInflater: LayoutInflater by lazy { LayoutInflater.from(context) }
        private var items: ArrayList<BillingData.Summary> = arrayListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InAppPurchaseViewHolder {
            val view = mInflater.inflate(R.layout.in_app_purchase_list_row, parent, false)
            return InAppPurchaseViewHolder(view)
        }

        override fun onBindViewHolder(holder: InAppPurchaseViewHolder, position: Int) {
            val summary = items[position]

            // Check
            holder.mCheckImageView.visibility = when {
                // An entry with an expiry date counts as the active plan and shows the check.
                summary.expiredDate.isNotEmpty() -> View.VISIBLE
                else -> View.GONE
            }

            // Type
            holder.mVoucherLevelTextView.text = when {
                summary.productId.contains("basic") -> UIHelper.getResString(R.string.v2_service_level_basic)
                // "premium.plus" is tested before "premium" because every id containing the former
                // also contains the latter.
                summary.productId.contains("premium.plus") -> UIHelper.getResString(R.string.v2_service_level_premium_plus)
                summary.productId.contains("premium") -> UIHelper.getResString(R.string.v2_service_level_premium)
                else -> ""
            }

            // Charge/Month
            if (summary.productId.contains("basic")) {
                // The basic price comes from a string resource; other prices need SkuDetails whose
                // sku equals the product id.
                holder.mChargeTextView.text = getString(R.string.v2_service_basic_price)
            } else {
                var skuDetails: SkuDetails? = null
                val skuDetailsList = BillingData.skuDetailsLiveData.value
                if (skuDetailsList != null) {
                    skuDetails = skuDetailsList.find { skuDetails -> skuDetails.sku == summary.productId }
                }
                // When no SKU details match yet, the charge text is left untouched until a later
                // bind.
                if (skuDetails != null) {
                    // Only a monthly period maps to a label here; any unmatched period string
                    // gives an empty label.
                    val period = when (skuDetails.subscriptionPeriod) {
                        BillingManager.SubscriptionPeriod.P1W.toString() -> TODO("[IAP] Need the string key for weekly")
                        BillingManager.SubscriptionPeriod.P1M.toString() -> getString(R.string.v2_month)
                        BillingManager.SubscriptionPeriod.P1Y.toString() -> TODO("[IAP] Need the string key for yearly")
                        else -> ""
                    }
                    // Renders as price, currency code, a slash and the period label.
                    holder.mChargeTextView.text = String.format("%s %s / %s", skuDetails.price, skuDetails.priceCurrencyCode, period)
                }
            }

            // Date
            val date = when {
                summary.productId.contains("basic") -> {
                    ""
                }
                (summary.gracePeriod.isNotEmpty()) -> {
                    String.format("%s %s",
                        UIHelper.getResString(R.string.v2_iap_gp_ends),
                        UIHelper.getTimeInUserFormat(summary.gracePeriod, DEFAULT_DATE_FORMAT))
                }
                summary.expiredDate.isNotEmpty() -> {
                    String.format("%s %s",
                        UIHelper.getResString(R.string.v2_iap_expires),
                        UIHelper.getTimeInUserFormat(summary.expiredDate, DEFAULT_DATE_FORMAT))
                }
                else -> ""
            }
            holder.mDateTextView.text = date
            // Only a non-empty date makes the view visible; an empty date leaves its visibility as
            // it was.
            if (date.isNotEmpty()) {
                holder.mDateTextView.visibility = View.VISIBLE
            }

            // Premium entries pass their product id under "billing_product_id" to the detail
            // activity; basic opens without it, and ids matching no branch do nothing.
            holder.mRootView.setOnClickListener {
                when {
                    summary.productId.contains("basic") -> {
                        startNewActivity(false, ServiceBasicActivity.newIntent(this@ServicePaymentFragment.context))
                    }
                    summary.productId.contains("premium.plus") -> {
                        val intent = ServicePremiumPlusActivity.newIntent(this@ServicePaymentFragment.context)
                        intent.putExtra("billing_product_id", summary.productId)
                        startNewActivity(false, intent)
                    }
                    summary.productId.contains("premium") -> {
                        val intent = ServicePremiumActivity.newIntent(this@ServicePaymentFragment.context)
                        intent.putExtra("billing_product_id", summary.productId)
                        startNewActivity(false, intent)
                    }
                }
            }
        }

        /**
         * Copies the entries into the adapter's own list. The caller must call
         * notifyDataSetChanged, as the SKU details observer does.
         */
        fun setData(data: ArrayList<BillingData.Summary>) {
            items.clear()
            items.addAll(data)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        inner class InAppPurchaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var mRootView: ViewGroup = itemView.findViewById(R.id.root_view)
            var mCheckImageView: ImageView = itemView.findViewById(R.id.check_image_view)
            var mVoucherLevelTextView: TextView = itemView.findViewById(R.id.service_plan_level_text_view)
            var mChargeTextView: TextView = itemView.findViewById(R.id.charge_text_view)
            var mDateTextView: TextView = itemView.findViewById(R.id.date_text_view)
        }
    }
}
