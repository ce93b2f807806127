/*
 * Lets the user pick tags from suggestions that load as they type, and shows images matching all
 * picked tags in a two-column staggered grid, with both lists paged by scrolling. Text edits drive
 * getTagsList. A suggestion click adds its tag, clears the text and calls searchImage. A click on
 * a selected-tag chip removes it and searches again, or empties the grid when no tags are left.
 * The offsets skip and skipForTags grow by pageSize on each scroll load and are set to zero before
 * any new first page. The reply handlers and both set*Adapter methods read that zero to choose
 * between rebuilding a list and appending to it.
 */
package com.zalvavik.zalvavik.module.home.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.app.R
import com.zalvavik.zalvavik.api.ApiCallback
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.api.IApiRequest
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.model.BaseResponse
import com.zalvavik.zalvavik.model.ErrorBase
import com.zalvavik.zalvavik.module.home.adapter.AdapterImages
import com.zalvavik.zalvavik.module.home.adapter.AdapterSelectedTags
import com.zalvavik.zalvavik.module.home.adapter.AdapterTagSuggestion
import com.zalvavik.zalvavik.module.home.model.ImageModel
import com.zalvavik.zalvavik.module.home.model.SearchImageReq
import com.zalvavik.zalvavik.module.home.model.SearchImageResult
import com.zalvavik.zalvavik.module.home.model.TagModel
import com.zalvavik.zalvavik.module.home.model.TagsResult
import com.zalvavik.zalvavik.module.watermark.activity.DesignActivity
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.AppUtils
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.utils.EndlessRecyclerViewScrollListener
import com.zalvavik.zalvavik.utils.ItemClickListener
import com.zalvavik.zalvavik.utils.PreferenceKeeper

import kotlinx.android.synthetic.main.activity_search_images.*

import retrofit2.Call

/**
 * Acts as the single click listener for all three adapters and tells the clicks apart by the
 * clicked view's id in onItemClickListener.
 */
class SearchImagesActivity : BaseActivity(), ItemClickListener {

    private var adapterImages: AdapterImages? = null
    private var adapterTagSuggestion: AdapterTagSuggestion? = null
    /**
     * Replaced with a new list on every first page of suggestions in getTagsList, and later pages
     * are appended to that same object, which the current suggestion adapter holds.
     */
    private lateinit var tagsList: ArrayList<TagModel>
    /**
     * Replaced on every first page of results, so setImagesAdapter must build a new adapter then,
     * because the old adapter still points at the old list.
     */
    private var imagesList: ArrayList<ImageModel> = ArrayList()
    private var adapterSelectedTags: AdapterSelectedTags? = null
    private lateinit var selectedTagsList: ArrayList<String>
    /**
     * Offset of the next image page, going 0, 20, 40 with the default pageSize and set back to 0
     * whenever the tag set changes.
     */
    var skip: Int = 0
    /**
     * Offset of the next suggestion page, set back to 0 on every non-empty text edit.
     */
    var skipForTags: Int = 0
    var pageSize: Int = 20
    private lateinit var layoutManager: StaggeredGridLayoutManager
    private lateinit var layoutManagerTags: LinearLayoutManager
    /**
     * Latest non-empty search text. getTagsList sends it and later compares it with the text
     * captured for the request.
     */
    private var keyword: String = ""

    /*Function for OnCreate*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_images)
        init()
    }

    /*Function for Init*/
    private fun init() {
        iv_back.setOnClickListener {
            finish()
        }
        // Created here, before any click can add to it, and the image grid's listener is set up
        // before any search runs.
        selectedTagsList = ArrayList()
        paginationScrollListener()

        /*  Set AddTextChangeListener */
        edt_search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Each non-empty edit resets tag paging to zero and sends a new request. A reply
                // for older text is dropped when it comes.
                if (!TextUtils.isEmpty(s.toString())) {
                    keyword = s.toString()
                    skipForTags = 0
                    paginationScrollListenerForTags()
                    getTagsList()
                } else {
                    rv_tags_suggestion.visibility = View.GONE
                    keyword = ""
                }
            }

        })
    }

    /*Function for Hit the tag List API*/
    private fun getTagsList() {
        if (!AppUtils.isNetworkAvailable(this)) {
            showToast(getString(R.string.no_internet_error))
            return
        }
        val request: IApiRequest? = ApiClient.getRequest()
        // Captures the text this request is for. For example, typing "ca" then "cat" sends two
        // requests, and if the "ca" reply comes last, "ca" no longer equals keyword, so it is
        // ignored.
        val askedFor = keyword
        val listCall: Call<BaseResponse<TagsResult>>? = request?.getTagsList(skipForTags, pageSize, keyword)
        listCall?.enqueue(object : ApiCallback<TagsResult>(this) {
            override fun onSuccess(model: TagsResult?) {
                if (askedFor != keyword) return
                // On a first page the list is rebuilt. A null or empty reply hides the suggestions
                // and returns with tagsList left empty.
                if (skipForTags == 0) {
                    tagsList = ArrayList()
                    if (model == null || model.tags.isNullOrEmpty()) {
                        rv_tags_suggestion.visibility = View.GONE
                        return
                    } else {
                        rv_tags_suggestion.visibility = View.VISIBLE
                    }
                }
                // Later pages only append, so an empty later page changes nothing on screen.
                if (model?.tags != null && model.tags!!.size > 0) {
                    tagsList.addAll(model.tags!!)
                    setAdapter()
                }
            }

            override fun onError(errors: ErrorBase?) {
            }

        })

    }

    /*Function for Hit the Image Search API*/
    private fun searchImage() {
        if (!AppUtils.isNetworkAvailable(this)) {
            showToast(getString(R.string.no_internet_error))
            return
        }
        showProgressBar(this)
        val request: IApiRequest? = ApiClient.getRequest()
        val searchImageReq = SearchImageReq()
        // Every currently selected tag is sent in one request, together with the current skip
        // offset and pageSize.
        searchImageReq.tagtsList = selectedTagsList
        val listCall: Call<BaseResponse<SearchImageResult>>? = request?.searchImage(skip, pageSize, -1, searchImageReq)
        listCall?.enqueue(object : ApiCallback<SearchImageResult>(this) {
            override fun onSuccess(model: SearchImageResult) {
                dismissProgressBar()
                // A first-page result rebuilds imagesList. When it is empty, the no-data view
                // shows and the method returns before the adapter is touched.
                if (skip == 0) {
                    imagesList = ArrayList()
                    if (model.images.isNullOrEmpty()) {
                        tv_no_data.visibility = View.VISIBLE
                        rv_images.visibility = View.GONE
                        return
                    } else {
                        tv_no_data.visibility = View.GONE
                        rv_images.visibility = View.VISIBLE
                    }
                }
                // On later pages an empty reply adds nothing, but setImagesAdapter still runs and
                // notifies the adapter.
                if (model.images!!.size > 0) {
                    imagesList.addAll(model.images!!)

                }
                setImagesAdapter()
            }

            override fun onError(errors: ErrorBase?) {
                hideProgressBar()
            }

        })
    }

    /*Function for Set Adapter of TagList*/
    fun setAdapter() {
        // A later page reuses the adapter, which already holds tagsList, and only notifies it.
        // Page zero needs a new adapter because tagsList was just replaced and
        // paginationScrollListenerForTags removed the old adapter.
        if (skipForTags > 0 && adapterTagSuggestion != null) {
            adapterTagSuggestion!!.notifyDataSetChanged()
        } else {
            adapterTagSuggestion = AdapterTagSuggestion(this, tagsList, this)
            rv_tags_suggestion.adapter = adapterTagSuggestion
        }
    }

    /*Function for Set the Adapter of Selected Tags*/
    private fun setSelectedTagsAdapter() {
        // Rebuilt on each add or remove rather than notified, and the horizontal layout manager is
        // set again each time.
        adapterSelectedTags = AdapterSelectedTags(this, selectedTagsList, this)
        rv_tags.adapter = adapterSelectedTags
        rv_tags.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
    }

    /*OnItemClick Listener Interface*/
    override fun onItemClickListener(view: View?, pos: Int) {
        when (view?.id) {
            com.boo.photoapp.R.id.ll_main -> {
                // The offset is reset and the grid gets a fresh listener before searchImage, so
                // its reply is handled as a first page.
                skip = 0
                paginationScrollListener()
                rv_tags_suggestion.visibility = View.GONE
                hideKeyboard(rl_main)
                // A tag already in the selection is not added again and starts no search.
                if (!selectedTagsList.contains(tagsList[pos].tag)) {
                    selectedTagsList.add(tagsList[pos].tag!!)
                    setSelectedTagsAdapter()
                    searchImage()
                    // Clearing the text fires afterTextChanged with empty text, which hides the
                    // suggestions and clears keyword.
                    edt_search.setText("")
                }
            }
            com.boo.photoapp.R.id.rl_top -> {
                skip = 0
                paginationScrollListener()
                // Here pos is the chip's index in selectedTagsList, as given by
                // AdapterSelectedTags.
                selectedTagsList.removeAt(pos)
                setSelectedTagsAdapter()
                // With tags still selected the search starts again from offset zero; with none
                // left, the image list is cleared in place.
                if (selectedTagsList.size > 0) {
                    searchImage()
                } else {
                    imagesList.clear()
                    adapterImages?.notifyDataSetChanged()
                }
            }
            com.boo.photoapp.R.id.iv_images -> {
                // With a stored subscription value of 1 and an image accessTo of 2, a dialog in
                // the stored app language is shown instead of the editor.
                if (PreferenceKeeper.getInstance()?.userSubscription == 1 && imagesList[pos].accessTo != null && imagesList[pos].accessTo == 2) {
                    DialogUtils.showProDialog(this@SearchImagesActivity, PreferenceKeeper.getInstance()?.appLang)
                } else {
                    val bundle = Bundle()
                    // The chosen image's URL goes to DesignActivity in a Bundle under IMAGE_URL.
                    bundle.putString(AppConstant.INTENT_EXTRAS.IMAGE_URL, imagesList[pos].image)
                    launchActivity(DesignActivity::class.java, bundle)
                }
            }
        }
    }

    /*Function for Listener of Pagination for Image List*/
    private fun paginationScrollListener() {
        // A new layout manager is made on each call because the new scroll listener below is tied
        // to it.
        layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        rv_images.layoutManager = layoutManager
        // The fresh listener counts from zero, so the last search's tiles go first: a few of them
        // would read as a loaded page and ask for the next one before the new first page arrives.
        rv_images.adapter = null
        // This runs on every tag add or remove, so the earlier scroll listener is removed before
        // the new one is added.
        rv_images.clearOnScrollListeners()
        rv_images.addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManager) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // Each load moves the offset forward by one page and then fetches it. Because skip
                // is now above zero, the reply is appended.
                skip += pageSize
                searchImage()
            }
        })
    }

    /*Function for Listener of Pagination for Tag List*/
    private fun paginationScrollListenerForTags() {
        // Same rebuild as for the image grid, with a vertical list for suggestions.
        layoutManagerTags = LinearLayoutManager(this)
        rv_tags_suggestion.layoutManager = layoutManagerTags
        // As for the images: the last keyword's rows go before the fresh listener counts.
        rv_tags_suggestion.adapter = null
        // Called on every non-empty text change, so the earlier listener is removed the same way.
        rv_tags_suggestion.clearOnScrollListeners()
        rv_tags_suggestion.addOnScrollListener(object : EndlessRecyclerViewScrollListener(layoutManagerTags) {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // Moves the suggestion offset forward by one page and fetches it for the current
                // keyword.
                skipForTags += pageSize
                getTagsList()
            }
        })
    }

    /*Function for SetAdapter of Images*/
    fun setImagesAdapter() {
        // A later page reuses the adapter over imagesList and only notifies it. A first page gets
        // a new adapter because imagesList was replaced and the grid's adapter was removed.
        if (adapterImages != null && skip > 0) {
            adapterImages!!.notifyDataSetChanged()
        } else {
            adapterImages = AdapterImages(this, imagesList, this)
            rv_images.adapter = adapterImages
        }
    }
}
