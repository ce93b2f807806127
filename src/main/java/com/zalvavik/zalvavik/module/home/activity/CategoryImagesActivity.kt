/*
 * Shows one category's images in a two-column staggered grid and loads them page by page from the
 * API. init reads the category id and name from the intent extras, attaches the scroll listener
 * and requests the first page. Each scroll to the end adds pageSize to skip and calls
 * getImagesList again; its callback appends the results to imagesList and refreshes the adapter. A
 * skip of 0 marks the first page and resets the list. Tapping an image opens DesignActivity with
 * that image's URL, unless accessTo and the stored subscription state call for the pro dialog.
 */
package com.zalvavik.zalvavik.module.home.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.home.adapter.AdapterCategoryImages
import com.zalvavik.zalvavik.module.home.model.HomeCategoriesResult
import com.zalvavik.zalvavik.module.home.model.ImageModel
import com.zalvavik.zalvavik.module.watermark.activity.DesignActivity
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.AppUtils
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.utils.EndlessRecyclerViewScrollListener
import com.zalvavik.zalvavik.utils.ItemClickListener
import com.zalvavik.zalvavik.utils.PreferenceKeeper
import com.zalvavik.zalvavik.view.CustomTextView

class CategoryImagesActivity : BaseActivity(), ItemClickListener {

    private var adapterCatImages: AdapterCategoryImages? = null
    lateinit var imagesList: ArrayList<ImageModel>
    /**
     * This is the offset of the next page. It grows by pageSize per load, giving 0, 20, 40 and so
     * on.
     */
    var skip = 0
    var pageSize = 20
    private lateinit var layoutManager: StaggeredGridLayoutManager
    /**
     * Defaults to 1. Only the value 2 can lead to the pro dialog on tap.
     */
    var accessTo = 1
    var catId = ""
    var catName = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_images)
        init()
    }

    private fun init() {
        // With no network this returns before any view, extra or listener is set up, and nothing
        // is loaded.
        if (!AppUtils.isNetworkAvailable(this)) {
            showToast(getString(R.string.no_internet_error))
            return
        }

        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        // The !! throws if either extra is missing, so callers must supply both.
        catId = intent.getStringExtra(AppConstant.INTENT_EXTRAS.CATEGORY_ID)!!
        catName = intent.getStringExtra(AppConstant.INTENT_EXTRAS.CATEGORY_NAME)!!

        if (intent != null && intent.hasExtra(AppConstant.INTENT_EXTRAS.ACCESS_TO))
            accessTo = intent.getIntExtra(AppConstant.INTENT_EXTRAS.ACCESS_TO, 1)

        findViewById<CustomTextView>(R.id.tv_title).text = catName

        paginationScrollListener()
        getImagesList()
    }

    private fun getImagesList() {
        if (!AppUtils.isNetworkAvailable(this)) {
            showToast(getString(R.string.no_internet_error))
            return
        }
        showProgressBar(this)

        // skip and pageSize choose the window. For example, skip 40 with pageSize 20 asks for the
        // third page.
        val call = ApiClient.getRequest()?.getAllCategoryImages(catId, skip, pageSize, -1)
        call?.enqueue(object : ApiCallback<HomeCategoriesResult>(this) {
            override fun onSuccess(t: HomeCategoriesResult) {
                dismissProgressBar()
                // On the first page, start a fresh list and switch between the empty message and
                // the grid.
                if (skip == 0) {
                    imagesList = ArrayList()
                    if (t.images == null || t.images.size == 0) {
                        findViewById<CustomTextView>(R.id.tv_no_data).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.rv_images).visibility = View.GONE

                        // Returning here leaves imagesList empty and does not create the adapter.
                        return
                    } else {
                        findViewById<CustomTextView>(R.id.tv_no_data).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.rv_images).visibility = View.VISIBLE
                    }
                }

                // A later page with no images adds nothing and skips the adapter refresh.
                if (t.images.size > 0) {
                    imagesList.addAll(t.images)
                    setAdapter()
                }
            }

            override fun onError(error: ErrorBase) {
                // An error only hides the progress bar; imagesList and skip keep their current
                // values.
                hideProgressBar()
            }
        })
    }

    private fun paginationScrollListener() {
        layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.rv_images).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rv_images).addOnScrollListener(object : EndlessRecyclerViewScrollListener(
            layoutManager
        ) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // The offset moves before the request, so the callback sees skip > 0 and appends
                // instead of resetting.
                skip += pageSize
                getImagesList()
            }
        })
    }

    internal fun setAdapter() {
        // For later pages the existing adapter already holds this same imagesList, so a notify is
        // enough. On skip 0 a new list was created, so a new adapter must be built over it.
        if (adapterCatImages != null && skip > 0) {
            adapterCatImages!!.notifyDataSetChanged()

        } else {
            adapterCatImages = AdapterCategoryImages(this, imagesList, this, accessTo)
            findViewById<RecyclerView>(R.id.rv_images).adapter = adapterCatImages
        }
    }

    override fun onItemClickListener(view: View?, pos: Int) {
        when (view?.id) {
            // Only taps on this view id act; any other id is ignored.
            com.boo.photoapp.R.id.iv_images -> {
                // Restricted images show the pro dialog for users with subscription state 1
                if (accessTo == 2 && PreferenceKeeper.getInstance()!!.userSubscription != null &&
                    PreferenceKeeper.getInstance()!!.userSubscription == 1
                ) {
                    // This is reached only when accessTo is 2 and userSubscription is exactly 1,
                    // and the !! calls run only then because && short-circuits. A null state or
                    // any other value falls through to the else branch.
                    DialogUtils.showProDialog(this, PreferenceKeeper.getInstance()?.appLang)
                    return
                } else {
                    val bundle = Bundle()
                    bundle.putString(
                        AppConstant.INTENT_EXTRAS.IMAGE_URL,
                        imagesList[pos].image)
                    launchActivity(DesignActivity::class.java, bundle)
                }
            }
        }
    }
}
