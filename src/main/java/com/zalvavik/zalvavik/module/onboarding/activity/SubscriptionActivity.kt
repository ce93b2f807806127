/*
 * Shows a subscription screen that offers a free plan and a paid monthly subscription through
 * Google Play Billing, then records the chosen plan with the backend. init wires up the views and
 * calls setupBillingClient. A successful connection triggers loadAllSKUs, which fetches the
 * product details and price that the pro button needs to start a purchase. Play results arrive in
 * onPurchasesUpdated, which hands tokens to acknowledgePurchase and then to
 * setUserSubscriptionPlan, either directly or after a restore dialog. subsId is shared across
 * these steps and decides which backend call is made.
 */
package com.zalvavik.zalvavik.module.onboarding.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.Window

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.home.activity.HomeActivity
import com.zalvavik.zalvavik.module.onboarding.model.UserModel
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.CustomTypefaceSpan
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.utils.PreferenceKeeper
import com.zalvavik.zalvavik.view.CustomTextView

import kotlinx.android.synthetic.main.activity_subscription.*

import org.json.JSONObject

/**
 * Implementing PurchasesUpdatedListener sends the results of launchBillingFlow back to
 * onPurchasesUpdated on this activity.
 */
class SubscriptionActivity : BaseActivity(), PurchasesUpdatedListener {
    private lateinit var billingClient: BillingClient
    /**
     * loadAllSKUs sets this from the query result, and the pro button builds its billing flow from
     * it.
     */
    private lateinit var skuDetails: SkuDetails
    /**
     * Becomes true whenever the FROM_WHERE extra is present, whatever its value; both buttons then
     * act without checking the stored plan, and no "subscribed" label is shown.
     */
    private var fromSignup = false
    /**
     * Holds the purchase token from Play. When it is non-empty, setUserSubscriptionPlan sends the
     * token and a time instead of the plan number. The free button clears it in signup.
     */
    private var subsId: String = ""
    /**
     * Product ids queried as subscriptions; init replaces this list before the query runs.
     */
    private var skuList = listOf("farmasiphotoapp1")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)
        init()
    }

    private fun init() {
        iv_close_activity.setOnClickListener {
            finish()
        }

        // Chooses the heading, the description and the product id that loadAllSKUs will query.
        if ("prodBooPhoto".contains("BooPhoto")) {
            tv_farmasi_photo.text = resources.getString(R.string.upgrade_to_photo_social_app)
            tv_pro_content.text = resources.getString(R.string.pro_content_photo_social)
            skuList = listOf("boophotoapp")
        } else {
            tv_farmasi_photo.text = resources.getString(R.string.farmasi_photo_app)
            tv_pro_content.text = resources.getString(R.string.pro_content)
            skuList = listOf("farmasiphotoapp1")
        }

        if (intent != null && intent.hasExtra(AppConstant.PrefsName.FROM_WHERE)) {
            fromSignup = true
        }

        // Stays visible until billing setup or the SKU query ends, since each of their outcomes
        // dismisses it.
        showProgressBar(this)
        val myCustomFont = Typeface.createFromAsset(assets, "NotoSans-Black.ttf")
        val myCustomFont1 = Typeface.createFromAsset(assets, "NotoSans-Light.ttf")
        val mySpannableString =
            SpannableStringBuilder(getString(R.string.by_joining_you_agree_to_our_privacy_policy))
        // Split offset into the terms string: characters before it get the light font and the rest
        // get the black font. For example, with language "en" and a 60-character string, 0–27 is
        // light and 27–60 is black.
        val spannableElement =
            if (PreferenceKeeper.getInstance()?.appLang.equals("en"))
                27
            else
                26
        mySpannableString.setSpan(CustomTypefaceSpan("", myCustomFont), spannableElement, mySpannableString.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        mySpannableString.setSpan(CustomTypefaceSpan("", myCustomFont1), 0, spannableElement, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)


        tv_terms.text = mySpannableString
        tv_terms.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(AppConstant.WebLinks.PRIVACY_POLICY_URL))
            startActivity(intent)
        }
        // This screen sends plan 1 for free and 2 for paid, so the label marks the stored plan,
        // but only outside signup.
        if (PreferenceKeeper.getInstance()?.userSubscription == 1 && !fromSignup) {
            tv_free_subscribe.text = getString(R.string.subscribed)
        } else if (PreferenceKeeper.getInstance()?.userSubscription == 2 && !fromSignup) {
            tv_pro_subscribe.text = getString(R.string.subscribed)
        }

        // Outside signup, a tap does nothing if the stored plan is already 2. The purchase outcome
        // arrives in onPurchasesUpdated.
        tv_pro_subscribe.setOnClickListener {
            if (fromSignup) {
                val billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()
                billingClient.launchBillingFlow(this@SubscriptionActivity, billingFlowParams)
            } else if (PreferenceKeeper.getInstance()?.userSubscription != 2) {
                val billingFlowParams = BillingFlowParams
                    .newBuilder()
                    .setSkuDetails(skuDetails)
                    .build()
                billingClient.launchBillingFlow(this@SubscriptionActivity, billingFlowParams)
            }
        }

        // In signup, choosing free clears any token so the backend receives plan 1. Otherwise, a
        // paid user who taps free only gets a message and no call is made.
        tv_free_subscribe.setOnClickListener {
            if (fromSignup) {
                subsId = ""
                showProgressBar(this)
                setUserSubscriptionPlan(1, System.currentTimeMillis())
            } else if (PreferenceKeeper.getInstance()?.userSubscription != 1) {
                DialogUtils.showValidationDialog(this, getString(R.string.downgrade_to_free))
            }
        }


        // Called last, after the listeners are set, so a successful connection can fill skuDetails
        // and the price label.
        setupBillingClient()
    }

    private fun setupBillingClient() {
        // The billing library requires enablePendingPurchases to build a client; setListener
        // routes purchase results to this activity.
        billingClient = BillingClient
            .newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {

            // The connection is not retried here; the user only sees an error.
            override fun onBillingServiceDisconnected() {
                dismissProgressBar()
                showToast(getString(R.string.api_error))
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    loadAllSKUs()
                } else {
                    dismissProgressBar()
                }
            }
        })
    }

    /**
     * Expression body: if the client is not ready, it only hides the progress bar and asks the
     * user to try again.
     */
    private fun loadAllSKUs() = if (billingClient.isReady) {
        val params = SkuDetailsParams
            .newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.SUBS)
            .build()
        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            // Process the result.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList!!.isNotEmpty()) {
                // Each entry overwrites skuDetails, so when several come back, the last one sets
                // both the purchase and the price label.
                for (skuDetail in skuDetailsList) {
                    skuDetails = skuDetail
                    // The "price" field of the raw JSON is already a formatted string, so the
                    // label reads "<price> <per month text>".
                    val price: String = JSONObject(skuDetails.originalJson).getString("price")
                    // Posting to the main looper makes sure the view is updated on the UI thread,
                    // whatever thread runs the callback.
                    Handler(Looper.getMainLooper()).post {
                        tv_tax.text = "$price ${getString(R.string.per_month)}"
                    }
                }
                dismissProgressBar()
            } else {
                dismissProgressBar()
                showToast(getString(R.string.api_error))
            }
        }
    } else {
        dismissProgressBar()
        showToast(getString(R.string.please_try_again))
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Only items in the PURCHASED state go on; pending ones are skipped and are not
        // acknowledged here.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                    continue
                }
                subsId = purchase.purchaseToken
                showProgressBar(this)
                // Type 1 marks a new purchase, which goes straight to saving plan 2 with the
                // current time.
                acknowledgePurchase(purchase.purchaseToken, System.currentTimeMillis(), 1)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // nothing to do when the user cancels
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            showProgressBar(this)
            // When Play reports the item as already owned, the purchase history supplies the token
            // and time to restore. The first record containing either product id is used.
            billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS) { response, result ->
                if (result != null && result.size > 0) {
                    val purchaseCount = result.size
                    for (index in 0 until purchaseCount) {
                        if (result[index].skus.contains("farmasiphotoapp1")) {
                            subsId = result[index].purchaseToken
                            // Type 2 leads to the restore dialog and passes the original purchase
                            // time instead of now.
                            acknowledgePurchase(subsId, result[index].purchaseTime, 2)
                            break
                        } else if (result[index].skus.contains("boophotoapp")) {
                            subsId = result[index].purchaseToken
                            acknowledgePurchase(subsId, result[index].purchaseTime, 2)
                            break
                        }
                    }
                }
            }
        } else {
            showToast(getString(R.string.api_error))
        }
    }

    /**
     * The acknowledgment runs asynchronously and its result is only logged. The plan is sent to
     * the backend without waiting for it.
     */
    private fun acknowledgePurchase(purchaseToken: String, time: Long, type: Int) {
        val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        billingClient.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
            val responseCode = billingResult.responseCode
            Log.d("responseCode", responseCode.toString())
        }
        if (type == 1) { // purchase
            setUserSubscriptionPlan(2, time)
        } else {
            showRestoreDialog(time)
        }
    }

    /**
     * Asks the user to confirm a restore. Cancel hides the progress bar and leaves the user on
     * this screen; OK saves plan 2 with the original purchase time.
     */
    private fun showRestoreDialog(time: Long) {
        val dialog = Dialog(this)
        // hide the dialog title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        dialog.setContentView(R.layout.inflater_dialog)

        if (!dialog.isShowing) {
            dialog.show()
        }

        //Initialize views
        val tvMessage = dialog.findViewById(R.id.tv_message) as CustomTextView
        val tvCancel = dialog.findViewById(R.id.tv_cancel) as CustomTextView
        val tvOk = dialog.findViewById(R.id.tv_ok) as CustomTextView

        tvCancel.setVisibility(View.VISIBLE)

        tvCancel.setOnClickListener {
            dialog.dismiss()
            dismissProgressBar()
        }


        tvOk.setText(getString(R.string.restore))
        tvMessage.setText(getString(R.string.restore_msg))

        // handle ok button click
        tvOk.setOnClickListener {
            dialog.dismiss()
            setUserSubscriptionPlan(2, time)
        }
    }

    /**
     * Starts with the plan-only call, but a non-empty subsId swaps in the token-and-time call, so
     * the server then gets no plan number; plan is still stored locally on success. For example,
     * free in signup clears subsId, so setSubscription(1) is sent.
     */
    private fun setUserSubscriptionPlan(plan: Int, time: Long) {
        val request = ApiClient.getRequest()
        var call =
            request?.setSubscription(plan)

        if (!TextUtils.isEmpty(subsId)) {
            call = request?.setSubscription(subsId, time)
        }


        call!!.enqueue(object : ApiCallback<UserModel>(this) {
            override fun onSuccess(t: UserModel) {
                dismissProgressBar()

                // The plan is saved locally only after the backend succeeds, so the "subscribed"
                // labels match the server.
                PreferenceKeeper.getInstance()?.setUserSubscription(plan)
                launchActivity(HomeActivity::class.java)
            }

            override fun onError(error: ErrorBase?) {
                dismissProgressBar()
                // An error with no message only hides the progress bar, and the user stays on this
                // screen.
                if (error != null && !TextUtils.isEmpty(error!!.msg))
                    DialogUtils.showValidationDialog(this@SubscriptionActivity, error!!.msg)
            }
        })
    }
}
