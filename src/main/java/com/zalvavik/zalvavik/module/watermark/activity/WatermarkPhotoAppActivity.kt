/*
 * Lets the user place a watermark over a photo that is loaded from a file path in the intent, then
 * exports the composed view as an image for SaveShareActivity. A horizontal style list drives
 * onItemClickListener, which stores the chosen style in selectedWatermark and shows one of several
 * included layouts inside a movable overlay. setColor, setTextClick and setInitialText all branch
 * on that same index, so they must agree on which index maps to which layout. Tapping a text in
 * the overlay opens an editor whose length limit comes from allowedLength, and the committed text
 * goes back to the view picked by selectedTextPos. When userSubscription equals 2, saved
 * watermarks are paged from the API into a panel where the user can reuse or delete them, and
 * camera or gallery results are handed to GalleryCameraHandlingManager.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView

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
import com.zalvavik.zalvavik.utils.BitmapUtils
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.utils.GalleryCameraHandlingManager
import com.zalvavik.zalvavik.utils.IDialogUploadListener
import com.zalvavik.zalvavik.utils.ItemClickListener
import com.zalvavik.zalvavik.utils.PreferenceKeeper
import com.zalvavik.zalvavik.utils.ZoomView
import com.zalvavik.zalvavik.utils.multitouch.MultiTouchListener
import com.zalvavik.zalvavik.view.CustomTextView

import kotlinx.android.synthetic.main.activity_watermark_photo_app.*

import java.io.File
import java.sql.Timestamp
import java.util.ArrayList

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Acts as the ItemClickListener for both the style adapter and the saved-watermark adapter;
 * onItemClickListener tells them apart by whether card_view is visible.
 */
class WatermarkPhotoAppActivity : BaseActivity(), ItemClickListener {

    lateinit var src: Bitmap

    /**
     * Index of the chosen built-in style in the style list, or -1 when no style is shown or the
     * overlay holds a saved image; setColor and setTextClick treat every value their branches do
     * not match, -1 included, like index 0.
     */
    private var selectedWatermark = -1

    /**
     * Which text inside the chosen style is being edited (0, 1 or 2); each text view's click
     * listener sets it, and setTextClick reads it when the edit is committed.
     */
    private var selectedTextPos = 0

    /**
     * Maximum number of characters the edit box accepts; each text view's click listener sets it
     * before loading that text, and the watcher in setTextLimit truncates to it.
     */
    private var allowedLength = 5

    /**
     * The included style layout now shown in the overlay; saveWatermark captures only this view,
     * and choosing a saved watermark hides it.
     */
    var selectedView: View? = null

    /**
     * True when the overlay shows a saved watermark image, so tv_next goes straight to export
     * instead of offering to save it.
     */
    var isSavedWatermark = false

    /**
     * Current saved-watermark data for the panel; the adapter built in setAdapter holds this same
     * list, so onResume replaces it and then rebuilds the adapter.
     */
    lateinit var savedWatermarkList: ArrayList<SavedWatermarkResult>

    var adapterSavedWatermarks: AdapterSavedWatermarks? = null

    /**
     * Offset sent with each saved-watermark request; setAdapter treats a nonzero value as a
     * follow-up page and only refreshes the existing adapter.
     */
    var skip: Int = 0

    /**
     * Photo decoded from the intent path; when decoding gives null, nothing is shown and the
     * overlay sizing listener is never added.
     */
    private var imgBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watermark_photo_app)
        // Shows the watermark_info message each time the activity is created, before init builds
        // the rest of the screen.
        DialogUtils.showValidationDialog(this, getString(R.string.watermark_info))
        init()
    }

    /**
     * Runs once from onCreate: it creates the saved list, decodes the photo and wires drawables,
     * styles, listeners and the colour bar, so every later handler can assume these views are set
     * up.
     */
    private fun init() {
        savedWatermarkList = ArrayList()
        // The IMAGE_PATH extra names the photo to watermark; the File is used only for decoding
        // below.
        val path = intent.getStringExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH)
        val file = File(path)
        // Icons and the style strip are set first, then the click and touch listeners, which look
        // up views inside the included style layouts of the content view set in onCreate.
        setDrawables()
        setStyleRecycler()
        setClickListeners()
        setTouchListeners()
        // Every colour change from the seek bar is applied through setColor to whichever style
        // selectedWatermark names.
        color_seek_bar.setOnColorChangeListener(object : ColorSeekBar.OnColorChangeListener {
            override fun onColorChangeListener(color: Int) {
                setColor(color)
            }
        })
        // MultiTouchListener handles touches on the overlay box; onItemClickListener resets
        // rl_style x and y to 100 whenever a built-in style is chosen.
        rl_style.setOnTouchListener(MultiTouchListener())
        // Initial overlay box of 1200 by 400 pixels with negative margins; onItemClickListener
        // rebuilds the same params, and the layout listener below later overwrites width and
        // height with the image view's size.
        val params = FrameLayout.LayoutParams(1200, 400)
        params.leftMargin = -50
        params.topMargin = -50
        params.bottomMargin = -250
        params.rightMargin = -250
        rl_style.layoutParams = params

        imgBitmap = AppUtils.getBitmapFromFile(file)

        imgBitmap?.let {
            iv_design.setImageBitmap(it)
            iv_design.clearAspectRatio()
            // once laid out, size the overlay containers to the image view
            val imgViewVto = iv_design.viewTreeObserver
            // Adding a listener to an observer that is no longer alive throws, so this check
            // guards the registration.
            if (imgViewVto.isAlive) {
                imgViewVto.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removing itself first makes this run only once. For example, an image
                        // view measured at 1080 by 720 makes zoom_view and rl_style 1080 by 720,
                        // replacing the 1200 by 400 set above.
                        iv_design.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        zoom_view.layoutParams.width = iv_design.width
                        zoom_view.layoutParams.height = iv_design.height
                        rl_style.layoutParams.height = iv_design.height
                        rl_style.layoutParams.width = iv_design.width
                    }
                })
            }
        }
        // The limit watcher is attached once here; later edits only change allowedLength.
        setTextLimit()
        // Only userSubscription equal to 2 shows the saved-watermarks button; any other value,
        // including a null preference instance, hides it.
        if(PreferenceKeeper.getInstance()?.userSubscription == 2){
            ll_saved_watermarks.visibility = View.VISIBLE
        }else{
            ll_saved_watermarks.visibility = View.GONE
        }
    }

    /**
     * Fills the style strip: userSubscription equal to 1 gets two free styles and no upload
     * button, and any other value gets nine styles and the upload button. A drawable's position
     * here is the pos that onItemClickListener receives, so reordering this list changes which
     * layout each thumbnail opens.
     */
    private fun setStyleRecycler() {
        val styleList = ArrayList<Int>()
        if(PreferenceKeeper.getInstance()?.userSubscription == 1) {
            styleList.add(R.drawable.style_free_photo1)
            styleList.add(R.drawable.style_free_photo2)
            ll_upload_watermark.visibility = View.GONE
        }else{
            styleList.add(R.drawable.style_1_photo)
            styleList.add(R.drawable.style_2_photo)
            styleList.add(R.drawable.style_3_photo)
            styleList.add(R.drawable.style_4_photo)
            styleList.add(R.drawable.style_5_photo)
            styleList.add(R.drawable.style_6_photo)
            styleList.add(R.drawable.style_7_photo)
            styleList.add(R.drawable.style_8_photo)
            styleList.add(R.drawable.style_9_photo)
            ll_upload_watermark.visibility = View.VISIBLE
        }

        // The activity is passed as the click listener, so thumbnail taps arrive in
        // onItemClickListener.
        val adapterWatermarkStyle = AdapterWatermarkStyle(this, styleList, this)
        rv_styles.adapter = adapterWatermarkStyle
        rv_styles.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
    }

    /**
     * Handles taps from both adapters. A view with id iv_close asks to delete the saved watermark
     * at pos. Otherwise an open saved panel means pos indexes savedWatermarkList, and a closed
     * panel means pos indexes the style strip.
     */
    override fun onItemClickListener(view: View?, pos: Int) {
        if(view?.id == R.id.iv_close){
            // Type 0 is the delete confirmation, and pos is used there to find the watermark id.
            showDeleteWatermarkDialog(pos,0,"")
        }else if (card_view.visibility == View.VISIBLE) {
            // Hides any built-in style layout, sets selectedWatermark to -1 and sets
            // isSavedWatermark to true, so tv_next exports without the save prompt.
            selectedView?.visibility = View.GONE
            selectedWatermark = -1
            isSavedWatermark = true
            rl_style.visibility = View.VISIBLE
            zoom_view.visibility = View.VISIBLE
            iv_watermark.visibility = View.VISIBLE
            ll_remove_watermark.visibility = View.VISIBLE
            card_view.visibility = View.GONE
            view_bg.visibility = View.GONE
            // Same 1200 by 400 box as in init, because the layout listener had resized rl_style to
            // the image.
            val params = FrameLayout.LayoutParams(1200, 400)
            params.leftMargin = -50
            params.topMargin = -50
            params.bottomMargin = -250
            params.rightMargin = -250
            rl_style.layoutParams = params
            // Glide shows the placeholder until the saved image at pos arrives; pos must be within
            // savedWatermarkList.
            Glide.with(this).load(savedWatermarkList[pos].image)
                .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                .into(iv_watermark)
        } else {
            // For a built-in style, the seek bar closes, the colour and remove buttons appear, and
            // any saved image is hidden.
            color_seek_bar.visibility = View.GONE
            selectedWatermark = pos
            isSavedWatermark = false
            ll_color.visibility = View.VISIBLE
            ll_remove_watermark.visibility = View.VISIBLE
            rl_style.visibility = View.VISIBLE
            zoom_view.visibility = View.VISIBLE
            iv_watermark.visibility = View.GONE
            // Each newly chosen style starts at 100, 100 within its parent, not where the last one
            // was left.
            rl_style.x = 100f
            rl_style.y = 100f
            // selectedWatermark is already pos at this point, so the current seek bar colour is
            // applied to the new style before it is shown.
            setColor(color_seek_bar.color)
            val params = FrameLayout.LayoutParams(1200, 400)
            params.leftMargin = -50
            params.topMargin = -50
            params.bottomMargin = -250
            params.rightMargin = -250
            rl_style.layoutParams = params
            // With userSubscription 2, pos 1 to 8 open include_layout_style1 to
            // include_layout_style8, and pos 0 or any other value opens include_layout_style. For
            // example, the third thumbnail gives pos 2, so include_layout_style2 is shown and
            // later colour and text edits go to its views.
            if(PreferenceKeeper.getInstance()?.userSubscription == 2) {
                when (pos) {
                    1 -> {
                        selectedView = include_layout_style1
                        showHideViews(include_layout_style1)
                    }
                    2 -> {
                        selectedView = include_layout_style2
                        showHideViews(include_layout_style2)
                    }
                    3 -> {
                        selectedView = include_layout_style3
                        showHideViews(include_layout_style3)
                    }
                    4 -> {
                        selectedView = include_layout_style4
                        showHideViews(include_layout_style4)
                    }
                    5 -> {
                        selectedView = include_layout_style5
                        showHideViews(include_layout_style5)
                    }
                    6 -> {
                        selectedView = include_layout_style6
                        showHideViews(include_layout_style6)
                    }
                    7 -> {
                        selectedView = include_layout_style7
                        showHideViews(include_layout_style7)
                    }
                    8 -> {
                        selectedView = include_layout_style8
                        showHideViews(include_layout_style8)
                    }
                    else -> {
                        selectedView = include_layout_style
                        showHideViews(include_layout_style)
                    }
                }
            }else{
                // Other subscription values use the two free layouts: pos 0 opens the first and
                // any other pos opens the second.
                if(pos == 0){
                    selectedView = include_layout_free_style1
                    showHideViews(include_layout_free_style1)
                }else{
                    selectedView = include_layout_free_style2
                    showHideViews(include_layout_free_style2)
                }
            }

            // Resets the placeholder texts, but only for userSubscription 2; the free layouts are
            // left unchanged.
            setInitialText()
        }
    }

    /**
     * Hides every included style layout and then shows viewToShow, so no style layout other than
     * viewToShow stays visible. selectImage passes zoom_view, which leaves every style hidden.
     */
    private fun showHideViews(viewToShow: View) {
        selectedView?.visibility = View.GONE
        include_layout_style.visibility = View.GONE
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
        viewToShow.visibility = View.VISIBLE
    }

    /**
     * Applies colour it to the texts or drawable of the style named by selectedWatermark. Text
     * styles use setTextColor, while the two free styles and style 5's background wrap a fresh
     * drawable and tint it. For example, with userSubscription 1 and selectedWatermark 1,
     * style_free_photo2 is tinted and set into iv_watermark_text; with any other subscription the
     * same index colours the two texts of include_layout_style1.
     */
    private fun setColor(it: Int) {
        if (selectedWatermark == 1) {
            if(PreferenceKeeper.getInstance()?.userSubscription == 1){
                val drawable =
                    AppCompatResources.getDrawable(this, R.drawable.style_free_photo2)
                val wrapped = DrawableCompat.wrap(drawable!!)
                DrawableCompat.setTint(wrapped, it)
                include_layout_free_style2.findViewById<ImageView>(R.id.iv_watermark_text)
                    .setImageDrawable(wrapped)
            }else{
                include_layout_style1.findViewById<CustomTextView>(R.id.tv_style1_photo_text1)
                    .setTextColor(it)
                include_layout_style1.findViewById<CustomTextView>(R.id.tv_style1_photo_text2)
                    .setTextColor(it)
            }
        } else if (selectedWatermark == 2) {
            include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text1)
                .setTextColor(it)
            include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text2)
                .setTextColor(it)
            include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text3)
                .setTextColor(it)
        } else if (selectedWatermark == 3) {
            include_layout_style3.findViewById<CustomTextView>(R.id.tv_style3_photo_text1)
                .setTextColor(it)
        } else if (selectedWatermark == 4) {
            include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text3)
                .setTextColor(it)
            include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text2)
                .setTextColor(it)
            include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text1)
                .setTextColor(it)
        } else if (selectedWatermark == 5) {
            include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_photo_text1)
                .setTextColor(it)
            include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_photo_text2)
                .setTextColor(it)
            val drawable =
                AppCompatResources.getDrawable(this, R.drawable.style_5_photo_bg)
            val wrapped = DrawableCompat.wrap(drawable!!)
            DrawableCompat.setTint(wrapped, it)
            include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5)
                .background = wrapped
        } else if (selectedWatermark == 6) {
            include_layout_style6.findViewById<CustomTextView>(R.id.tv_style6_photo_text1)
                .setTextColor(it)
        } else if (selectedWatermark == 7) {
            include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_photo_text2)
                .setTextColor(it)
            include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_photo_text1)
                .setTextColor(it)
        } else if (selectedWatermark == 8) {
            include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_photo_text2)
                .setTextColor(it)
            include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_photo_text1)
                .setTextColor(it)
        } else {
            // This final branch covers index 0 and any unmatched value, including -1.
            if(PreferenceKeeper.getInstance()?.userSubscription == 1){
                val drawable =
                    AppCompatResources.getDrawable(this, R.drawable.style_free_photo1)
                val wrapped = DrawableCompat.wrap(drawable!!)
                DrawableCompat.setTint(wrapped, it)
                include_layout_free_style1.findViewById<ImageView>(R.id.iv_free_1)
                    .setImageDrawable(wrapped)
            }else{
                include_layout_style.findViewById<CustomTextView>(R.id.tv_style0_photo_text1)
                    .setTextColor(it)
            }
        }
    }

    /**
     * Tints the toolbar icons white once at startup and gives style 5 a black background, which
     * setColor replaces when a colour is chosen for that style. Each drawable is wrapped before
     * tinting so that DrawableCompat can apply the tint on older platform versions as well.
     */
    private fun setDrawables() {
        val drawable = AppCompatResources.getDrawable(this, R.drawable.style_5_photo_bg)
        val fontDrawable = AppCompatResources.getDrawable(this, R.drawable.font)
        val artDrawable = AppCompatResources.getDrawable(this, R.drawable.art_and_design)
        val uploadDrawable = AppCompatResources.getDrawable(this, R.drawable.upload)
        val removeDrawable = AppCompatResources.getDrawable(this, R.drawable.remove_watermark)
        val drawableSaved = AppCompatResources.getDrawable(this, R.drawable.save_watermarks)

        val wrappedDrawable = DrawableCompat.wrap(drawable!!)
        val wrappedDrawableFont = DrawableCompat.wrap(fontDrawable!!)
        val wrappedDrawableArt = DrawableCompat.wrap(artDrawable!!)
        val wrappedDrawableUpload = DrawableCompat.wrap(uploadDrawable!!)
        val wrappedDrawableRemove = DrawableCompat.wrap(removeDrawable!!)
        val wrappedDrawableSaved = DrawableCompat.wrap(drawableSaved!!)
        DrawableCompat.setTint(wrappedDrawable, Color.BLACK)
        DrawableCompat.setTint(wrappedDrawableFont, Color.WHITE)
        DrawableCompat.setTint(wrappedDrawableArt, Color.WHITE)
        DrawableCompat.setTint(wrappedDrawableUpload, Color.WHITE)
        DrawableCompat.setTint(wrappedDrawableRemove, Color.WHITE)
        DrawableCompat.setTint(wrappedDrawableSaved, Color.WHITE)
        iv_saved_watermarks.setImageDrawable(wrappedDrawableSaved)
        iv_font.setImageDrawable(wrappedDrawableFont)
        iv_art.setImageDrawable(wrappedDrawableArt)
        iv_upload.setImageDrawable(wrappedDrawableUpload)
        iv_remove.setImageDrawable(wrappedDrawableRemove)
        include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5)
            .background = wrappedDrawable

    }

    /**
     * Lets the user pick a custom watermark image from the camera or the gallery. ZoomView.setZoom
     * runs first, then showHideViews(zoom_view) hides every style layout. The chosen source
     * decides the request code, and onActivityResult and onRequestPermissionsResult pass those
     * codes back to the same GalleryCameraHandlingManager singleton used here.
     */
    private fun selectImage() {
        ZoomView.setZoom()
        showHideViews(zoom_view)

        DialogUtils.openDialogCameraGallary(this, object : IDialogUploadListener {
            override fun onClick(isCamera: Boolean) {
                GalleryCameraHandlingManager.getInstance()
                    .captureMedia(
                        this@WatermarkPhotoAppActivity,
                        isCamera,
                        if (!isCamera) AppConstant.REQUEST_CODE.GALLARY_IMAGE else AppConstant.REQUEST_CODE.CAPTURE_IMAGE,
                        PhotoAppImageUriProvider(this@WatermarkPhotoAppActivity)
                    )
            }

            override fun onRemove() {
                // do nothing
            }

        })
    }

    private fun setClickListeners() {
        // Closes the text editor without writing its content back; only tv_done and the Enter key
        // commit the text.
        iv_close.setOnClickListener {
            rl_enter_text.visibility = View.GONE
        }
        iv_back.setOnClickListener { finish() }
        // Upload is allowed only when no built-in style is chosen and no saved image is shown;
        // removing the watermark resets both conditions.
        ll_upload_watermark.setOnClickListener {
            if (selectedWatermark == -1 && iv_watermark.visibility == View.GONE) {
                selectImage()
            }
        }
        ll_styles.setOnClickListener {
            color_seek_bar.visibility = View.GONE
        }
        // The panel opens only for userSubscription 2, matching the button visibility set in init.
        ll_saved_watermarks.setOnClickListener {
            color_seek_bar.visibility = View.GONE
            if(PreferenceKeeper.getInstance()?.userSubscription == 2) {
                showSavedWatermarks()
            }
        }
        // Tapping the main area closes the saved-watermark panel and view_bg.
        rl_main.setOnClickListener {
            card_view.visibility = View.GONE
            view_bg.visibility = View.GONE
        }
        // An empty listener makes the panel clickable, so taps on it are consumed instead of
        // reaching the views behind it.
        include_saved_watermarks.setOnClickListener{
            //Empty Listener
        }
        ll_remove_watermark.setOnClickListener {
            showRemoveWatermarkDialog()
        }
        // Hides the editor and keyboard, then setTextClick copies the trimmed text into the view
        // chosen by selectedWatermark and selectedTextPos.
        tv_done.setOnClickListener {
            rl_enter_text.visibility = View.GONE
            DialogUtils.hideKeyboard(rl_header, this)
            setTextClick()
        }
        // Consumes taps on the editor overlay, for the same reason as the saved panel's empty
        // listener.
        rl_enter_text.setOnClickListener {

        }
        // Export path. With no overlay visible, a validation message is shown. With
        // userSubscription 2 and a built-in style, the user is first offered to save it through
        // dialog type 1. Otherwise rl_zoom_view is captured and its file path is passed to
        // SaveShareActivity.
        tv_next.setOnClickListener {
            if (rl_style.visibility == View.GONE) {
                DialogUtils.showValidationDialog(
                    this@WatermarkPhotoAppActivity,
                    getString(R.string.add_watermark_error)
                )
            } else {
                if(PreferenceKeeper.getInstance()?.userSubscription == 2 && !isSavedWatermark){
                    showDeleteWatermarkDialog(0,1,"")
                }else{
                    // The capture result exposes absolutePath, and only that path goes into the
                    // intent rather than the image data.
                    val bitmap = BitmapUtils.takeScreenshot(rl_zoom_view, this@WatermarkPhotoAppActivity)
                    val intent =
                        Intent(this@WatermarkPhotoAppActivity, SaveShareActivity::class.java)
                    intent.putExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH, bitmap.absolutePath)
                    startActivity(intent)
                }
            }
        }
        // The colour bar appears only on request; choosing a style or opening a panel hides it
        // again.
        ll_color.setOnClickListener {
            color_seek_bar.visibility = View.VISIBLE
        }


        // Enter on key up commits the same way tv_done does, but only when the text is not blank,
        // and returning true consumes the key. Blank text or any other key returns false, so the
        // edit box handles it as usual. For example, three spaces trim to empty, so Enter falls
        // through.
        edt_watermark.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) {
                val text = edt_watermark.text.toString()
                if (!TextUtils.isEmpty(text.trim())) {
                    rl_enter_text.visibility = View.GONE
                    DialogUtils.hideKeyboard(rl_header, this)
                    setTextClick()
                    return@setOnKeyListener true
                }
            }
            false
        }


        // Each text view's click listener follows one pattern: record selectedTextPos, set
        // allowedLength, open the editor with a matching font, and load the current text.
        // allowedLength is assigned before setText, so the watcher checks the loaded text against
        // the new limit and would cut a longer text down to it.
        include_layout_style.findViewById<CustomTextView>(R.id.tv_style0_photo_text1)
            .setOnClickListener {
                selectedTextPos = 0
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFont(getString(R.string.cinzel_regular))
                allowedLength = 35
                edt_watermark.setText(
                    include_layout_style.findViewById<CustomTextView>(R.id.tv_style0_photo_text1).text.toString()
                )
            }

        include_layout_style1.findViewById<CustomTextView>(R.id.tv_style1_photo_text1)
            .setOnClickListener {
                selectedTextPos = 0
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFont(getString(R.string.cinzel_regular))
                allowedLength = 35
                edt_watermark.setText(
                    include_layout_style1.findViewById<CustomTextView>(R.id.tv_style1_photo_text1).text.toString()
                )

            }

        include_layout_style1.findViewById<CustomTextView>(R.id.tv_style1_photo_text2)
            .setOnClickListener {
                selectedTextPos = 1
                allowedLength = 35
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFont(getString(R.string.lato_regular))
                edt_watermark.setText(
                    include_layout_style1.findViewById<CustomTextView>(R.id.tv_style1_photo_text2).text.toString()
                )
            }

        // Style 2 limits its first two texts to 20 characters and its third to 35.
        include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text1)
            .setOnClickListener {
                selectedTextPos = 0
                allowedLength = 20
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFont(getString(R.string.cinzel_regular))
                edt_watermark.setText(
                    include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text1).text.toString()
                )
            }
        include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text2)
            .setOnClickListener {
                allowedLength = 20
                selectedTextPos = 1
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                // Texts shown in the silversouthseif font use the large edit size.
                setEdittextFontLarge(getString(R.string.silversouthseif))
                edt_watermark.setText(
                    include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text2).text.toString()
                )
            }
        include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text3)
            .setOnClickListener {
                allowedLength=35
                selectedTextPos = 2
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFont(getString(R.string.lato_light))
                edt_watermark.setText(
                    include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text3).text.toString()
                )
            }

        include_layout_style3.findViewById<CustomTextView>(R.id.tv_style3_photo_text1)
            .setOnClickListener {
                selectedTextPos = 0
                allowedLength = 35
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFontLarge(getString(R.string.silversouthseif))
                edt_watermark.setText(
                    include_layout_style3.findViewById<CustomTextView>(R.id.tv_style3_photo_text1).text.toString()
                )
            }
        // The first style 4 text allows only 5 characters, so typing a sixth triggers the limit
        // toast and truncation back to five.
        include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text1)
            .setOnClickListener {
                selectedTextPos = 0
                allowedLength = 5
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFont(getString(R.string.cinzel_regular))
                edt_watermark.setText(
                    include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text1).text.toString()
                )
            }
        include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text2)
            .setOnClickListener {
                selectedTextPos = 1
                allowedLength = 35
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFont(getString(R.string.lato_light))
                edt_watermark.setText(
                    include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text2).text.toString()
                )
            }
        include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text3)
            .setOnClickListener {
                selectedTextPos = 2
                allowedLength = 35
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFont(getString(R.string.cinzel_regular))
                edt_watermark.setText(
                    include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text3).text.toString()
                )
            }

        include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_photo_text1)
            .setOnClickListener {
                selectedTextPos = 0
                allowedLength = 35
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFontLarge(getString(R.string.silversouthseif))
                edt_watermark.setText(
                    include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_photo_text1).text.toString()
                )
            }
        // Style 5's second text is limited to 15 characters.
        include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_photo_text2)
            .setOnClickListener {
                selectedTextPos = 1
                allowedLength = 15
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFont(getString(R.string.lato_light))
                edt_watermark.setText(
                    include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_photo_text2).text.toString()
                )
            }

        include_layout_style6.findViewById<CustomTextView>(R.id.tv_style6_photo_text1)
            .setOnClickListener {
                selectedTextPos = 0
                allowedLength = 35
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFont(getString(R.string.cinzel_regular))
                edt_watermark.setText(
                    include_layout_style6.findViewById<CustomTextView>(R.id.tv_style6_photo_text1).text.toString()
                )
            }

        include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_photo_text1)
            .setOnClickListener {
                selectedTextPos = 0
                allowedLength = 35
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFont(getString(R.string.lato_light))
                edt_watermark.setText(
                    include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_photo_text1).text.toString()
                )
            }
        include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_photo_text2)
            .setOnClickListener {
                selectedTextPos = 1
                allowedLength = 35
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFont(getString(R.string.cinzel_bold))
                edt_watermark.setText(
                    include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_photo_text2).text.toString()
                )
            }

        include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_photo_text1)
            .setOnClickListener {
                selectedTextPos = 0
                allowedLength = 35
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFont(getString(R.string.lato_regular))
                edt_watermark.setText(
                    include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_photo_text1).text.toString()
                )
            }
        include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_photo_text2)
            .setOnClickListener {
                selectedTextPos = 1
                allowedLength = 35
                rl_enter_text.visibility = View.VISIBLE
                edt_watermark.requestFocus()
                setEdittextFont(getString(R.string.lato_light))
                edt_watermark.setText(
                    include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_photo_text2).text.toString()
                )
            }

    }

    /**
     * Gives each listed style text view its own PerformClickTouchListener instance; text views not
     * listed here keep only their click listeners.
     */
    private fun setTouchListeners() {
        include_layout_style.findViewById<CustomTextView>(R.id.tv_style0_photo_text1)
            .setOnTouchListener(PerformClickTouchListener())
        include_layout_style1.findViewById<CustomTextView>(R.id.tv_style1_photo_text1)
            .setOnTouchListener(PerformClickTouchListener())
        include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text1)
            .setOnTouchListener(PerformClickTouchListener())
        include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text2)
            .setOnTouchListener(PerformClickTouchListener())
        include_layout_style3.findViewById<CustomTextView>(R.id.tv_style3_photo_text1)
            .setOnTouchListener(PerformClickTouchListener())
        include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text1)
            .setOnTouchListener(PerformClickTouchListener())
        include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text2)
            .setOnTouchListener(PerformClickTouchListener())
        include_layout_style6.findViewById<CustomTextView>(R.id.tv_style6_photo_text1)
            .setOnTouchListener(PerformClickTouchListener())
        include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_photo_text1)
            .setOnTouchListener(PerformClickTouchListener())
        include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_photo_text1)
            .setOnTouchListener(PerformClickTouchListener())
        include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_photo_text2)
            .setOnTouchListener(PerformClickTouchListener())
    }

    /**
     * Back closes the innermost open layer first: the text editor, then the saved panel together
     * with view_bg, and only after that does it finish the activity.
     */
    override fun onBackPressed() {
        if(rl_enter_text.visibility == View.VISIBLE){
            rl_enter_text.visibility = View.GONE
        }else if (card_view.visibility == View.VISIBLE){
            card_view.visibility = View.GONE
            view_bg.visibility = View.GONE
        }else {
            finish()
        }
    }

    /**
     * Sets the editor font to match the tapped text at size 13; setEdittextFontLarge uses 33 for
     * the silversouthseif texts.
     */
    private fun setEdittextFont(font: String) {
        edt_watermark.setCTypeFace(font)
        edt_watermark.setTextSize(13f)
    }

    private fun setEdittextFontLarge(font: String) {
        edt_watermark.setCTypeFace(font)
        edt_watermark.setTextSize(33f)
    }

    /**
     * Commits the trimmed editor text into one view, chosen by selectedWatermark and then
     * selectedTextPos. Where a style has one text, selectedTextPos is ignored; where a style has
     * two, any position other than 0 targets the second. For example, selectedWatermark 4 with
     * selectedTextPos 2 writes tv_style4_photo_text3.
     */
    private fun setTextClick() {
        if (selectedWatermark == 1) {
            if (selectedTextPos == 0) {
                include_layout_style1.findViewById<CustomTextView>(R.id.tv_style1_photo_text1).text =
                    edt_watermark.text.toString().trim()
            } else {
                include_layout_style1.findViewById<CustomTextView>(R.id.tv_style1_photo_text2).text =
                    edt_watermark.text.toString().trim()
            }
        } else if (selectedWatermark == 2) {
            if (selectedTextPos == 0) {
                include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text1).text =
                    edt_watermark.text.toString().trim()
            } else if (selectedTextPos == 1) {
                include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text2).text =
                    edt_watermark.text.toString().trim()
            } else {
                include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text3).text =
                    edt_watermark.text.toString().trim()
            }
        } else if (selectedWatermark == 3) {
            include_layout_style3.findViewById<CustomTextView>(R.id.tv_style3_photo_text1).text =
                edt_watermark.text.toString().trim()
        } else if (selectedWatermark == 4) {
            if (selectedTextPos == 0) {
                include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text1).text =
                    edt_watermark.text.toString().trim()
            } else if (selectedTextPos == 1) {
                include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text2).text =
                    edt_watermark.text.toString().trim()
            } else {
                include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text3).text =
                    edt_watermark.text.toString().trim()
            }
        } else if (selectedWatermark == 5) {
            // Style 5's first text also resizes its background and leaf images in pixels, based on
            // the untrimmed length and checked from longest down. Over 25 characters gives 340 by
            // 340, over 20 gives 340 wide by 330 high, over 15 gives 280 by 260, over 10 gives 230
            // by 220, and anything else 190 by 170. For example, "my photo studio" has 15
            // characters, so it gets 230 wide by 220 high.
            if (selectedTextPos == 0) {
                include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_photo_text1).text =
                    edt_watermark.text.toString().trim()
                if(edt_watermark.text.toString().length > 25){
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5).layoutParams.height = 340
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5_leaf).layoutParams.height = 340
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5_leaf).layoutParams.width = 340
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5).layoutParams.width = 340
                }else if(edt_watermark.text.toString().length > 20){
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5).layoutParams.height = 330
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5_leaf).layoutParams.height = 330
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5_leaf).layoutParams.width = 340
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5).layoutParams.width = 340
                }else if(edt_watermark.text.toString().length > 15){
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5).layoutParams.height = 260
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5_leaf).layoutParams.height = 260
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5_leaf).layoutParams.width = 280
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5).layoutParams.width = 280
                }else if(edt_watermark.text.toString().length > 10){
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5).layoutParams.height = 220
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5_leaf).layoutParams.height = 220
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5_leaf).layoutParams.width = 230
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5).layoutParams.width = 230
                }else{
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5).layoutParams.height = 170
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5_leaf).layoutParams.height = 170
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5_leaf).layoutParams.width = 190
                    include_layout_style5.findViewById<ImageView>(R.id.iv_style_photo5).layoutParams.width = 190
                }

            } else {
                include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_photo_text2).text =
                    edt_watermark.text.toString().trim()
            }
        } else if (selectedWatermark == 6) {
            include_layout_style6.findViewById<CustomTextView>(R.id.tv_style6_photo_text1).text =
                edt_watermark.text.toString().trim()
        } else if (selectedWatermark == 7) {
            if (selectedTextPos == 0) {
                include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_photo_text1).text =
                    edt_watermark.text.toString().trim()
            } else {
                include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_photo_text2).text =
                    edt_watermark.text.toString().trim()
            }
        } else if (selectedWatermark == 8) {
            if (selectedTextPos == 0) {
                include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_photo_text1).text =
                    edt_watermark.text.toString().trim()
            } else {
                include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_photo_text2).text =
                    edt_watermark.text.toString().trim()
            }
        } else {
            include_layout_style.findViewById<CustomTextView>(R.id.tv_style0_photo_text1).text =
                edt_watermark.text.toString().trim()
        }
    }

    /**
     * Only the camera and gallery request codes go to GalleryCameraHandlingManager; other results
     * get only the base handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConstant.REQUEST_CODE.CAPTURE_IMAGE || requestCode == AppConstant.REQUEST_CODE.GALLARY_IMAGE) {
            GalleryCameraHandlingManager.getInstance()
                .onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards only the camera and gallery permission codes to the same manager that started
        // the capture.
        if (requestCode == AppConstant.REQUEST_CODE.CAMERA_PERMISSION || requestCode == AppConstant.REQUEST_CODE.GALLERY_PERMISSION) {
            GalleryCameraHandlingManager.getInstance()
                .onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }



    /**
     * Confirms removal in a dialog that cannot be cancelled. OK hides the overlay, the saved
     * image, the colour controls and the remove button, and sets selectedWatermark to -1, which
     * together meet the upload button's condition again. Cancel leaves everything unchanged.
     */
    private fun showRemoveWatermarkDialog() {
        val dialog =  Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.inflater_dialog)
        val tvMessage = dialog.findViewById<CustomTextView>(R.id.tv_message)
        tvMessage.text = getString(R.string.remove_watermark_warning)

        val tvOk = dialog.findViewById<CustomTextView>(R.id.tv_ok)
        val tvCancel = dialog.findViewById<CustomTextView>(R.id.tv_cancel)
        tvCancel.visibility = View.VISIBLE

        tvOk.setOnClickListener {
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


    /**
     * Enforces allowedLength on the edit box and shows tv_done only for non-empty text that fits
     * the limit.
     */
    private fun setTextLimit() {
        edt_watermark.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                //do nothing
            }

            override fun onTextChanged(
                charSequence: CharSequence?, start: Int, before: Int, after: Int
            ) {
                //do nothing
            }

            override fun afterTextChanged(editable: Editable?) {
                val text = edt_watermark.text.toString()
                // INVISIBLE rather than GONE keeps tv_done's space in the layout.
                if (TextUtils.isEmpty(text)) {
                    tv_done.visibility = View.INVISIBLE
                } else {
                    // Text over the limit is cut back to allowedLength, with the cursor placed at
                    // its end. setText calls this watcher again, and the shorter text then reaches
                    // the else branch and shows tv_done. For example, with allowedLength 5, typing
                    // "ABCDEF" shows the limit toast with (5), leaves "ABCDE" and shows tv_done.
                    if (text.length >= allowedLength + 1) {
                        showToast(
                            getString(R.string.limit_reached) + "(" + allowedLength + ") " + getString(
                                R.string.limit_reached2
                            )
                        )
                        edt_watermark.setText(text.substring(0, allowedLength))
                        edt_watermark.setSelection(allowedLength)
                    } else {
                        tv_done.visibility = View.VISIBLE
                    }
                }
            }
        })
    }

    /**
     * Loads the placeholder texts of the chosen built-in style, only for userSubscription 2,
     * replacing any earlier edits in that layout; the last branch covers index 8 and any other
     * value.
     */
    private fun setInitialText() {
        if(PreferenceKeeper.getInstance()?.userSubscription == 2) {
            if (selectedWatermark == 0) {
                include_layout_style.findViewById<CustomTextView>(R.id.tv_style0_photo_text1).text =
                    "YOUR NAME"
            } else if (selectedWatermark == 1) {
                include_layout_style1.findViewById<CustomTextView>(R.id.tv_style1_photo_text1).text =
                    "NAME"
                include_layout_style1.findViewById<CustomTextView>(R.id.tv_style1_photo_text2).text =
                    "BUSINESS"
            } else if (selectedWatermark == 2) {
                include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text1).text =
                    "YOUR"
                include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text2).text =
                    "name"
                include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_photo_text3).text =
                    "WWW.YOURWEBSITE.COM"
            } else if (selectedWatermark == 3) {
                include_layout_style3.findViewById<CustomTextView>(R.id.tv_style3_photo_text1).text =
                    "Yourname"
            } else if (selectedWatermark == 4) {
                include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text1).text =
                    "YN"
                include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text2).text =
                    "Your Name"
                include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_photo_text3).text =
                    "WWW.YOURWEBSITE.COM"
            } else if (selectedWatermark == 5) {
                include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_photo_text1).text =
                    "yourname"
                include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_photo_text2).text =
                    "SINCE 2020"
            } else if (selectedWatermark == 6) {
                include_layout_style6.findViewById<CustomTextView>(R.id.tv_style6_photo_text1).text =
                    "YOURNAME"
            } else if (selectedWatermark == 7) {
                include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_photo_text1).text =
                    "YourName"
                include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_photo_text2).text =
                    "BUSINESS"
            } else {
                include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_photo_text1).text =
                    "YOUR"
                include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_photo_text2).text =
                    "WATERMARK"
            }
        }
    }

    /**
     * Opens the saved panel, whose contents come from the data loaded in onResume.
     */
    private fun showSavedWatermarks() {
        card_view.visibility = View.VISIBLE
        view_bg.visibility = View.VISIBLE
    }

    /**
     * Requests one page of up to 10 saved watermarks starting at offset skip, and
     * PhotoAppSavedWatermarksCallback receives the response with this activity. If
     * ApiClient.getRequest() gives null, no request is made.
     */
    internal fun getSavedWatermarksList() {
        ApiClient.getRequest()?.getSavedWatermarks(
            skip,
            10
        )?.enqueue(PhotoAppSavedWatermarksCallback(this))
    }

    /**
     * A nonzero skip with an existing adapter only refreshes it, which reflects changes only when
     * they are made in the same savedWatermarkList instance the adapter was built with. Otherwise
     * a new adapter is built over the current list and bound to rv_saved_watermarks, as onResume
     * needs after it replaces the list.
     */
    internal fun setAdapter() {
        if (skip > 0 && adapterSavedWatermarks != null) {
            adapterSavedWatermarks?.notifyDataSetChanged()
        } else {
            adapterSavedWatermarks =
                AdapterSavedWatermarks(this, savedWatermarkList, this)
            include_saved_watermarks.findViewById<RecyclerView>(R.id.rv_saved_watermarks)
                ?.adapter =
                adapterSavedWatermarks
        }
    }
    /**
     * Gives rv_saved_watermarks a horizontal LinearLayoutManager and one
     * PhotoAppPaginationScrollListener that shares that manager. clearOnScrollListeners runs first
     * because onResume calls this method on every resume, and without it each resume would add
     * another scroll listener.
     */
    private fun paginationScrollListener() {
        layoutManager = LinearLayoutManager(
            this@WatermarkPhotoAppActivity,
            RecyclerView.HORIZONTAL,
            false
        )
        include_saved_watermarks.findViewById<RecyclerView>(R.id.rv_saved_watermarks)
            ?.layoutManager =
            layoutManager
        include_saved_watermarks.findViewById<RecyclerView>(R.id.rv_saved_watermarks)
            ?.clearOnScrollListeners()
        include_saved_watermarks.findViewById<RecyclerView>(R.id.rv_saved_watermarks)
            ?.addOnScrollListener(
                PhotoAppPaginationScrollListener(
                    this,
                    layoutManager
                )
            )

    }
    /**
     * Created in paginationScrollListener and shared between the recycler and its scroll listener.
     */
    private var layoutManager: LinearLayoutManager? = null

    /**
     * Shared confirmation dialog. Type 0 asks to delete the saved watermark at pos, type 1 offers
     * to save the current style before export, and any other type shows msg with only OK. The back
     * key and outside taps cannot dismiss it, so one of its buttons must be used.
     */
    internal fun showDeleteWatermarkDialog(pos: Int, type : Int,msg: String){
        val dialog =  Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.inflater_dialog)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()
        val tvMessage = dialog.findViewById<CustomTextView>(R.id.tv_message)
        val tvCancel = dialog.findViewById<CustomTextView>(R.id.tv_cancel)
        val tvOk = dialog.findViewById<CustomTextView>(R.id.tv_ok)
        tvCancel.visibility = View.VISIBLE
        when(type){
            0 -> {
                tvMessage.text= getString(R.string.delete_watermark_msg)
                tvCancel.text = getString(R.string.cancel)
                tvOk.text = getString(R.string.ok)
            }
            1 -> {
                tvMessage.text= getString(R.string.save_watermark)
                tvCancel.text = getString(R.string.never_mind)
                tvOk.text = getString(R.string.save)
            }
            else -> {
                tvCancel.visibility = View.GONE
                tvMessage.text= msg
                tvOk.text = getString(R.string.ok)
            }
        }
        // For type 1, declining the save still exports rl_zoom_view to SaveShareActivity; for the
        // other types, Cancel only closes the dialog.
        tvCancel.setOnClickListener{
            dialog.dismiss()
            if(type == 1){
                val bitmap = BitmapUtils.takeScreenshot(rl_zoom_view, this)
                val intent = Intent(this, SaveShareActivity::class.java)
                intent.putExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH, bitmap.absolutePath)
                startActivity(intent)
            }
        }
        tvOk.setOnClickListener{
            dialog.dismiss()
            when(type){
                0 -> {
                    // The progress bar is shown before the delete request is sent, and
                    // PhotoAppDeleteWatermarkCallback receives pos along with the activity.
                    showProgressBar(this)
                    ApiClient.getRequest()
                        ?.deleteWatermark(savedWatermarkList[pos].id)
                        ?.enqueue(PhotoAppDeleteWatermarkCallback(this,pos))
                }
                1 -> {
                    saveWatermark()
                }
                else -> {
                    // Any other type continues to export once the message is acknowledged.
                    val bitmap = BitmapUtils.takeScreenshot(rl_zoom_view, this)
                    val intent = Intent(this, SaveShareActivity::class.java)
                    intent.putExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH, bitmap.absolutePath)
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Uploads only selectedView, the visible style layout, captured to a file and sent as the
     * multipart part named "image". The file name joins "image", the current time from
     * Timestamp.toString and ".png". The progress bar is shown first, and
     * PhotoAppSaveWatermarkCallback receives the response.
     */
    private fun saveWatermark(){
        showProgressBar(this)
        val bitmap = BitmapUtils.takeScreenshot(selectedView, this)
        val fileReqBody: RequestBody = RequestBody.create(MediaType.parse("multipart/form-data"), bitmap)
        val part: MultipartBody.Part = MultipartBody.Part.createFormData(
            "image", "image" + Timestamp(System.currentTimeMillis())
                .toString() + ".png", fileReqBody
        )
        ApiClient.getRequest()
            ?.saveWatermark(part)
            ?.enqueue(PhotoAppSaveWatermarkCallback(this))
    }

    /**
     * On every resume with userSubscription 2, the panel restarts from the first page. The order
     * matters: skip becomes 0 and the list is replaced before setAdapter, so setAdapter builds a
     * new adapter over the new list, and only after that is the first page requested.
     */
    override fun onResume() {
        super.onResume()
        if(PreferenceKeeper.getInstance()?.userSubscription == 2) {
            paginationScrollListener()
            skip = 0
            savedWatermarkList = ArrayList()
            setAdapter()
            getSavedWatermarksList()
        }
    }
}
