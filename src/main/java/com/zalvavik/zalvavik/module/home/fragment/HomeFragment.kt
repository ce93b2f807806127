/*
 * Builds the home screen: it greets the user by the stored name, styles headings and toggles
 * premium markers from a flavor string and the stored subscription value, then fetches the home
 * categories on every resume. The success callback stores the whole result, rebuilds
 * categoriesList, fills the new-release card and shows a two-column category grid. Grid taps come
 * back through onItemClickListener and open the category image screen for that position. The
 * new-release card's click handler reads the stored result, so it can only open a category after a
 * fetch has succeeded.
 */
package com.zalvavik.zalvavik.module.home.fragment

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.base.BaseFragment
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.home.activity.CategoryImagesActivity
import com.zalvavik.zalvavik.module.home.activity.SearchImagesActivity
import com.zalvavik.zalvavik.module.home.activity.ViewAllCategoriesActivity
import com.zalvavik.zalvavik.module.home.adapter.AdapterHomeCats
import com.zalvavik.zalvavik.module.home.model.HomeCategoriesResult
import com.zalvavik.zalvavik.module.home.model.ImageModel
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.AppUtils
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.utils.ItemClickListener
import com.zalvavik.zalvavik.utils.PreferenceKeeper
import com.zalvavik.zalvavik.view.CustomTextView

class HomeFragment : BaseFragment(), ItemClickListener {

    /**
     * Last successful home response; null until the first onSuccess, and replaced by each later
     * one.
     */
    internal var homeCategoriesResult: HomeCategoriesResult? = null
    /**
     * Assigned only in onSuccess; item clicks read it safely because the adapter that produces
     * them is built from this list after the assignment.
     */
    internal lateinit var categoriesList: ArrayList<ImageModel>
    private var adapterHomeCategories: AdapterHomeCats? = null
    /**
     * Set only when the new release has a non-empty image, so it stays empty until then; it is the
     * name shown in the subscription dialog.
     */
    internal var newReleaseCatName = ""

    /**
     * Returns 0 because this fragment inflates its own layout in onCreateView.
     */
    override fun getLayoutId(): Int {
        return 0
    }

    override fun onLayoutCreated(view: View) {}

    /**
     * Inflates fragment_home directly and wires every view through init before returning it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_home, container, false)
        init(rootView)
        return rootView
    }

    private fun init(rootView: View) {

        // Produces the "hey" string, a space, the stored user name and a trailing comma.
        rootView.findViewById<CustomTextView>(R.id.tv_name).text = getString(R.string.hey) + " " + PreferenceKeeper.getInstance()?.userName+","

        // "prodBooPhoto" is the build flavor name; the checks below select flavor-specific UI
        if ("prodBooPhoto".contains("BooPhoto")) {
            rootView.findViewById<CustomTextView>(R.id.tv_new_releases).cTypeFace = getString(R.string.avenir_heavy_home)
            rootView.findViewById<CustomTextView>(R.id.tv_photo_library).cTypeFace = getString(R.string.avenir_heavy_home)
            rootView.findViewById<CustomTextView>(R.id.tv_view_all_photo_lib).cTypeFace = getString(R.string.avenir_medium_home)
            rootView.findViewById<CustomTextView>(R.id.tv_category).cTypeFace = getString(R.string.avenir_medium_home)
            rootView.findViewById<CustomTextView>(R.id.tv_view_all).cTypeFace = getString(R.string.avenir_medium_home)
            rootView.findViewById<CustomTextView>(R.id.tv_search).cTypeFace = getString(R.string.avenir_medium_home)
            rootView.findViewById<CustomTextView>(R.id.tv_msg).cTypeFace = getString(R.string.avenir_medium_home)
            rootView.findViewById<CustomTextView>(R.id.tv_name).cTypeFace = getString(R.string.avenir_hh_home)
        }

        if ("prodBooPhoto".contains("Farmasi") || "prodBooPhoto".contains("BooPhoto")) {
            // A subscription value of 2 hides both diamond markers; any other value, including a
            // missing PreferenceKeeper instance, shows them.
            if (PreferenceKeeper.getInstance()?.userSubscription==2){
                rootView.findViewById<ImageView>(R.id.iv_new_release_diamond).visibility = View.GONE
                rootView.findViewById<ImageView>(R.id.iv_search_diamond).visibility = View.GONE
            }else{
                rootView.findViewById<ImageView>(R.id.iv_new_release_diamond).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(R.id.iv_search_diamond).visibility = View.VISIBLE
            }
        } else {
            // Flavors matching neither name never show the markers.
            rootView.findViewById<ImageView>(R.id.iv_new_release_diamond).visibility = View.GONE
            rootView.findViewById<ImageView>(R.id.iv_search_diamond).visibility = View.GONE
        }
        rootView.findViewById<CustomTextView>(R.id.tv_search).setOnClickListener {
            baseActivity.launchActivity(SearchImagesActivity::class.java)
        }

        rootView.findViewById<CustomTextView>(R.id.tv_view_all_photo_lib).setOnClickListener {
            baseActivity.launchActivity(ViewAllCategoriesActivity::class.java)
        }

        // The card's action depends first on the subscription value and then on the flavor name,
        // checked in that order.
        rootView.findViewById<CardView>(R.id.cv_new_release).setOnClickListener {
            if (PreferenceKeeper.getInstance()?.userSubscription==2){
                // Until the home data has brought a new release there is no category to open.
                if (homeCategoriesResult?.newRelease == null) return@setOnClickListener
                val bundleCatID = Bundle()
                bundleCatID.putString(AppConstant.INTENT_EXTRAS.CATEGORY_ID, homeCategoriesResult?.newRelease?.id)
                bundleCatID.putString(AppConstant.INTENT_EXTRAS.CATEGORY_NAME, homeCategoriesResult?.newRelease?.name)
                baseActivity.launchActivity(CategoryImagesActivity::class.java, bundleCatID)
            } else if ("prodBooPhoto".contains("Farmasi")) {
                // Farmasi users without subscription value 2 get the pro dialog in the stored app
                // language instead of the category.
                DialogUtils.showProDialog(activity, PreferenceKeeper.getInstance()?.appLang)
            } else if ("prodBooPhoto".contains("BooPhoto")) {
                if (homeCategoriesResult?.newRelease == null) return@setOnClickListener
                val bundleCatID = Bundle()
                bundleCatID.putString(AppConstant.INTENT_EXTRAS.CATEGORY_ID, homeCategoriesResult?.newRelease?.id)
                bundleCatID.putString(AppConstant.INTENT_EXTRAS.CATEGORY_NAME, homeCategoriesResult?.newRelease?.name)
                // Unlike the level-2 branch, this one also passes ACCESS_TO, when the release has one.
                homeCategoriesResult?.newRelease?.accessTo?.let { bundleCatID.putInt(AppConstant.INTENT_EXTRAS.ACCESS_TO, it) }
                baseActivity.launchActivity(CategoryImagesActivity::class.java, bundleCatID)
            } else {
                // Fallback for other flavors: offers a subscription, naming the cached new-release
                // category.
                showSubscriptionDialog(newReleaseCatName)
            }
        }

    }

    private fun getHomeItemsList() {
        // When offline, only a toast is shown and no request is made, so views keep whatever the
        // last fetch set.
        if (AppUtils.isNetworkAvailable(baseActivity)) {
            // The progress bar is dismissed in both onSuccess and onError, so every request ends
            // with it hidden.
            baseActivity.showProgressBar(baseActivity)
            val apiCall = ApiClient.getRequest()?.userHomeCategories
            apiCall?.enqueue(object : ApiCallback<HomeCategoriesResult>(baseActivity) {
                override fun onSuccess(result: HomeCategoriesResult) {
                    homeCategoriesResult = result
                    baseActivity.dismissProgressBar()
                    // A fresh list on each success keeps repeated resumes from piling up duplicate
                    // categories.
                    categoriesList = ArrayList<ImageModel>()

                    // An empty response list leaves categoriesList empty, which hides the library
                    // heading and its link below.
                    val size: Int = result.list.size
                    if (size > 0) {
                        categoriesList.addAll(result.list)
                    }

                    result.newRelease?.let { newRelease ->
                        if (!TextUtils.isEmpty(newRelease.image)) {
                            newReleaseCatName = newRelease.name
                            // Runs before the view check; setNewReleaseData swallows the exception
                            // requireView throws when the view is already gone.
                            setNewReleaseData(newRelease.image, newRelease.name)
                        }
                    }

                    // The view is gone when the response arrives after it was destroyed.
                    if (view == null) return
                    // The grid and its headings appear only when there is at least one category;
                    // otherwise no adapter is built.
                    if (categoriesList.size > 0) {
                        setAdapter()
                        requireView().findViewById<CustomTextView>(R.id.tv_photo_library).visibility=View.VISIBLE
                        requireView().findViewById<CustomTextView>(R.id.tv_view_all_photo_lib).visibility=View.VISIBLE
                    } else {
                        requireView().findViewById<CustomTextView>(R.id.tv_photo_library).visibility=View.GONE
                        requireView().findViewById<CustomTextView>(R.id.tv_view_all_photo_lib).visibility=View.GONE
                    }
                }

                override fun onError(error: ErrorBase?) {
                    baseActivity.dismissProgressBar()
                }
            })
        } else {
            baseActivity.showToast(getString(R.string.no_internet_error))
        }
    }

    override fun onResume() {
        super.onResume()
        // Fetching here, rather than once, means every return to this screen reloads the data and
        // rebuilds the adapter.
        getHomeItemsList()
    }

    internal fun setNewReleaseData(image: String?, name: String?) {
        try {
            // An empty image or name leaves the previous image or text in place; a failed image
            // load shows the placeholder drawable.
            if (!TextUtils.isEmpty(image)) {
                Glide.with(baseActivity)
                        .load(image)
                        .apply(RequestOptions().error(R.drawable.placeholder))
                        .into(requireView().findViewById<ImageView>(R.id.iv_new_release))
            }
            if (!TextUtils.isEmpty(name)) {
                requireView().findViewById<CustomTextView>(R.id.tv_category).text = name
            }
        } catch (e: Exception) {
            // Any failure, such as a missing view, is logged with an empty message and the card
            // keeps its prior content.
            Log.d("Exception", "")
        }

    }

    internal fun setAdapter() {
        try {
            val rvCategories = requireView().findViewById<RecyclerView>(R.id.rv_photo_library)
            // Two items per row; each call creates a new adapter over the current categoriesList
            // with this fragment as click listener.
            val gridLayoutManager = GridLayoutManager(baseActivity, 2)
            rvCategories.layoutManager = gridLayoutManager
            adapterHomeCategories = AdapterHomeCats(baseActivity, categoriesList, this)
            rvCategories.adapter = adapterHomeCategories
        } catch (e: Exception) {
            Log.d("Exception", "")
        }

    }

    override fun onItemClickListener(view: View?, pos: Int) {
        // Only taps on the rl_main view are handled; pos indexes categoriesList directly, so it
        // must match the order the adapter was given.
        if (view?.id==com.boo.photoapp.R.id.rl_main){
            val bundleCatID = Bundle()
            bundleCatID.putString(AppConstant.INTENT_EXTRAS.CATEGORY_ID, categoriesList[pos].id)
            // Assumes every category carries accessTo; a null value throws here.
            bundleCatID.putInt(AppConstant.INTENT_EXTRAS.ACCESS_TO, categoriesList[pos].accessTo!!)
            bundleCatID.putString(AppConstant.INTENT_EXTRAS.CATEGORY_NAME, categoriesList[pos].name)
            baseActivity.launchActivity(CategoryImagesActivity::class.java, bundleCatID)
        }
    }

    /**
     * Builds a new untitled, cancelable dialog from inflater_old_subs_dialog on each call.
     */
    private fun showSubscriptionDialog(catName: String?) {
        val subsDialog = Dialog(baseActivity)
        subsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        subsDialog.setCancelable(true)
        subsDialog.setContentView(R.layout.inflater_old_subs_dialog)

        val tvName = subsDialog.findViewById<View>(R.id.tv_cat_name) as CustomTextView
        // A null or empty name keeps the layout's own text in the name field.
        if (!TextUtils.isEmpty(catName)) {
            tvName.text = catName
        }

        val tvSubscribe = subsDialog.findViewById<View>(R.id.tv_subscribe) as CustomTextView
        val tvCancel = subsDialog.findViewById<View>(R.id.tv_cancel) as CustomTextView

        // The cancel button is forced visible, whatever the layout sets.
        tvCancel.visibility = View.VISIBLE
        // Subscribing dismisses the dialog first, then opens the web address through an
        // ACTION_VIEW intent.
        tvSubscribe.setOnClickListener {
            subsDialog.dismiss()
            val uri = Uri.parse("https://www.photo-app.example ")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }

        tvCancel.setOnClickListener {
            subsDialog.dismiss()
        }
        subsDialog.show()
    }

}
