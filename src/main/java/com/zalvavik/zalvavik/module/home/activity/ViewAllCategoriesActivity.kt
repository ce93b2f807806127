/*
 * Shows every category in a two-column grid that loads further pages from the server as the user
 * scrolls, and opens the images of a tapped category. Each resume resets the offset, installs a
 * new grid layout manager with an endless-scroll listener, and asks for the first page. The
 * listener asks for each later page after moving the offset forward. Loaded categories collect in
 * one list that the adapter shares, so the click handler can index it by the position it receives.
 * Whether a new adapter is built or the old one is refreshed depends on the offset when the page
 * arrives.
 */
package com.zalvavik.zalvavik.module.home.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.home.adapter.AdapterHomeCats
import com.zalvavik.zalvavik.module.home.model.HomeCategoriesResult
import com.zalvavik.zalvavik.module.home.model.ImageModel
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.AppUtils
import com.zalvavik.zalvavik.utils.EndlessRecyclerViewScrollListener
import com.zalvavik.zalvavik.utils.ItemClickListener
import com.zalvavik.zalvavik.utils.PreferenceKeeper
import com.zalvavik.zalvavik.view.CustomTextView

import java.util.ArrayList

class ViewAllCategoriesActivity : BaseActivity(), ItemClickListener {

    /**
     * Every category loaded so far, in server order. It is replaced with a new list when a first
     * page arrives and is shared by reference with the adapter.
     */
    internal lateinit var categoriesList: ArrayList<ImageModel>

    /**
     * Offset sent with the next request: 0 for the first page, then 20, 40 and so on as pageSize
     * is added on each scroll load.
     */
    var skip = 0
    var pageSize = 20
    private lateinit var layoutManager: GridLayoutManager
    /**
     * Null until the first non-empty page is shown, and rebuilt whenever a first page arrives.
     */
    private var adapterHomeCategories: AdapterHomeCats? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_all_categories)
        init()
    }

    private fun init() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }
        findViewById<CustomTextView>(R.id.tv_search).setOnClickListener {
            launchActivity(SearchImagesActivity::class.java)
        }
        // The search diamond is only shown for these build flavors
        if("prodBooPhoto".contains("Farmasi") || "prodBooPhoto".contains("BooPhoto")){
            // A userSubscription of 2 hides the diamond; any other value, or no preference
            // instance, shows it.
            if(PreferenceKeeper.getInstance()?.userSubscription == 2){
                findViewById<ImageView>(R.id.iv_search_diamond).visibility = View.GONE
            }else{
                findViewById<ImageView>(R.id.iv_search_diamond).visibility = View.VISIBLE
            }
        }else{
            findViewById<ImageView>(R.id.iv_search_diamond).visibility = View.GONE
        }
    }

    private fun getAllCategories() {
        if (!AppUtils.isNetworkAvailable(this)) {
            showToast(getString(R.string.no_internet_error))
            return
        }
        showProgressBar(this)
        // The server is asked for pageSize categories starting at skip, so the request with skip
        // 20 covers items 21 to 40.
        val call = ApiClient.getRequest()?.getAllCategories(skip,pageSize)
        call?.enqueue(object :
            ApiCallback<HomeCategoriesResult>(this) {
            override fun onSuccess(t: HomeCategoriesResult) {
                dismissProgressBar()
                // Only the first page resets the list and chooses between the no-data text and the
                // grid; later pages just append.
                if (skip == 0) {
                    categoriesList = ArrayList()
                    if (t.categoryList.isNullOrEmpty()){
                        findViewById<CustomTextView>(R.id.tv_no_data).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.rv_categories).visibility = View.GONE
                        return
                    }else{
                        findViewById<CustomTextView>(R.id.tv_no_data).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.rv_categories).visibility = View.VISIBLE
                    }
                }
                // On later pages an empty result adds nothing and leaves the adapter as it is.
                if (t.categoryList!!.size > 0) {
                    categoriesList.addAll(t.categoryList!!)
                    setAdapter()
                }

            }

            override fun onError(error: ErrorBase?) {
                hideProgressBar()
            }
        })
    }


    private fun paginationScrollListener() {
        // Builds a fresh layout manager and scroll listener each time it runs, replacing the ones
        // of the last resume.
        layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.rv_categories).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rv_categories).clearOnScrollListeners()
        findViewById<RecyclerView>(R.id.rv_categories).addOnScrollListener(
            object : EndlessRecyclerViewScrollListener(layoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int) {
                    // Moves the offset forward before the request, so after two scroll loads skip
                    // is 40.
                    skip += pageSize
                    getAllCategories()
                }
            })
    }

    internal fun setAdapter() {
        // A first page (skip 0) always gets a new adapter, because the first page replaced
        // categoriesList and any old adapter still holds the previous list. Later pages append to
        // the shared list, so a refresh is enough.
        if (adapterHomeCategories != null && skip>0) {
            adapterHomeCategories!!.notifyDataSetChanged()
        } else {
            adapterHomeCategories =
                AdapterHomeCats(
                    this,
                    categoriesList,
                    this
                )
            findViewById<RecyclerView>(R.id.rv_categories).adapter = adapterHomeCategories
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, reloading from the first page as the fresh layout manager shows
        // the top.
        skip = 0
        paginationScrollListener()
        getAllCategories()
    }

    override fun onItemClickListener(view: View?, pos: Int) {
        when {
            // Only taps on the row's rl_main view open a category; taps reported for any other
            // view are ignored.
            view?.id == com.boo.photoapp.R.id.rl_main -> {
                val bundle = Bundle()
                bundle.putString(AppConstant.INTENT_EXTRAS.CATEGORY_ID, categoriesList[pos].id)
                // The tapped category's accessTo is unwrapped with !!, so it has to be present for
                // this click to work.
                bundle.putInt(AppConstant.INTENT_EXTRAS.ACCESS_TO, categoriesList[pos].accessTo!!)
                bundle.putString(AppConstant.INTENT_EXTRAS.CATEGORY_NAME, categoriesList[pos].name)
                launchActivity(
                    CategoryImagesActivity::class.java, bundle)
            }
        }
    }
}
