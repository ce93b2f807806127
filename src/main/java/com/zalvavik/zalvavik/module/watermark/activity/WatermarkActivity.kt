/*
 * Lets the user place a styled text watermark or a saved watermark image over a photo read from a
 * file path in the launching intent, then captures the result to a file and opens
 * SaveShareActivity with its path. A pick from the horizontal style list, or from the
 * saved-watermark panel, decides which overlay inside rl_style is visible. selectedWatermark,
 * selectedTextPos and allowedLength are shared state that the color, text-edit and length-limit
 * code all read. Tapping a text opens the edit bar with that slot's font and limit, and Done or
 * Enter writes the text back through setTextClick. When userSubscription is 2, saved watermarks
 * are paged from the API starting in onResume, and a placed template can be uploaded for reuse
 * before export.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.FrameLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.divyanshu.colorseekbar.ColorSeekBar
import com.zalvavik.zalvavik.api.ApiClient
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.module.save_share.activity.SaveShareActivity
import com.zalvavik.zalvavik.module.watermark.adapter.AdapterSavedWatermarks
import com.zalvavik.zalvavik.module.watermark.adapter.AdapterWatermarkStyle
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResult
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.AppUtils
import com.zalvavik.zalvavik.utils.ApplicationUtils
import com.zalvavik.zalvavik.utils.BitmapUtils
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.utils.GalleryCameraHandlingManager
import com.zalvavik.zalvavik.utils.IDialogUploadListener
import com.zalvavik.zalvavik.utils.ItemClickListener
import com.zalvavik.zalvavik.utils.PreferenceKeeper
import com.zalvavik.zalvavik.utils.ZoomView
import com.zalvavik.zalvavik.utils.multitouch.MultiTouchListener
import com.zalvavik.zalvavik.view.CustomTextView
import com.zalvavik.zalvavik.view.PaintView
import com.zalvavik.zalvavik.view.PaintViewBottom

import java.io.File
import java.sql.Timestamp
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_watermark.*
import kotlinx.android.synthetic.main.activity_watermark.view.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The activity is the click listener for both the style adapter and the saved-watermark adapter,
 * so onItemClickListener has to tell their rows apart by which panel is showing.
 */
class WatermarkActivity : BaseActivity(), ItemClickListener {
    /**
     * Assigned only in onResume, and only when userSubscription is 2; reading it before then
     * throws UninitializedPropertyAccessException, which is why the delete and saved-pick paths
     * are reachable only from that panel.
     */
    lateinit var savedWatermarkList: ArrayList<SavedWatermarkResult>
    lateinit var src: Bitmap
    /**
     * Slot of the text being edited: 0 is the first or top text, 1 the second, 2 the third or
     * bottom one; setTextClick uses it to choose which view gets the edited text.
     */
    private var selectedTextPos = 0
    /**
     * -1 means no template is selected, either at start, after removal, or while a saved image is
     * placed. Otherwise it holds the style number that setColor and setTextClick switch on; the
     * upload button works only while it is -1.
     */
    private var selectedWatermark = -1
    /**
     * Maximum character count for edt_watermark. Each text tap sets it before loading that text,
     * and the watcher from setTextLimit reads it on every change.
     */
    private var allowedLength = 5

    /**
     * Top and bottom texts of the base template, drawn by PaintView and PaintViewBottom rather
     * than by TextViews, so they are kept here for redraws when color or text changes.
     */
    private var pvText = "- - YOUR BRAND -"
    private var pvTextBottom = "---WWW.WEBSITE.COM---"
    /**
     * Last color passed to setColor. It stays 0 until the first call, and setTextClick treats 0 as
     * black when it rebuilds the painted texts.
     */
    private var pvColor = 0
    /**
     * Color and text go into these views through their constructors, so each recolor or text edit
     * builds a new instance and swaps it into its container.
     */
    private var pv: PaintView? = null
    private var pvBottom: PaintViewBottom? = null
    /**
     * Offset of the next saved-watermark page; onResume resets it to 0 and the API is asked for
     * pages of 10 from here.
     */
    var skip = 0
    /**
     * True while the placed watermark is a saved image. tv_next then exports directly instead of
     * offering to save the template.
     */
    var isSavedWatermark = false
    private var layoutManager: LinearLayoutManager? = null
    var adapterSavedWatermarks: AdapterSavedWatermarks? = null
    /**
     * Overlay layout last shown by showHideViews. A saved pick hides it, and saveWatermark
     * screenshots it as the image to upload.
     */
    private var selectedView: View? = null
    /**
     * Photo decoded from the intent path; when decoding yields null, iv_design keeps its layout
     * content and the size sync is skipped.
     */
    private var imgBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watermark)
        // The info dialog is shown before init wires the views, so it appears on every launch of
        // the screen.
        DialogUtils.showValidationDialog(this, getString(R.string.watermark_info))
        init()
    }

    // init method to initialize view
    private fun init() {
        // The IMAGE_PATH extra is required; if it is missing, the !! throws NullPointerException
        // before any view is set up.
        val filePath = intent.getStringExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH)
        val file = File(filePath!!)
        // setDrawables runs first so the template backgrounds start black and the toolbar icons
        // white before any style can be picked.
        setDrawables()
        setStyleRecycler()
        setClickListeners()
        setTouchListeners()
        // Every color picked on the seek bar goes to setColor, which applies it to whichever
        // template selectedWatermark names.
        color_seek_bar.setOnColorChangeListener(object : ColorSeekBar.OnColorChangeListener {
            override fun onColorChangeListener(color: Int) {
                setColor(color)
            }
        })
        rl_style.setOnTouchListener(MultiTouchListener())
        // rl_style starts as a fixed 1200 by 400 pixel box with negative margins.
        // onItemClickListener reapplies the same params on each pick, so every new selection
        // starts from this same box.
        val relativeParams = FrameLayout.LayoutParams(1200, 400)
        relativeParams.leftMargin = -50
        relativeParams.topMargin = -50
        relativeParams.bottomMargin = -250
        relativeParams.rightMargin = -250
        rl_style.layoutParams = relativeParams
        imgBitmap = AppUtils.getBitmapFromFile(file)
        if (imgBitmap != null) {
            iv_design.setImageBitmap(imgBitmap)
            iv_design.clearAspectRatio()
            // Width and height are zero until layout has run, so the sizing waits for the first
            // global layout. The listener removes itself first, so the sizing is done only once.
            val vto = iv_design.viewTreeObserver
            if (vto.isAlive) {
                vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        iv_design.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        // The displayed photo's size is copied onto zoom_view and onto rl_style's
                        // height, so the overlay area matches the image; rl_style keeps its 1200
                        // pixel width.
                        zoom_view.layoutParams.width = iv_design.width
                        zoom_view.layoutParams.height = iv_design.height
                        rl_style.layoutParams.height = iv_design.height
                        rl_style.layoutParams.height = iv_design.height

                    }
                })
            }

        }
        // The length watcher is attached once here; the tap handlers only change allowedLength
        // afterwards.
        setTextLimit()
        // The saved-watermarks button is shown only for subscription value 2; every other value
        // hides it.
        if (PreferenceKeeper.getInstance()?.userSubscription == 2) {
            ll_saved_watermarks.visibility = View.VISIBLE
        } else {
            ll_saved_watermarks.visibility = View.GONE
        }
    }

    // Method to set recycler view for watermark styles
    private fun setStyleRecycler() {
        // The order of these drawables is the position order that onItemClickListener maps to
        // style numbers. Value 1 gets two free styles and no upload button. Any other value gets
        // seven styles, style_2 to style_9 without style_7, and the upload button.
        val styles = ArrayList<Int>()
        if (PreferenceKeeper.getInstance()?.userSubscription == 1) {
            styles.add(R.drawable.free_style1)
            styles.add(R.drawable.free_style2)
            ll_upload_watermark.visibility = View.GONE
        } else {
            styles.add(R.drawable.style_2)
            styles.add(R.drawable.style_3)
            styles.add(R.drawable.style_4)
            styles.add(R.drawable.style_5)
            styles.add(R.drawable.style_6)
            styles.add(R.drawable.style_8)
            styles.add(R.drawable.style_9)
            ll_upload_watermark.visibility = View.VISIBLE
        }

        // The activity is passed as both the context and the item click listener.
        val adapterWatermarkStyle = AdapterWatermarkStyle(this, styles, this)
        rv_styles.adapter = adapterWatermarkStyle
        rv_styles.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)

    }

    // Method executed on recycler item click
    override fun onItemClickListener(v: View?, position: Int) {
        // A tap on a view with id iv_close opens the delete confirmation, type 0, for that row's
        // position in savedWatermarkList.
        if (v?.id == R.id.iv_close) {
            showDeleteWatermarkDialog(position, 0, "")
        } else {
            // A visible card_view means the saved-watermark panel is open, so the position indexes
            // savedWatermarkList. Otherwise it indexes the style list built in setStyleRecycler.
            if (card_view.visibility == View.VISIBLE) {
                // Saved pick: the current template is hidden and selectedWatermark cleared. The
                // color button is hidden and the panel closed, and the server image is shown in
                // iv_watermark through Glide with a placeholder while it loads.
                if (selectedView != null)
                    selectedView!!.visibility = View.GONE
                selectedWatermark = -1
                isSavedWatermark = true
                ll_color.visibility = View.GONE
                rl_style.visibility = View.VISIBLE
                zoom_view.visibility = View.VISIBLE
                iv_watermark.visibility = View.VISIBLE
                ll_remove_watermark.visibility = View.VISIBLE
                card_view.visibility = View.GONE
                view_bg.visibility = View.GONE
                val relativeParams = FrameLayout.LayoutParams(1200, 400)
                relativeParams.leftMargin = -50
                relativeParams.topMargin = -50
                relativeParams.bottomMargin = -250
                relativeParams.rightMargin = -250
                rl_style.layoutParams = relativeParams
                Glide.with(this).load(savedWatermarkList[position].image)
                    .apply(RequestOptions.placeholderOf(R.drawable.placeholder)).into(iv_watermark)
            } else {
                color_seek_bar.visibility = View.GONE
                isSavedWatermark = false
                // Maps the list position to the style number. For any value other than 1,
                // positions 0 to 4 become 1 to 5 and positions 5 and 6 skip to 7 and 8; for
                // example, position 5 gives 7, which matches include_layout_style7 below. For
                // value 1 the position is used unchanged, 0 or 1.
                selectedWatermark = if (PreferenceKeeper.getInstance()!!.userSubscription != 1) {
                    if (position < 5) position + 1 else position + 2
                } else {
                    position
                }
                ll_color.visibility = View.VISIBLE
                ll_remove_watermark.visibility = View.VISIBLE
                rl_style.visibility = View.VISIBLE
                zoom_view.visibility = View.VISIBLE
                iv_watermark.visibility = View.GONE
                ZoomView.setZoom()
                val relativeParams = FrameLayout.LayoutParams(1200, 400)
                relativeParams.leftMargin = -50
                relativeParams.topMargin = -50
                relativeParams.bottomMargin = -250
                relativeParams.rightMargin = -250
                rl_style.layoutParams = relativeParams
                // For value 2, each of the seven positions shows its include layout. Every other
                // subscription value takes the free branch, where position 0 shows free style 1
                // and any other position shows free style 2.
                if (PreferenceKeeper.getInstance()?.userSubscription == 2) {
                    when (position) {
                        0 -> showHideViews(include_layout_style1)
                        1 -> showHideViews(include_layout_style2)
                        2 -> showHideViews(include_layout_style3)
                        3 -> showHideViews(include_layout_style4)
                        4 -> showHideViews(include_layout_style5)
                        5 -> showHideViews(include_layout_style7)
                        6 -> showHideViews(include_layout_style8)
                    }

                } else {
                    if (position == 0) {
                        showHideViews(include_layout_free_style1)
                    } else {
                        showHideViews(include_layout_free_style2)
                    }
                }
                // setColor runs after selectedWatermark is set, because it reads it to find the
                // template. The new template therefore starts black, and pvColor is reset to black
                // too.
                setColor(Color.BLACK)
            }
        }
    }

    // Shows the given watermark view and hides all the others
    private fun showHideViews(view: View) {
        // Records the shown layout so a later saved pick can hide it and saveWatermark can capture
        // it.
        selectedView = view
        // Every template layout listed here is hidden first, so only the given view stays visible
        // among them. include_layout_style and include_layout_style00, which hold the painted
        // texts, are not touched.
        rl_style0.visibility = View.GONE
        include_layout_style1.visibility = View.GONE
        include_layout_style2.visibility = View.GONE
        include_layout_style3.visibility = View.GONE
        include_layout_style4.visibility = View.GONE
        include_layout_style5.visibility = View.GONE
        include_layout_style6.visibility = View.GONE
        include_layout_style7.visibility = View.GONE
        include_layout_style8.visibility = View.GONE
        include_layout_free_style1.visibility = View.GONE
        include_layout_free_style2.visibility = View.GONE
        view.visibility = View.VISIBLE
    }

    // method to change color of watermarks
    private fun setColor(color: Int) {
        // pvColor is stored before the branch so that later text edits rebuild the painted texts
        // in this same color.
        pvColor = color
        when (selectedWatermark) {
            // For value 1, style number 1 is the second free style, so its image is tinted; for
            // any other value, style 1's texts and top background take the color.
            1 -> {
                if (PreferenceKeeper.getInstance()?.userSubscription == 1) {
                    // Each branch fetches the drawable fresh, wraps it for tinting, tints it and
                    // assigns it, instead of keeping a tinted copy between calls.
                    val wrappedDrawable = DrawableCompat.wrap(
                        AppCompatResources.getDrawable(this, R.drawable.free_style2)!!
                    )
                    DrawableCompat.setTint(wrappedDrawable, color)
                    include_layout_free_style2.iv_free_2.setImageDrawable(
                        wrappedDrawable
                    )
                } else {
                    include_layout_style1.tv_style1_text1.setTextColor(color)
                    include_layout_style1.tv_style1_text2.setTextColor(color)
                    val wrappedDrawable = DrawableCompat.wrap(
                        AppCompatResources.getDrawable(
                            this,
                            R.drawable.style_1_bg
                        )!!
                    )
                    DrawableCompat.setTint(wrappedDrawable, color)
                    include_layout_style1.rl_top1.background = wrappedDrawable
                }

            }
            2 -> {
                include_layout_style2.tv_style2_text1.setTextColor(color)
                include_layout_style2.tv_style2_text2.setTextColor(color)
                include_layout_style2.tv_style2_text3.setTextColor(color)

            }
            3 -> {
                include_layout_style3.tv_style3_text1.setTextColor(color)
                include_layout_style3.tv_style3_text2.setTextColor(color)
            }
            4 -> {
                include_layout_style4.tv_style4_text1.setTextColor(color)
                include_layout_style4.tv_style4_text2.setTextColor(color)
                include_layout_style4.tv_style4_text3.setTextColor(color)
                include_layout_style4.view_line.setBackgroundColor(color)
            }
            5 -> {
                include_layout_style5.tv_style5_text1.setTextColor(color)
                include_layout_style5.tv_style5_text2.setTextColor(color)
                val wrappedDrawable = DrawableCompat.wrap(
                    AppCompatResources.getDrawable(
                        this,
                        R.drawable.style_5_bg
                    )!!
                )
                DrawableCompat.setTint(wrappedDrawable, color)
                include_layout_style5.iv_style5.background = wrappedDrawable
            }
            // Style number 6 has a branch here, but the position mapping in onItemClickListener
            // produces only 1 to 5, 7 and 8 outside value 1.
            6 -> {
                include_layout_style6.tv_style6_text1.setTextColor(color)
                include_layout_style6.tv_style6_text2.setTextColor(color)
                include_layout_style6.tv_style6_text3.setTextColor(color)
                val wrappedDrawable = DrawableCompat.wrap(
                    AppCompatResources.getDrawable(
                        this,
                        R.drawable.style_6_bg
                    )!!
                )
                DrawableCompat.setTint(wrappedDrawable, color)
                include_layout_style6.rl_top6.background = wrappedDrawable
            }
            7 -> {
                include_layout_style7.tv_style7_text1.setTextColor(color)
                include_layout_style7.tv_style7_text2.setTextColor(color)
            }
            8 -> {
                include_layout_style8.tv_style8_text1.setTextColor(color)
                val wrappedDrawable = DrawableCompat.wrap(
                    AppCompatResources.getDrawable(
                        this,
                        R.drawable.style_8_bg
                    )!!
                )
                DrawableCompat.setTint(wrappedDrawable, color)
                include_layout_style8.tv_style8_text1.background = wrappedDrawable
            }
            else -> {
                if (PreferenceKeeper.getInstance()?.userSubscription == 1) {
                    val wrappedDrawable = DrawableCompat.wrap(
                        AppCompatResources.getDrawable(this, R.drawable.free_style1)!!
                    )
                    DrawableCompat.setTint(wrappedDrawable, color)
                    include_layout_free_style1.iv_free_1.setImageDrawable(
                        wrappedDrawable
                    )
                } else {
                    // removeAllViews before addView keeps a single painted view in each container;
                    // without it, every recolor would stack another one.
                    pv = PaintView(this, color, pvText)
                    include_layout_style.rl_tv1.removeAllViews()
                    include_layout_style.rl_tv1.addView(pv)

                    pvBottom = PaintViewBottom(this, color, pvTextBottom)
                    include_layout_style00.rl_tv2.removeAllViews()
                    include_layout_style00.rl_tv2.addView(pvBottom)
                    include_layout_style0.tv_style0_text2.setTextColor(color)
                    val wrappedDrawable = DrawableCompat.wrap(
                        AppCompatResources.getDrawable(
                            this,
                            R.drawable.style_0_bg
                        )!!
                    )
                    DrawableCompat.setTint(wrappedDrawable, color)
                    rl_style0.background = wrappedDrawable
                }
            }
        }
    }

    // Method to set white and black backgrounds
    private fun setDrawables() {
        // Sets the starting look: template backgrounds are tinted black and toolbar icons white,
        // each from a freshly wrapped drawable.
        val emboss1 = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.style_1_bg)!!)
        val emboss5 = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.style_5_bg)!!)
        val emboss6 = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.style_6_bg)!!)
        val emboss8 = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.style_8_bg)!!)
        val emboss0 = DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.style_0_bg)!!)

        val embossFont =
            DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.font)!!)
        val embossArt =
            DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.art_and_design)!!)
        val embossUpload =
            DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.upload)!!)
        val embossRemove =
            DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.remove_watermark)!!)
        val embossSave =
            DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.save_watermarks)!!)

        DrawableCompat.setTint(emboss1, Color.BLACK)
        DrawableCompat.setTint(emboss0, Color.BLACK)
        DrawableCompat.setTint(emboss5, Color.BLACK)
        DrawableCompat.setTint(emboss6, Color.BLACK)
        DrawableCompat.setTint(emboss8, Color.BLACK)

        DrawableCompat.setTint(embossFont, Color.WHITE)
        DrawableCompat.setTint(embossArt, Color.WHITE)
        DrawableCompat.setTint(embossUpload, Color.WHITE)
        DrawableCompat.setTint(embossRemove, Color.WHITE)
        DrawableCompat.setTint(embossSave, Color.WHITE)

        include_layout_style1.rl_top1.background = emboss1
        rl_style0.background = emboss0

        iv_font.setImageDrawable(embossFont)
        iv_art.setImageDrawable(embossArt)
        iv_upload.setImageDrawable(embossUpload)
        iv_remove.setImageDrawable(embossRemove)
        iv_saved_watermarks.setImageDrawable(embossSave)

        include_layout_style5.iv_style5.background = emboss5
        include_layout_style6.rl_top6.background = emboss6
        include_layout_style8.tv_style8_text1.background = emboss8

        include_layout_style4.view_line.setBackgroundColor(Color.BLACK)
        include_layout_style4.view_line.setBackgroundColor(Color.BLACK)
        include_layout_style4.view_line.setBackgroundColor(Color.BLACK)

    }

    // Method to upload user custom watermark
    private fun selectImage() {
        // Resets the zoom and makes zoom_view the shown view, hiding every template, before the
        // camera or gallery dialog opens.
        ZoomView.setZoom()
        showHideViews(zoom_view)
        DialogUtils.openDialogCameraGallary(this, object : IDialogUploadListener {
            override fun onClick(isCamera: Boolean) {
                // The request code follows the camera flag. Results come back through
                // onActivityResult and onRequestPermissionsResult, which forward those codes to
                // this same manager instance.
                GalleryCameraHandlingManager.getInstance().captureMedia(
                    this@WatermarkActivity,
                    isCamera,
                    if (isCamera) AppConstant.REQUEST_CODE.CAPTURE_IMAGE else AppConstant.REQUEST_CODE.GALLARY_IMAGE,
                    WatermarkImageUriProvider(this@WatermarkActivity)
                )

            }

            override fun onRemove() {

            }
        }
        )
    }

    // Method to set click listeners on buttons and fonts
    private fun setClickListeners() {
        iv_close.setOnClickListener { rl_enter_text.visibility = View.GONE }
        iv_back.setOnClickListener { finish() }
        ll_upload_watermark.setOnClickListener {
            // Upload works only when no template is selected and no saved image is placed, so a
            // custom image never lands on top of another watermark.
            if (selectedWatermark == -1 && iv_watermark.visibility == View.GONE)
                selectImage()
        }
        ll_styles.setOnClickListener {
            color_seek_bar.visibility = View.GONE
        }
        // A tap on the main area closes the saved-watermark panel and its backdrop.
        rl_main.setOnClickListener {
            card_view.visibility = View.GONE
            view_bg.visibility = View.GONE
        }
        ll_remove_watermark.setOnClickListener {
            showRemoveWatermarkDialog()
        }
        ll_saved_watermarks.setOnClickListener {
            color_seek_bar.visibility = View.GONE
            // The panel opens only for subscription value 2, even though the button is already
            // hidden for other values.
            if (PreferenceKeeper.getInstance()?.userSubscription == 2) {
                showSavedWatermarks()
            }
        }

        // Done hides the edit bar and keyboard first, then commits the text to the slot chosen by
        // the last tap.
        tv_done.setOnClickListener {
            rl_enter_text.visibility = View.GONE
            DialogUtils.hideKeyboard(rl_header, this)
            setTextClick()
        }
        tv_next.setOnClickListener {
            // A gone rl_style means no watermark is placed, either because nothing was picked yet
            // or because removal hid it.
            if (rl_style.visibility == View.GONE) {
                DialogUtils.showValidationDialog(this, getString(R.string.add_watermark_error))
            } else {
                // For value 2 with a template, not a saved image, the save prompt, type 0 or 1
                // dialog with type 1, is shown; both of its buttons end in an export or an upload.
                // In all other cases the composed rl_zoom_view is captured and its file path is
                // sent to SaveShareActivity.
                if (PreferenceKeeper.getInstance()?.userSubscription == 2 && !isSavedWatermark) {
                    showDeleteWatermarkDialog(0, 1, "")
                } else {
                    val tempFile = BitmapUtils.takeScreenshot(rl_zoom_view, this)
                    val intent = Intent(this, SaveShareActivity::class.java)
                    intent.putExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH, tempFile.absolutePath)
                    startActivity(intent)

                }
            }
        }
        ll_color.setOnClickListener { color_seek_bar.visibility = View.VISIBLE }
        // Enter commits only on ACTION_UP, so one key press commits once. Returning true keeps the
        // key from reaching the field, while other keys return false and type normally.
        edt_watermark.setOnKeyListener { _, keyCode, event ->

            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                rl_enter_text.visibility = View.GONE
                DialogUtils.hideKeyboard(rl_header, this)
                setTextClick()


                return@setOnKeyListener true

            }
            false
        }
        // Base template top text: the stored text is trimmed, stripped of every dash, then trimmed
        // again. For example, "- - YOUR BRAND -" becomes "  YOUR BRAND " and then "YOUR BRAND".
        include_layout_style.rl_tv1.setOnClickListener {
            selectedTextPos = 0
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.lato_bold))
            allowedLength = 20
            edt_watermark.setText(pvText.trim().replace("-", "").trim())
        }
        include_layout_style00.rl_tv2.setOnClickListener {
            selectedTextPos = 2
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.lato_bold))
            allowedLength = 20
            edt_watermark.setText(pvTextBottom.trim().replace("-", "").trim())
        }
        include_layout_style0.tv_style0_text2.setOnClickListener {
            selectedTextPos = 1
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.marigold))
            // Each handler sets allowedLength before setText, because the watcher checks the new
            // text against the limit at that moment. With 12 here, a longer existing text is cut
            // to 12 characters with a toast as soon as it loads.
            allowedLength = 12
            edt_watermark.setText(include_layout_style0.tv_style0_text2.text.toString())

        }
        // The remaining handlers follow one pattern: slot, limit, editor font, then the view's
        // current text. The font is only applied to the editor so typing looks like the target
        // text.
        include_layout_style1.tv_style1_text1.setOnClickListener {
            selectedTextPos = 0
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.better_together_demo))
            allowedLength = 40
            edt_watermark.setText(include_layout_style1.tv_style1_text1.text.toString())
        }
        include_layout_style1.tv_style1_text2.setOnClickListener {
            selectedTextPos = 1
            allowedLength = 40
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.lato_bold))
            edt_watermark.setText(include_layout_style1.tv_style1_text2.text.toString())

        }
        include_layout_style2.tv_style2_text1.setOnClickListener {
            selectedTextPos = 0
            allowedLength = 20
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.raleway_semi_bold))
            edt_watermark.setText(include_layout_style2.tv_style2_text1.text.toString())

        }
        include_layout_style2.tv_style2_text2.setOnClickListener {
            allowedLength = 20
            selectedTextPos = 1
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.signerica_fat))
            edt_watermark.setText(include_layout_style2.tv_style2_text2.text.toString())

        }
        include_layout_style2.tv_style2_text3.setOnClickListener {
            allowedLength = 40
            selectedTextPos = 2
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.raleway_regular))
            edt_watermark.setText(include_layout_style2.tv_style2_text3.text.toString())

        }
        include_layout_style3.tv_style3_text1.setOnClickListener {
            selectedTextPos = 0
            allowedLength = 40
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            // This script font is shown in the editor at the larger 30sp size through
            // setEdittextFontLarge; all other slots use 13sp.
            setEdittextFontLarge(getString(R.string.shellahera_script_demo))
            edt_watermark.setText(include_layout_style3.tv_style3_text1.text.toString())


        }
        include_layout_style3.tv_style3_text2.setOnClickListener {
            selectedTextPos = 1
            allowedLength = 40
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.droid_serif_regular))
            edt_watermark.setText(include_layout_style3.tv_style3_text2.text.toString())


        }
        include_layout_style4.tv_style4_text1.setOnClickListener {
            selectedTextPos = 0
            // A limit of 5 means an existing 8-character text is cut to its first 5 characters
            // when the editor opens.
            allowedLength = 5
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.silver_south_serif))
            edt_watermark.setText(include_layout_style4.tv_style4_text1.text.toString())

        }
        include_layout_style4.tv_style4_text2.setOnClickListener {
            selectedTextPos = 1
            allowedLength = 30
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.silver_south_script))
            edt_watermark.setText(include_layout_style4.tv_style4_text2.text.toString())

        }
        include_layout_style4.tv_style4_text3.setOnClickListener {
            selectedTextPos = 2
            allowedLength = 40
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.silver_south_serif))
            edt_watermark.setText(include_layout_style4.tv_style4_text3.text.toString())

        }

        include_layout_style5.tv_style5_text1.setOnClickListener {
            selectedTextPos = 0
            allowedLength = 30
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.marigold))
            edt_watermark.setText(include_layout_style5.tv_style5_text1.text.toString())

        }
        include_layout_style5.tv_style5_text2.setOnClickListener {
            selectedTextPos = 1
            allowedLength = 15
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.silver_south_serif))
            edt_watermark.setText(include_layout_style5.tv_style5_text2.text.toString())

        }
        include_layout_style6.tv_style6_text1.setOnClickListener {
            selectedTextPos = 0
            allowedLength = 15
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.avenir_medium))
            edt_watermark.setText(include_layout_style6.tv_style6_text1.text.toString())

        }
        include_layout_style6.tv_style6_text2.setOnClickListener {
            selectedTextPos = 1
            allowedLength = 7
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.better_together_demo))
            edt_watermark.setText(include_layout_style6.tv_style6_text2.text.toString())

        }
        include_layout_style6.tv_style6_text3.setOnClickListener {
            selectedTextPos = 2
            allowedLength = 15
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.avenir_medium))
            edt_watermark.setText(include_layout_style6.tv_style6_text3.text.toString())

        }

        include_layout_style7.tv_style7_text1.setOnClickListener {
            selectedTextPos = 0
            allowedLength = 40
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.kiona_regular))
            edt_watermark.setText(include_layout_style7.tv_style7_text1.text.toString())

        }
        include_layout_style7.tv_style7_text2.setOnClickListener {
            selectedTextPos = 1
            allowedLength = 40
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.montserrat_light))
            edt_watermark.setText(include_layout_style7.tv_style7_text2.text.toString())

        }
        include_layout_style8.tv_style8_text1.setOnClickListener {
            selectedTextPos = 0
            allowedLength = 30
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.montserrat_regular))
            edt_watermark.setText(include_layout_style8.tv_style8_text1.text.toString())

        }
    }

    /**
     * Only shows the panel and its backdrop; the list inside is loaded and paged from onResume.
     */
    private fun showSavedWatermarks() {
        card_view.visibility = View.VISIBLE
        view_bg.visibility = View.VISIBLE
    }

    // method to set touch listener on font styles.
    private fun setTouchListeners() {
        // These touch listeners repeat the matching click handlers. Returning true consumes every
        // motion event, so the body runs for each event of a gesture and the click listener on the
        // same view does not fire.
        include_layout_style1.tv_style1_text1.setOnTouchListener { _, _ ->
            selectedTextPos = 0
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.better_together_demo))
            allowedLength = 40
            edt_watermark.setText(include_layout_style1.tv_style1_text1.text.toString())
            true
        }
        include_layout_style2.tv_style2_text1.setOnTouchListener { _, _ ->
            selectedTextPos = 0
            allowedLength = 20
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.raleway_semi_bold))
            edt_watermark.setText(include_layout_style2.tv_style2_text1.text.toString())
            true
        }
        include_layout_style2.tv_style2_text2.setOnTouchListener { _, _ ->
            allowedLength = 20
            selectedTextPos = 1
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.signerica_fat))
            edt_watermark.setText(include_layout_style2.tv_style2_text2.text.toString())
            true
        }
        include_layout_style3.tv_style3_text1.setOnTouchListener { _, _ ->
            selectedTextPos = 0
            allowedLength = 40
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFontLarge(getString(R.string.shellahera_script_demo))
            edt_watermark.setText(include_layout_style3.tv_style3_text1.text.toString())
            true
        }
        include_layout_style4.tv_style4_text1.setOnTouchListener { _, _ ->
            selectedTextPos = 0
            allowedLength = 5
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.silver_south_serif))
            edt_watermark.setText(include_layout_style4.tv_style4_text1.text.toString())
            true
        }
        include_layout_style5.tv_style5_text1.setOnTouchListener { _, _ ->
            selectedTextPos = 0
            allowedLength = 30
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.marigold))
            edt_watermark.setText(include_layout_style5.tv_style5_text1.text.toString())
            true
        }
        include_layout_style6.tv_style6_text2.setOnTouchListener { _, _ ->
            selectedTextPos = 1
            allowedLength = 7
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.better_together_demo))
            edt_watermark.setText(include_layout_style6.tv_style6_text2.text.toString())
            true
        }
        include_layout_style7.tv_style7_text1.setOnTouchListener { _, _ ->
            selectedTextPos = 0
            allowedLength = 40
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.kiona_regular))
            edt_watermark.setText(include_layout_style7.tv_style7_text1.text.toString())
            true
        }
        include_layout_style8.tv_style8_text1.setOnTouchListener { _, _ ->
            selectedTextPos = 0
            allowedLength = 30
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            setEdittextFont(getString(R.string.montserrat_regular))
            edt_watermark.setText(include_layout_style8.tv_style8_text1.text.toString())
            true
        }

    }

    /**
     * Back closes one layer at a time: first the text editor, then the saved-watermark panel, and
     * only then the screen.
     */
    override fun onBackPressed() {
        if (rl_enter_text.visibility == View.VISIBLE) {
            rl_enter_text.visibility = View.GONE
        } else {
            if (card_view.visibility == View.VISIBLE) {
                card_view.visibility = View.GONE
                view_bg.visibility = View.GONE
            } else {
                finish()
            }
        }
    }

    /**
     * Gives the editor the target text's font at 13sp; setCTypeFace takes the font as a string
     * resource value.
     */
    private fun setEdittextFont(font: String) {
        edt_watermark.setCTypeFace(font)
        edt_watermark.setTextSize(13f)
    }

    private fun setEdittextFontLarge(font: String) {
        edt_watermark.setCTypeFace(font)
        edt_watermark.setTextSize(30f)
    }

    // Method to set text click according to selection.
    private fun setTextClick() {
        // Writes the trimmed editor text into the view picked by selectedWatermark and
        // selectedTextPos. Two-slot styles treat any non-zero slot as the second one, and style 8
        // has a single text, so it ignores the slot.
        when (selectedWatermark) {
            1 -> if (selectedTextPos == 0) {
                include_layout_style1.tv_style1_text1.text = edt_watermark.text.toString().trim()
            } else {
                include_layout_style1.tv_style1_text2.text = edt_watermark.text.toString().trim()
            }

            2 -> when (selectedTextPos) {
                0 -> include_layout_style2.tv_style2_text1.text =
                    edt_watermark.text.toString().trim()
                1 -> include_layout_style2.tv_style2_text2.text =
                    edt_watermark.text.toString().trim()
                else -> include_layout_style2.tv_style2_text3.text =
                    edt_watermark.text.toString().trim()
            }

            3 -> if (selectedTextPos == 0) {
                include_layout_style3.tv_style3_text1.text = edt_watermark.text.toString().trim()
            } else {
                include_layout_style3.tv_style3_text2.text = edt_watermark.text.toString().trim()
            }

            4 -> when (selectedTextPos) {
                0 -> include_layout_style4.tv_style4_text1.text =
                    edt_watermark.text.toString().trim()
                1 -> include_layout_style4.tv_style4_text2.text =
                    edt_watermark.text.toString().trim()
                else -> include_layout_style4.tv_style4_text3.text =
                    edt_watermark.text.toString().trim()
            }

            5 -> if (selectedTextPos == 0) {
                include_layout_style5.tv_style5_text1.text = edt_watermark.text.toString().trim()
                // Style 5's background image grows with the untrimmed text length. For example, 18
                // characters fail the over-25 and over-20 checks and match over-15, giving 250
                // high by 280 wide; 10 or fewer gives 160 by 190.
                when {
                    edt_watermark.text.toString().length > 25 -> {
                        include_layout_style5.iv_style5.layoutParams.height = 350
                        include_layout_style5.iv_style5.layoutParams.width = 420
                    }
                    edt_watermark.text.toString().length > 20 -> {
                        include_layout_style5.iv_style5.layoutParams.height = 300
                        include_layout_style5.iv_style5.layoutParams.width = 340
                    }
                    edt_watermark.text.toString().length > 15 -> {
                        include_layout_style5.iv_style5.layoutParams.height = 250
                        include_layout_style5.iv_style5.layoutParams.width = 280
                    }
                    edt_watermark.text.toString().length > 10 -> {
                        include_layout_style5.iv_style5.layoutParams.height = 200
                        include_layout_style5.iv_style5.layoutParams.width = 230
                    }
                    else -> {
                        include_layout_style5.iv_style5.layoutParams.height = 160
                        include_layout_style5.iv_style5.layoutParams.width = 190
                    }
                }
            } else {
                include_layout_style5.tv_style5_text2.text = edt_watermark.text.toString().trim()
            }

            6 -> when (selectedTextPos) {
                0 -> include_layout_style6.tv_style6_text1.text =
                    edt_watermark.text.toString().trim()
                1 -> include_layout_style6.tv_style6_text2.text =
                    edt_watermark.text.toString().trim()
                else -> include_layout_style6.tv_style6_text3.text =
                    edt_watermark.text.toString().trim()
            }

            7 -> if (selectedTextPos == 0) {
                include_layout_style7.tv_style7_text1.text = edt_watermark.text.toString().trim()
            } else {
                include_layout_style7.tv_style7_text2.text = edt_watermark.text.toString().trim()
            }

            8 -> include_layout_style8.tv_style8_text1.text = edt_watermark.text.toString().trim()

            else -> {
                // With no color chosen yet, pvColor is still 0, so the painted text is drawn black
                // instead.
                if (pvColor == 0) {
                    pvColor = Color.BLACK
                }
                if (selectedTextPos == 0) {
                    pvText = edt_watermark.text.toString().trim()
                    // The text is padded by addPreSpaces before it is stored and drawn; reopening
                    // the editor trims that padding away again.
                    pvText = ApplicationUtils.addPreSpaces(pvText)
                    pv = PaintView(this, pvColor, pvText)
                    include_layout_style.rl_tv1.removeAllViews()
                    include_layout_style.rl_tv1.addView(pv)
                } else if (selectedTextPos == 1) {
                    // The middle slot of the base template is a plain TextView, so its text is set
                    // directly with no rebuild.
                    include_layout_style0.tv_style0_text2.text =
                        edt_watermark.text.toString().trim()
                } else {
                    // Same padding and rebuild as the top text, using PaintViewBottom in the
                    // bottom container.
                    pvTextBottom = edt_watermark.text.toString().trim()
                    pvTextBottom = ApplicationUtils.addPreSpaces(pvTextBottom)
                    pvBottom = PaintViewBottom(this, pvColor, pvTextBottom)
                    include_layout_style00.rl_tv2.removeAllViews()
                    include_layout_style00.rl_tv2.addView(pvBottom)
                }
            }
        }
    }

    // Forwards camera and gallery results to the media handling manager
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the capture and gallery codes are forwarded; any other request code goes only to
        // super.
        if (requestCode == AppConstant.REQUEST_CODE.CAPTURE_IMAGE || requestCode == AppConstant.REQUEST_CODE.GALLARY_IMAGE) {
            GalleryCameraHandlingManager.getInstance().onActivityResult(
                requestCode,
                resultCode,
                data
            )
        }
    }

    // Forwards camera and storage permission results to the media handling manager
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the camera and gallery permission codes reach the manager, which started the
        // capture that needed them.
        if (requestCode == AppConstant.REQUEST_CODE.CAMERA_PERMISSION || requestCode == AppConstant.REQUEST_CODE.GALLERY_PERMISSION)
            GalleryCameraHandlingManager.getInstance().onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
            )

    }

    // popup to confirm removal of watermark
    private fun showRemoveWatermarkDialog() {
        // The dialog cannot be cancelled, so only OK or Cancel closes it.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.inflater_dialog)
        val tvMsg = dialog.findViewById<CustomTextView>(R.id.tv_message)
        tvMsg.text = this.getString(R.string.remove_watermark_warning)
        val tvOk = dialog.findViewById<CustomTextView>(R.id.tv_ok)
        val tvCancel = dialog.findViewById<CustomTextView>(R.id.tv_cancel)
        tvCancel.visibility = View.VISIBLE
        tvOk.setOnClickListener {
            // OK hides the placed watermark, whether template or saved image, along with its color
            // and remove controls. Resetting selectedWatermark to -1 re-enables upload, and the
            // gone rl_style makes tv_next report that no watermark is placed.
            zoom_view.visibility = View.GONE
            iv_watermark.visibility = View.GONE
            ll_color.visibility = View.GONE
            color_seek_bar.visibility = View.GONE
            ll_remove_watermark.visibility = View.GONE
            rl_style.visibility = View.GONE
            selectedWatermark = -1
            dialog.dismiss()
        }
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    private fun setTextLimit() {
        edt_watermark.addTextChangedListener(object : TextWatcher {
            // If the text exceeds allowedLength, a toast names the limit and the text is cut to
            // that length with the cursor at the end. For example, with a limit of 5, "ABCDEF"
            // becomes "ABCDE". setText triggers this method again, but the shortened text passes
            // the check, so it does not loop.
            override fun afterTextChanged(p0: Editable?) {
                val string = edt_watermark.text.toString()
                if (string.length >= (allowedLength + 1)) {
                    showToast(
                        getString(R.string.limit_reached) + "($allowedLength) " +
                                getString(R.string.limit_reached2)
                    )
                    edt_watermark.setText(string.substring(0, allowedLength))
                    edt_watermark.setSelection(allowedLength)
                    return
                }
            }

            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }

            override fun onTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {
            }
        })
    }

    // Api call to get saved watermarks
    fun getSavedWatermarksList() {
        // Requests one page of 10 saved watermarks starting at skip; if getRequest returns null,
        // no call is made. SavedWatermarksCallback receives this activity to handle the response.
        val call = ApiClient.getRequest()?.getSavedWatermarks(skip, 10)
        call?.enqueue(SavedWatermarksCallback(this))
    }

    // method to set saved watermarks adapter and reload data of recycler view
    fun setAdapter() {
        // On later pages (skip above 0) with an adapter in place, only a refresh is requested. On
        // the first page, a new adapter is built over the current savedWatermarkList and attached.
        if (skip > 0 && adapterSavedWatermarks != null) {
            adapterSavedWatermarks?.notifyDataSetChanged()
            return
        }
        adapterSavedWatermarks = AdapterSavedWatermarks(this, savedWatermarkList, this)
        include_saved_watermarks.rv_saved_watermarks?.adapter = adapterSavedWatermarks
    }

    // method to implement pagination on recycler view
    private fun paginationScrollListener() {
        // A new horizontal layout manager is made each time, and old scroll listeners are cleared
        // before PaginationScrollListener is added, so repeated onResume calls leave a single
        // listener.
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        include_saved_watermarks.rv_saved_watermarks?.layoutManager = layoutManager


        include_saved_watermarks.rv_saved_watermarks?.clearOnScrollListeners()
        include_saved_watermarks.rv_saved_watermarks?.addOnScrollListener(
            PaginationScrollListener(
                this,
                layoutManager!!
            )
        )
    }

    // popup to confirm deletion of watermark and save watermark
    fun showDeleteWatermarkDialog(pos: Int, type: Int, msg: String) {
        // type picks the dialog. 0 confirms deleting the saved watermark at pos, 1 offers to save
        // the current template before export, and any other value shows msg with OK only and
        // exports on OK.
        val dialog = Dialog(this@WatermarkActivity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.inflater_dialog)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()
        val tvMsg = dialog.findViewById<CustomTextView>(R.id.tv_message)
        val tvOk = dialog.findViewById<CustomTextView>(R.id.tv_ok)
        val tvCancel = dialog.findViewById<CustomTextView>(R.id.tv_cancel)
        // Cancel is shown by default; only the message-only type hides it again.
        tvCancel.visibility = View.VISIBLE
        when (type) {
            0 -> {
                tvMsg.text = getString(R.string.delete_watermark_msg)
                tvCancel.text = getString(R.string.cancel)
                tvOk.text = getString(R.string.ok)
            }
            1 -> {
                tvMsg.text = getString(R.string.save_watermark)
                tvCancel.text = getString(R.string.never_mind)
                tvOk.text = getString(R.string.save)
            }
            else -> {
                tvCancel.visibility = View.GONE
                tvMsg.text = msg
                tvOk.text = getString(R.string.ok)
            }
        }
        // For type 1, Never mind still exports: it captures rl_zoom_view and opens
        // SaveShareActivity without uploading anything.
        tvCancel.setOnClickListener {
            dialog.dismiss()
            if (type == 1) {
                val tempFile = BitmapUtils.takeScreenshot(rl_zoom_view, this@WatermarkActivity)
                val intent = Intent(this@WatermarkActivity, SaveShareActivity::class.java)
                intent.putExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH, tempFile.absolutePath)
                startActivity(intent)
            }
        }
        // OK on type 1 uploads the template instead of exporting. On type 0 it deletes the saved
        // watermark at pos on the server, showing progress, and passes pos to
        // DeleteWatermarkCallback.
        tvOk.setOnClickListener {
            dialog.dismiss()
            when (type) {
                1 -> {
                    saveWatermark()
                }
                0 -> {
                    showProgressBar(this@WatermarkActivity)
                    // pos must be a valid index into savedWatermarkList; the id sent to the server
                    // is read from that entry.
                    val call = ApiClient.getRequest()?.deleteWatermark(savedWatermarkList[pos].id)
                    call?.enqueue(DeleteWatermarkCallback(this, pos))
                }
                else -> {
                    val tempFile = BitmapUtils.takeScreenshot(rl_zoom_view, this@WatermarkActivity)
                    val intent = Intent(this@WatermarkActivity, SaveShareActivity::class.java)
                    intent.putExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH, tempFile.absolutePath)
                    startActivity(intent)
                }
            }
        }
    }

    // Method to save watermark in server to use later
    private fun saveWatermark() {
        // Only selectedView, the visible template, is captured, not the photo under it, so the
        // upload holds just the watermark for later reuse.
        showProgressBar(this)
        val file = BitmapUtils.takeScreenshot(selectedView, this)
        // The screenshot file becomes a multipart request body under the form field "image".
        val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);

        // The file name is "image" plus the java.sql.Timestamp text of the current time plus
        // ".png"; that text includes spaces and colons.
        val body =
            MultipartBody.Part.createFormData(
                "image",
                "image" + Timestamp(System.currentTimeMillis()) + ".png", requestFile
            )
        val call = ApiClient.getRequest()?.saveWatermark(body)
        // SaveWatermarkCallback receives this activity to handle the upload response.
        call?.enqueue(SaveWatermarkCallback(this))
    }

    override fun onResume() {
        super.onResume()
        // The saved list is rebuilt from its first page on every resume, but only for subscription
        // value 2.
        if (PreferenceKeeper.getInstance()?.userSubscription == 2) {
            // This replaces the scroll listener on every resume.
            paginationScrollListener()
            // skip is reset to 0 so setAdapter builds a fresh adapter. The new list must be
            // assigned before setAdapter reads the lateinit field; only then is the first page
            // requested.
            skip = 0
            savedWatermarkList = ArrayList()
            setAdapter()
            getSavedWatermarksList()
        }
    }
}
