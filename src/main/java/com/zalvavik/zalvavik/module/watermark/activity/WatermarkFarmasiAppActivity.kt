/*
 * Lets the user place one of several text-and-icon watermark layouts, or a saved watermark image,
 * over a photo passed in by file path, then edit, recolor, move and export the result. init wires
 * everything once: it decodes the photo, fills the style strip, attaches click and touch handlers
 * and sizes the overlay after the first layout pass. The shared fields selectedWatermark,
 * selectedTextPos, allowedLength, isUpload and isSavedWatermark are set by the click handlers and
 * read by setColor, setTextClick and the text watcher, so a style has to be chosen before its
 * texts are edited or colored. Export screenshots the zoomed area and passes the file path to
 * SaveShareActivity. For subscription 2, the styled layout alone can be uploaded, and saved
 * watermarks are paged in from the API on each onResume.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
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
import com.zalvavik.zalvavik.model.BaseResponse
import com.zalvavik.zalvavik.module.save_share.activity.SaveShareActivity
import com.zalvavik.zalvavik.module.watermark.adapter.AdapterSavedWatermarks
import com.zalvavik.zalvavik.module.watermark.adapter.AdapterWatermarkStyle
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResponse
import com.zalvavik.zalvavik.module.watermark.model.SavedWatermarkResult
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.AppUtils
import com.zalvavik.zalvavik.utils.BitmapUtils
import com.zalvavik.zalvavik.utils.DialogUtils
import com.zalvavik.zalvavik.utils.GalleryCameraHandlingManager
import com.zalvavik.zalvavik.utils.IDialogUploadListener
import com.zalvavik.zalvavik.utils.ImageColorPicker
import com.zalvavik.zalvavik.utils.ItemClickListener
import com.zalvavik.zalvavik.utils.PreferenceKeeper
import com.zalvavik.zalvavik.utils.multitouch.MultiTouchListener
import com.zalvavik.zalvavik.view.CustomTextView

import kotlinx.android.synthetic.main.activity_watermark_farmasi_app.*
import kotlinx.android.synthetic.main.activity_watermark_farmasi_app.view.*

import java.io.File
import java.sql.Timestamp
import java.util.ArrayList

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call

/**
 * Acts as the ItemClickListener for both the style strip and the saved-watermark list, so
 * onItemClickListener tells the two apart by whether the saved-watermark card is open.
 */
class WatermarkFarmasiAppActivity : BaseActivity(), ItemClickListener {

    /**
     * The include layout currently shown for the chosen style; showHideViews hides it, and
     * saveWatermark screenshots only this view, not the photo under it.
     */
    var selectedView: View? = null

    /**
     * Index of the chosen style in the style strip, or -1 when none is placed; setColor and
     * setTextClick branch on it, and any value outside 1 to 8, including -1 and 0, falls through
     * to their default branch.
     */
    private var selectedWatermark = -1
    /**
     * True once a saved watermark image is placed instead of a style layout; tv_next then skips
     * the save prompt and goes straight to export.
     */
    var isSavedWatermark = false

    /**
     * Where the magnifier was put on the last ACTION_UP over the color picker: the touch point
     * shifted 100 pixels left and up.
     */
    private var centreX = 0.0f
    private var centreY = 0.0f

    /**
     * Decoded photo; the picker's touch handler samples pixels from it, so it must be the same
     * bitmap image_color_picker shows for the inverse-matrix mapping to land on the right pixel.
     */
    private var imgBitmap: Bitmap? = null
    private var src: Bitmap? = null

    var adapterSavedWatermarks: AdapterSavedWatermarks? = null
    /**
     * Backing list for saved watermarks, created in init and replaced by a new empty list on each
     * onResume for subscription 2; onItemClickListener and the delete dialog index it by pos.
     */
    lateinit var savedWatermarkList: ArrayList<SavedWatermarkResult>
    private var layoutManager: LinearLayoutManager? = null

    /**
     * Kept as fields because the remove/upload button swaps between these two white-tinted icons;
     * setDrawables must run before either is read, or the lateinit access throws.
     */
    lateinit var wrappedDrawableRemove: Drawable
    private lateinit var wrappedDrawableUpload: Drawable

    // data for pagination
    var skip = 0

    /**
     * Maximum number of characters the text watcher accepts. Each text's click listener sets it
     * before loading that text: 5 for the first text of style 4, 20 for two texts of style 2 and
     * 35 for the rest.
     */
    private var allowedLength = 5
    /**
     * Which TextView of the current style setTextClick writes into: 0 for the first, 1 for the
     * second, 2 for the third.
     */
    private var selectedTextPos = 0
    /**
     * True while the remove button acts as upload, both at start and after a removal; false once a
     * style or saved watermark is placed, which makes the same button ask to remove it.
     */
    var isUpload = true

    /**
     * setContentView has to come before init, since init reaches the layout's views through
     * synthetic properties that need the inflated hierarchy; the info dialog is shown first and
     * sits over the screen being built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watermark_farmasi_app)
        DialogUtils.showValidationDialog(this, getString(R.string.watermark_info))
        init()
    }

    /**
     * Builds the screen in order. Drawables come first because later steps read the lateinit
     * icons, then the style strip, listeners, the draggable overlay and the decoded photo, and
     * overlay sizing waits for the first layout pass.
     */
    private fun init() {
        // init the arraylist that handles the savedWatermarks
        savedWatermarkList = ArrayList()

        // fetch image path from intent
        val imagePath = intent.getStringExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH)
        val imgFile = File(imagePath)

        setDrawables()
        setStyleRecycler()
        setClickListeners()
        setTouchListeners()

        // Subscription 1 sees the lock badge on the remove/upload button, which starts out in
        // upload mode.
        if (PreferenceKeeper.getInstance()?.userSubscription == 1)
            iv_remove_pro.visibility = View.VISIBLE

        // set text for static upload watermark
        tv_remove_watermark.text = getString(R.string.upload_watermark)

        // set upload drawable for static upload watermark
        iv_remove.setImageResource(R.drawable.upload)

        // Seek-bar colors go through the same setColor as colors picked from the photo, so both
        // paths recolor whichever style is selected.
        color_seek_bar.setOnColorChangeListener(object : ColorSeekBar.OnColorChangeListener {
            override fun onColorChangeListener(color: Int) {
                setColor(color)
            }
        })

        // MultiTouchListener makes the overlay movable. It is replaced with null while the color
        // picker is active, and a new instance is attached wherever the picker is closed.
        rl_style.setOnTouchListener(MultiTouchListener())

        // Starting overlay size of 1200 by 400 pixels with negative margins, so the layout can
        // reach past the frame edges; the same values are applied again each time a style or saved
        // watermark is chosen.
        val params = FrameLayout.LayoutParams(1200, 400)
        params.leftMargin = -50
        params.topMargin = -50
        params.bottomMargin = -250
        params.rightMargin = -250

        rl_style.layoutParams = params

        // When decoding returns null, the photo and sizing setup below is skipped, and the picker
        // handler's imgBitmap!! then throws inside its try, so no color is applied.
        imgBitmap = AppUtils.getBitmapFromFile(imgFile)

        if (imgBitmap != null) {

            // set image bitmap on image view and picker to be used by different classes
            iv_design.setImageBitmap(imgBitmap)
            // The picker gets the same bitmap, so its image matrix maps back into imgBitmap's
            // pixel grid.
            image_color_picker.setImageBitmap(imgBitmap)

            image_color_picker.setRadius(25)
            image_color_picker.setMFactor(3)

            iv_design.clearAspectRatio()

            // add view tree observer to fix zoom view layout parameters
            val viewTreeObserver = iv_design.viewTreeObserver
            // A view's width and height are 0 until it is laid out, so the sizes are copied in a
            // one-shot global layout callback and not here.
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removed on its first call, so the image view's size is copied to
                        // zoom_view and the overlay once; this replaces the 1200 by 400 params set
                        // above until a style tap applies them again.
                        iv_design.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        zoom_view.layoutParams.width = iv_design.width
                        zoom_view.layoutParams.height = iv_design.height
                        rl_style.layoutParams.height = iv_design.height
                        rl_style.layoutParams.width = iv_design.width
                    }
                })
            }
        }

        // color picker OnTouchListener to apply the picked pixel color to the watermark
        image_color_picker.setOnTouchListener(object : View.OnTouchListener {
            // Runs on every touch event over the picker: it samples a color each time, and shows
            // the magnifier only after the finger lifts.
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                try {
                    // The image matrix maps bitmap pixels to view coordinates, so its inverse
                    // takes the picker's center point back to a pixel; for a matrix that scales by
                    // 2, view point (200, 100) becomes pixel (100, 50).
                    val inverse = Matrix()
                    (image_color_picker.imageMatrix).invert(inverse)

                    val touchPoint = floatArrayOf(
                        ImageColorPicker.mCenterX,
                        ImageColorPicker.mCenterY
                    )

                    inverse.mapPoints(touchPoint)
                    val pixelTouchedX = touchPoint[0]
                    val pixelTouchedY = touchPoint[1]

                    // getPixel throws IllegalArgumentException when the mapped point falls outside
                    // the bitmap, for example in a margin around a letterboxed image; the catch
                    // below absorbs it and the color stays as it was.
                    val pixel = imgBitmap!!.getPixel(
                        pixelTouchedX.toInt(),
                        pixelTouchedY.toInt()
                    );

                    // set the touched pixel tint on text and drawable
                    setColor(pixel)

                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d("Exception", "$Unit")
                }
                // Example: lifting at (400, 300) places the magnifier at (300, 200); every other
                // action, including DOWN and MOVE, hides it.
                if (event != null && event.action == MotionEvent.ACTION_UP) {
                    centreX = (event.x - 100)
                    centreY = (event.y - 100)
                    iv_magnifier.x = centreX
                    iv_magnifier.y = centreY
                    iv_magnifier.visibility = View.VISIBLE
                } else
                    iv_magnifier.visibility = View.GONE
                // Returning false leaves the event unconsumed, so the picker view's own touch
                // handling still runs.
                return false
            }

        })
        // Installs the length watcher once. It reads allowedLength on every change, so limits set
        // later by the text click listeners apply without installing it again.
        setTextLimit()

        // Only subscription 2 hides the lock badge on the saved-watermarks button.
        if (PreferenceKeeper.getInstance()?.userSubscription == 2) {
            iv_saved_watermarks_pro.visibility = View.GONE
        } else {
            iv_saved_watermarks_pro.visibility = View.VISIBLE
        }

    }

    /**
     * Fills the horizontal style strip. Subscription 1 gets an extra first entry, so the nine
     * styles sit at positions 1 to 9 and onItemClickListener lets only position 0 through. For
     * other subscriptions the nine styles sit at positions 0 to 8.
     */
    private fun setStyleRecycler() {
        val styleList: ArrayList<Int> = ArrayList()
        if (PreferenceKeeper.getInstance()?.userSubscription == 1) {
            styleList.add(R.drawable.farmasi_free)
            // An appLang other than "en", including null, selects the second image set.
            if (PreferenceKeeper.getInstance()?.appLang == "en") {
                styleList.add(R.drawable.style_1_farmasi_app)
                styleList.add(R.drawable.style_2_farmasi_app)
                styleList.add(R.drawable.style_3_farmasi_app)
                styleList.add(R.drawable.style_4_farmasi_app)
                styleList.add(R.drawable.style_5_farmasi_app)
                styleList.add(R.drawable.style_6_farmasi_app)
                styleList.add(R.drawable.style_7_farmasi_app)
                styleList.add(R.drawable.style_8_farmasi_app)
                styleList.add(R.drawable.style_9_farmasi_app)
            } else {
                styleList.add(R.drawable.style_1_farmasi_spanish)
                styleList.add(R.drawable.style_2_farmasi_spanish)
                styleList.add(R.drawable.style_3_farmasi_spanish)
                styleList.add(R.drawable.style_4_farmasi_spanish)
                styleList.add(R.drawable.style_5_farmasi_spanish)
                styleList.add(R.drawable.style_6_farmasi_spanish)
                styleList.add(R.drawable.style_7_farmasi_spanish)
                styleList.add(R.drawable.style_8_farmasi_spanish)
                styleList.add(R.drawable.style_9_farmasi_spanish)
            }
            // The lock badges on the upload and remove buttons are shown only in this branch.
            iv_remove_pro.visibility = View.VISIBLE
            iv_upload_pro.visibility = View.VISIBLE

        } else {
            // Same nine styles without the extra first entry, so strip position equals the value
            // later stored in selectedWatermark.
            if (PreferenceKeeper.getInstance()?.appLang == "en") {
                styleList.add(R.drawable.style_1_farmasi_app)
                styleList.add(R.drawable.style_2_farmasi_app)
                styleList.add(R.drawable.style_3_farmasi_app)
                styleList.add(R.drawable.style_4_farmasi_app)
                styleList.add(R.drawable.style_5_farmasi_app)
                styleList.add(R.drawable.style_6_farmasi_app)
                styleList.add(R.drawable.style_7_farmasi_app)
                styleList.add(R.drawable.style_8_farmasi_app)
                styleList.add(R.drawable.style_9_farmasi_app)
            } else {
                styleList.add(R.drawable.style_1_farmasi_spanish)
                styleList.add(R.drawable.style_2_farmasi_spanish)
                styleList.add(R.drawable.style_3_farmasi_spanish)
                styleList.add(R.drawable.style_4_farmasi_spanish)
                styleList.add(R.drawable.style_5_farmasi_spanish)
                styleList.add(R.drawable.style_6_farmasi_spanish)
                styleList.add(R.drawable.style_7_farmasi_spanish)
                styleList.add(R.drawable.style_8_farmasi_spanish)
                styleList.add(R.drawable.style_9_farmasi_spanish)
            }
            iv_remove_pro.visibility = View.GONE
            iv_upload_pro.visibility = View.GONE
        }
        // The activity passes itself as listener, so style taps arrive in onItemClickListener with
        // the tapped position.
        val adapterStyle = AdapterWatermarkStyle(this, styleList, this)
        rv_styles.adapter = adapterStyle
        // Horizontal, not reversed.
        rv_styles.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
    }

    /**
     * Handles taps from both adapters. A tap on the close icon asks to delete the saved watermark
     * at pos. Otherwise, if the saved-watermarks card is open, pos indexes savedWatermarkList and
     * that image is placed; if not, pos is a style strip position and the matching layout is
     * shown.
     */
    override fun onItemClickListener(v: View?, pos: Int) {
        if (v?.id == com.boo.photoapp.R.id.iv_close) {
            showDeleteWatermarkDialog(pos, 0, "")
        } else {
            // Saved-watermark branch: it hides the current style layout, sets selectedWatermark to
            // -1 so color and text calls use the default branch, closes the card and shows the
            // image view in place of a style.
            if (card_view.visibility == View.VISIBLE) {
                selectedView?.visibility = View.GONE
                selectedWatermark = -1
                isSavedWatermark = true
                ll_color.visibility = View.GONE
                image_color_picker.visibility = View.GONE
                iv_magnifier.visibility = View.GONE
                rl_style.setOnTouchListener(MultiTouchListener())
                ll_upload_watermark.visibility = View.GONE
                rl_style.visibility = View.VISIBLE
                zoom_view.visibility = View.VISIBLE
                iv_watermark.visibility = View.VISIBLE
                iv_remove_pro.visibility = View.GONE
                // The button switches to remove mode with the white-tinted remove icon kept from
                // setDrawables.
                tv_remove_watermark.text = getString(R.string.remove_watermark)
                iv_remove.setImageDrawable(wrappedDrawableRemove)
                isUpload = false
                card_view.visibility = View.GONE
                view_bg.visibility = View.GONE

                val params = FrameLayout.LayoutParams(1200, 400)
                params.leftMargin = -50
                params.topMargin = -50
                params.bottomMargin = -250
                params.rightMargin = -250

                rl_style.layoutParams = params
                // Glide loads asynchronously into iv_watermark and shows the placeholder drawable
                // until the image arrives.
                Glide.with(this).load(savedWatermarkList[pos].image)
                    .apply(RequestOptions.placeholderOf(R.drawable.placeholder))
                    .into(iv_watermark)
            } else {

                // For subscription 1, any strip position above 0 opens the pro dialog and returns
                // before any state changes, so only the free entry can be placed.
                if (PreferenceKeeper.getInstance()?.userSubscription == 1 &&
                    ("prodBooPhoto".contains("Farmasi") || "prodBooPhoto".contains(
                        "BooPhoto"
                    ))
                ) {
                    if (pos > 0) {
                        DialogUtils.showProDialog(
                            this,
                            PreferenceKeeper.getInstance()?.appLang
                        )
                        return
                    }
                }

                // Style branch: it closes the color tools, records pos as selectedWatermark and
                // switches the remove button from upload to remove mode.
                color_seek_bar.visibility = View.GONE
                image_color_picker.visibility = View.GONE
                iv_magnifier.visibility = View.GONE
                rl_style.setOnTouchListener(MultiTouchListener())
                isSavedWatermark = false
                selectedWatermark = pos
                ll_upload_watermark.visibility = View.VISIBLE
                ll_color.visibility = View.VISIBLE

                // The lock badge on the upload button is hidden only for subscription 2.
                if (PreferenceKeeper.getInstance()?.userSubscription == 2) {
                    iv_upload_pro.visibility = View.GONE
                } else {
                    iv_upload_pro.visibility = View.VISIBLE
                }
                ll_remove_watermark.visibility = View.VISIBLE
                iv_remove_pro.visibility = View.GONE
                tv_remove_watermark.text = getString(R.string.remove_watermark)
                iv_remove.setImageDrawable(wrappedDrawableRemove)
                isUpload = false
                rl_style.visibility = View.VISIBLE
                zoom_view.visibility = View.VISIBLE
                // iv_watermark is hidden, so a saved watermark image and a style layout are never
                // shown together.
                iv_watermark.visibility = View.GONE

                // The overlay goes back to (100, 100), so a new style starts in the same place
                // wherever the previous one was dragged.
                rl_style.x = 100.0f
                rl_style.y = 100.0f

                // selectedWatermark already holds pos, so the seek bar's current color is applied
                // to the newly chosen style; setting colors on views that are still hidden works
                // the same.
                setColor(color_seek_bar.color)

                val params = FrameLayout.LayoutParams(1200, 400)
                params.leftMargin = -50
                params.topMargin = -50
                params.bottomMargin = -250
                params.rightMargin = -250

                rl_style.layoutParams = params

                // Subscription 2 maps positions 1 to 8 to their own layouts and 0 to the default
                // layout. Any other subscription value gets the free layout, and subscription 1
                // only reaches here with pos 0. Example: pos 3 under subscription 2 shows the
                // third style and makes it selectedView.
                if (PreferenceKeeper.getInstance()?.userSubscription == 2) {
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
                } else {
                    selectedView = include_layout_free_style1
                    showHideViews(include_layout_free_style1)
                }

                // Resets the chosen style's placeholder texts, but only for subscription 2.
                setInitialText()
            }

        }
    }

    /**
     * Leaves exactly one of the style layouts, or the view passed in, visible. Callers assign
     * selectedView before calling, so the first line hides the new view and the last line shows it
     * again. Passing zoom_view, as selectImage does, hides every style layout.
     */
    private fun showHideViews(it: View) {
        // first make selected view as gone
        selectedView?.visibility = View.GONE

        // then make every view as gone
        include_layout_style.visibility = View.GONE
        // Every include is hidden by name, so a new style layout has to be added here too or it
        // stays visible next to the others.
        include_layout_style1.visibility = View.GONE
        include_layout_style2.visibility = View.GONE
        include_layout_style3.visibility = View.GONE
        include_layout_style4.visibility = View.GONE
        include_layout_style5.visibility = View.GONE
        include_layout_style6.visibility = View.GONE
        include_layout_style7.visibility = View.GONE
        include_layout_style8.visibility = View.GONE
        include_layout_free_style1.visibility = View.GONE

        // finally make clicked view as visible
        it.visibility = View.VISIBLE
    }

    // logic behind setting color of each text(static and given text)
    private fun setColor(color: Int) {
        // Dispatches on selectedWatermark. Each style recolors its own texts, and styles 1, 2 and
        // 7 also recolor their icon by fetching, wrapping and tinting a fresh drawable on each
        // call. Example: red with selectedWatermark 7 tints the brush icon and both texts red.
        if (selectedWatermark == 1) {
            // With subscription 1 and style 1 nothing is recolored; subscription 1 normally
            // reaches setColor with selectedWatermark 0 or -1, which the last branch handles.
            if (PreferenceKeeper.getInstance()?.userSubscription != 1) {
                include_layout_style1.tv_style1_farmasi_text1.setTextColor(color)
                val wrappedDrawable = DrawableCompat.wrap(
                    // style1 lashes drawable
                    AppCompatResources.getDrawable(
                        this,
                        R.drawable.eye_lashes
                    )!!
                )
                DrawableCompat.setTint(wrappedDrawable, color)
                include_layout_style1.iv_style1_farmasi.setImageDrawable(wrappedDrawable)
            }
        } else if (selectedWatermark == 2) {
            // Style 2 recolors all three texts and its icon.
            include_layout_style2.tv_style2_farmasi_text1.setTextColor(color)
            include_layout_style2.tv_style2_farmasi_text2.setTextColor(color)
            include_layout_style2.tv_style2_farmasi_text3.setTextColor(color)
            val wrappedDrawable = DrawableCompat.wrap(
                // style2 lipstick drawable
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.lipstick
                )!!
            )
            DrawableCompat.setTint(wrappedDrawable, color)
            include_layout_style2.iv_style2_farmasi.setImageDrawable(wrappedDrawable)
        } else if (selectedWatermark == 3) {
            // Styles 3, 4, 5, 6 and 8 have no icon, so only their texts change.
            include_layout_style3.tv_style3_farmasi_text1.setTextColor(color)
            include_layout_style3.tv_style3_farmasi_text2.setTextColor(color)
        } else if (selectedWatermark == 4) {
            include_layout_style4.tv_style4_farmasi_text1.setTextColor(color)
            include_layout_style4.tv_style4_farmasi_text2.setTextColor(color)
            include_layout_style4.tv_style4_farmasi_text3.setTextColor(color)
        } else if (selectedWatermark == 5) {
            include_layout_style5.tv_style5_farmasi_text1.setTextColor(color)
            include_layout_style5.tv_style5_farmasi_text2.setTextColor(color)
        } else if (selectedWatermark == 6) {
            include_layout_style6.tv_style6_farmasi_text1.setTextColor(color)
        } else if (selectedWatermark == 7) {
            val wrappedDrawable = DrawableCompat.wrap(
                // style7 brush drawable
                AppCompatResources.getDrawable(
                    this,
                    R.drawable.brush
                )!!
            )
            DrawableCompat.setTint(wrappedDrawable, color)
            include_layout_style7.iv_style7_farmasi.setImageDrawable(wrappedDrawable)
            include_layout_style7.tv_style7_farmasi_text1.setTextColor(color)
            include_layout_style7.tv_style7_farmasi_text2.setTextColor(color)
        } else if (selectedWatermark == 8) {
            include_layout_style8.tv_style8_farmasi_text1.setTextColor(color)
            include_layout_style8.tv_style8_farmasi_text2.setTextColor(color)
        } else {
            // Default branch for 0, -1 and any value above 8: subscription 1 tints the free
            // layout's icon, and other subscriptions recolor the default layout's single text.
            if (PreferenceKeeper.getInstance()?.userSubscription == 1) {
                val wrappedDrawable = DrawableCompat.wrap(
                    AppCompatResources.getDrawable(
                        this,
                        R.drawable.farmasi_free
                    )!!
                )
                DrawableCompat.setTint(wrappedDrawable, color)
                include_layout_free_style1.iv_free_farmasi.setImageDrawable(wrappedDrawable)
            } else {
                include_layout_style.tv_style0_farmasi_text1.setTextColor(color)
            }
        }
    }

    // set drawables for each text style
    private fun setDrawables() {
        // Loads every toolbar and style icon and wraps each one so it can be tinted. Toolbar icons
        // are tinted white and the three style icons black as their starting color, then all are
        // assigned. The !! calls throw if any resource fails to load.
        val fontDrawable = AppCompatResources.getDrawable(
            this,
            R.drawable.font
        )//id for font color change
        val artDrawable = AppCompatResources.getDrawable(
            this,
            R.drawable.art_and_design
        )//id for paintbrush color change
        val upload = AppCompatResources.getDrawable(
            this,
            R.drawable.upload
        )//id for upload color change
        val remover = AppCompatResources.getDrawable(
            this,
            R.drawable.remove_watermark
        )//id for remover color change
        val saved = AppCompatResources.getDrawable(
            this,
            R.drawable.save_watermarks
        )//id for saved watermarks
        val drawableImgDesignColorDrop = AppCompatResources.getDrawable(
            this,
            R.drawable.crosshair
        )//id for colorDrop color change

        val style1Drawable = AppCompatResources.getDrawable(
            this,
            R.drawable.eye_lashes
        )//id for lashes color change
        val style2Drawable = AppCompatResources.getDrawable(
            this,
            R.drawable.lipstick
        )//id for style2 color change
        val style7Drawable = AppCompatResources.getDrawable(
            this,
            R.drawable.brush
        )//id for style7 color change

        val wrappedDrawableFont = DrawableCompat.wrap(fontDrawable!!)
        val wrappedDrawableArt = DrawableCompat.wrap(artDrawable!!)
        wrappedDrawableUpload = DrawableCompat.wrap(upload!!)
        wrappedDrawableRemove = DrawableCompat.wrap(remover!!)
        val wrappedDrawableSaved = DrawableCompat.wrap(saved!!)
        val wrappedDrawableImgDesignColorDrop = DrawableCompat.wrap(drawableImgDesignColorDrop!!)
        val wrappedDrawableStyle1 = DrawableCompat.wrap(style1Drawable!!)
        val wrappedDrawableStyle2 = DrawableCompat.wrap(style2Drawable!!)
        val wrappedDrawableStyle7 = DrawableCompat.wrap(style7Drawable!!)

        // White toolbar icons; the remove and upload icons keep this tint when ll_remove_watermark
        // swaps them later.
        DrawableCompat.setTint(wrappedDrawableFont, Color.WHITE)
        DrawableCompat.setTint(wrappedDrawableArt, Color.WHITE)
        DrawableCompat.setTint(wrappedDrawableUpload, Color.WHITE)
        DrawableCompat.setTint(wrappedDrawableRemove, Color.WHITE)
        DrawableCompat.setTint(wrappedDrawableSaved, Color.WHITE)
        DrawableCompat.setTint(wrappedDrawableImgDesignColorDrop, Color.WHITE)
        // Black is only the starting color for the style icons; setColor replaces them with newly
        // tinted copies.
        DrawableCompat.setTint(wrappedDrawableStyle1, Color.BLACK)
        DrawableCompat.setTint(wrappedDrawableStyle2, Color.BLACK)
        DrawableCompat.setTint(wrappedDrawableStyle7, Color.BLACK)

        iv_saved_watermarks.setImageDrawable(wrappedDrawableSaved)
        iv_font.setImageDrawable(wrappedDrawableFont)
        iv_art.setImageDrawable(wrappedDrawableArt)
        // The upload button shows the crosshair icon.
        iv_upload.setImageDrawable(wrappedDrawableImgDesignColorDrop)
        iv_remove.setImageDrawable(wrappedDrawableRemove)
        include_layout_style1.iv_style1_farmasi.setImageDrawable(wrappedDrawableStyle1)
        include_layout_style2.iv_style2_farmasi.setImageDrawable(wrappedDrawableStyle2)
        include_layout_style7.iv_style7_farmasi.setImageDrawable(wrappedDrawableStyle7)
    }

    /**
     * Hides all style layouts by showing zoom_view through showHideViews, then asks for camera or
     * gallery; the request code chosen there lets onActivityResult send the result back to
     * GalleryCameraHandlingManager.
     */
    private fun selectImage() {
        showHideViews(zoom_view)
        DialogUtils.openDialogCameraGallary(this, object : IDialogUploadListener {
            override fun onClick(isCamera: Boolean) {
                // The request code depends on the source picked in the dialog, so the two results
                // can be told apart when they come back.
                GalleryCameraHandlingManager.getInstance()
                    .captureMedia(
                        this@WatermarkFarmasiAppActivity,
                        isCamera,
                        if (isCamera) AppConstant.REQUEST_CODE.CAPTURE_IMAGE else AppConstant.REQUEST_CODE.GALLARY_IMAGE,
                        FarmasiImageUriProvider(this@WatermarkFarmasiAppActivity)
                    )
            }

            override fun onRemove() {

            }

        })
    }

    /**
     * Registers every tap handler once from init. The handlers read and write the shared selection
     * fields, so what they do depends on which style is currently chosen.
     */
    private fun setClickListeners() {
        iv_close.setOnClickListener {
            rl_enter_text.visibility = View.GONE
        }

        iv_back.setOnClickListener {
            finish()
        }

        // Toggles pick-from-photo mode. While the picker is visible, the overlay's touch listener
        // is removed, so finger moves over the image sample colors instead of dragging the
        // watermark; turning the mode off restores dragging. Subscription 1 only sees the pro
        // dialog.
        ll_upload_watermark.setOnClickListener {
            val isFree = PreferenceKeeper.getInstance()?.userSubscription == 1
            if (isFree) {
                DialogUtils.showProDialog(this, PreferenceKeeper.getInstance()?.appLang)
            } else {
                if (image_color_picker.visibility == View.GONE) {
                    image_color_picker.visibility = View.VISIBLE
                    iv_magnifier.visibility = View.VISIBLE
                    rl_style.setOnTouchListener(null)
                } else {
                    image_color_picker.visibility = View.GONE
                    iv_magnifier.visibility = View.GONE
                    rl_style.setOnTouchListener(MultiTouchListener())
                }
            }
        }

        // Choosing the styles tab closes any open color tool and restores dragging.
        ll_styles.setOnClickListener {
            color_seek_bar.visibility = View.GONE
            image_color_picker.visibility = View.GONE
            iv_magnifier.visibility = View.GONE
            rl_style.setOnTouchListener(MultiTouchListener())
        }

        // Subscription 1 is stopped with the pro dialog, subscription 2 opens the saved-watermarks
        // card, and any other value only closes the color tools.
        ll_saved_watermarks.setOnClickListener {
            if (PreferenceKeeper.getInstance()?.userSubscription == 1) {
                DialogUtils.showProDialog(this, PreferenceKeeper.getInstance()?.appLang)
                return@setOnClickListener
            }
            color_seek_bar.visibility = View.GONE
            image_color_picker.visibility = View.GONE
            iv_magnifier.visibility = View.GONE
            rl_style.setOnTouchListener(MultiTouchListener())
            if (PreferenceKeeper.getInstance()?.userSubscription == 2)
                showSavedWatermarks()
        }

        // Tapping the main area closes the saved-watermarks card and its dimmed background.
        rl_main.setOnClickListener {
            card_view.visibility = View.GONE
            view_bg.visibility = View.GONE
        }

        include_saved_watermarks.setOnClickListener {

        }

        // Acts as remove or upload depending on isUpload. In upload mode, the image chooser opens
        // only when no style is placed and no saved watermark image is showing; subscription 1
        // sees the pro dialog instead.
        ll_remove_watermark.setOnClickListener {
            if (!isUpload) {
                showRemoveWatermarkDialog()
            } else {
                if (PreferenceKeeper.getInstance()?.userSubscription == 1) {
                    DialogUtils.showProDialog(this, PreferenceKeeper.getInstance()?.appLang)
                } else if (selectedWatermark == -1) {
                    if (iv_watermark.visibility == View.GONE)
                        selectImage()
                }
            }
        }

        // Commits the edited text. Text made only of spaces still shows tv_done and is committed
        // here as an empty string, while the Enter path refuses it.
        tv_done.setOnClickListener {
            rl_enter_text.visibility = View.GONE
            DialogUtils.hideKeyboard(rl_header, this)
            setTextClick()
        }

        rl_enter_text.setOnClickListener {

        }

        // Export: with no overlay placed it shows an error. Subscription 2 with a style layout
        // gets the save prompt first; otherwise the zoomed area is screenshotted and its file path
        // passed to SaveShareActivity.
        tv_next.setOnClickListener {
            image_color_picker.visibility = View.GONE
            iv_magnifier.visibility = View.GONE
            rl_style.setOnTouchListener(MultiTouchListener())
            if (rl_style.visibility == View.GONE) {
                DialogUtils.showValidationDialog(
                    this,
                    getString(R.string.add_watermark_error)
                )
            } else {
                if (PreferenceKeeper.getInstance()?.userSubscription == 2 && !isSavedWatermark) {
                    showDeleteWatermarkDialog(0, 1, "")
                } else {
                    // The screenshot is written to a file, and only its absolute path travels in
                    // the intent.
                    val screenshot = BitmapUtils.takeScreenshot(rl_zoom_view, this)
                    val intent = Intent(this, SaveShareActivity::class.java)
                    intent.putExtra(
                        AppConstant.INTENT_EXTRAS.IMAGE_PATH,
                        screenshot.absolutePath
                    )
                    startActivity(intent)
                }
            }
        }

        // Opens the seek bar and closes the photo picker, so only one color tool is active at a
        // time.
        ll_color.setOnClickListener {
            color_seek_bar.visibility = View.VISIBLE
            image_color_picker.visibility = View.GONE
            iv_magnifier.visibility = View.GONE
            rl_style.setOnTouchListener(MultiTouchListener())

        }

        // Enter commits only on key up, and only when the text holds something besides spaces and
        // control characters; otherwise returning false lets the key reach the field.
        edt_watermark.setOnKeyListener { v, keyCode, event ->
            if ((keyCode == KeyEvent.KEYCODE_ENTER &&
                        event.action == KeyEvent.ACTION_UP)
            ) {
                val enteredText = edt_watermark.text.toString()
                if (!TextUtils.isEmpty(enteredText.trim { it <= ' ' })) {
                    rl_enter_text.visibility = View.GONE
                    DialogUtils.hideKeyboard(rl_header, this)
                    setTextClick()
                    return@setOnKeyListener true
                }
            }
            return@setOnKeyListener false
        }

        // style 1 click listeners
        include_layout_style.tv_style0_farmasi_text1.setOnClickListener {
            // Each text's listener follows the same order: record its slot, open the editor, set
            // font and limit, then load the current text. allowedLength must be set before
            // setText, because the watcher runs on setText and cuts longer text to the limit.
            selectedTextPos = 0
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.olivia_regular)
            setEdittextFont(font)
            allowedLength = 35
            edt_watermark.setText(include_layout_style.tv_style0_farmasi_text1.text.toString())
        }

        // style 2 click listeners
        include_layout_style1.tv_style1_farmasi_text1.setOnClickListener {
            selectedTextPos = 0
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.lane_narrow)
            setEdittextFont(font)
            allowedLength = 35
            edt_watermark.setText(include_layout_style1.tv_style1_farmasi_text1.text.toString())
        }

        // style 3 click listeners
        include_layout_style2.tv_style2_farmasi_text1.setOnClickListener {
            selectedTextPos = 0
            // The first two texts of this style are limited to 20 characters; the third keeps 35.
            allowedLength = 20
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.abhaya_libre_extra_bold)
            setEdittextFont(font)
            edt_watermark.setText(include_layout_style2.tv_style2_farmasi_text1.text.toString())
        }

        include_layout_style2.tv_style2_farmasi_text2.setOnClickListener {
            allowedLength = 20
            selectedTextPos = 1
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.euphoria_script_regular)
            // Only this text uses the larger 25 sp editor size; trim drops the leading space
            // setInitialText puts in front of it.
            setEdittextFontLarge(font)
            edt_watermark.setText(
                include_layout_style2.tv_style2_farmasi_text2.text.toString().trim())
        }

        include_layout_style2.tv_style2_farmasi_text3.setOnClickListener {
            allowedLength = 35
            selectedTextPos = 2
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.notosans_extra_light)
            setEdittextFont(font)
            edt_watermark.setText(include_layout_style2.tv_style2_farmasi_text3.text.toString())
        }

        // style 4 click listeners
        include_layout_style3.tv_style3_farmasi_text1.setOnClickListener {
            selectedTextPos = 0
            allowedLength = 35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.olivia_regular)
            setEdittextFont(font)
            edt_watermark.setText(include_layout_style3.tv_style3_farmasi_text1.text.toString())
        }

        include_layout_style3.tv_style3_farmasi_text2.setOnClickListener {
            selectedTextPos = 1
            allowedLength = 35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.notosans_black)
            setEdittextFont(font)
            edt_watermark.setText(include_layout_style3.tv_style3_farmasi_text2.text.toString())
        }

        // style 5 click listeners
        include_layout_style4.tv_style4_farmasi_text1.setOnClickListener {
            selectedTextPos = 0
            // Limit of 5 characters, so a longer current text is cut when loaded: a 7-character
            // text keeps its first 5 and the limit toast shows.
            allowedLength = 5
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.abhaya_libre_extra_bold)
            setEdittextFont(font)
            edt_watermark.setText(include_layout_style4.tv_style4_farmasi_text1.text.toString())
        }

        include_layout_style4.tv_style4_farmasi_text2.setOnClickListener {
            selectedTextPos = 1
            allowedLength = 35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.lane_narrow)
            setEdittextFont(font)
            edt_watermark.setText(include_layout_style4.tv_style4_farmasi_text2.text.toString())
        }

        include_layout_style4.tv_style4_farmasi_text3.setOnClickListener {
            selectedTextPos = 2
            allowedLength = 35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.notosans_extra_light)
            setEdittextFont(font)
            edt_watermark.setText(include_layout_style4.tv_style4_farmasi_text3.text.toString())
        }

        // style 6 click listeners
        include_layout_style5.tv_style5_farmasi_text1.setOnClickListener {
            selectedTextPos = 0
            allowedLength = 35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.league_script)
            setEdittextFont(font)
            edt_watermark.setText(include_layout_style5.tv_style5_farmasi_text1.text.toString())
        }

        include_layout_style5.tv_style5_farmasi_text2.setOnClickListener {
            selectedTextPos = 1
            allowedLength = 35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.abhaya_libre_regular)
            setEdittextFont(font)
            edt_watermark.setText(include_layout_style5.tv_style5_farmasi_text2.text.toString())
        }

        include_layout_style6.tv_style6_farmasi_text1.setOnClickListener {
            selectedTextPos = 0
            allowedLength = 35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.poppins_medium)
            setEdittextFont(font)
            edt_watermark.setText(include_layout_style6.tv_style6_farmasi_text1.text.toString())
        }

        // style 7 click listeners
        include_layout_style7.tv_style7_farmasi_text1.setOnClickListener {
            selectedTextPos = 0
            allowedLength = 35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.abhaya_libre_regular)
            setEdittextFont(font)
            edt_watermark.setText(include_layout_style7.tv_style7_farmasi_text1.text.toString())
        }

        include_layout_style7.tv_style7_farmasi_text2.setOnClickListener {
            selectedTextPos = 1
            allowedLength = 35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.abhaya_libre_regular)
            setEdittextFont(font)
            edt_watermark.setText(include_layout_style7.tv_style7_farmasi_text2.text.toString())
        }

        // style 8 click listeners
        include_layout_style8.tv_style8_farmasi_text1.setOnClickListener {
            selectedTextPos = 0
            allowedLength = 35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.notosans_extra_bold)
            setEdittextFont(font)
            edt_watermark.setText(include_layout_style8.tv_style8_farmasi_text1.text.toString())
        }

        include_layout_style8.tv_style8_farmasi_text2.setOnClickListener {
            selectedTextPos = 1
            allowedLength = 35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val font = getString(R.string.notosans_extra_light)
            setEdittextFont(font)
            edt_watermark.setText(include_layout_style8.tv_style8_farmasi_text2.text.toString())
        }
    }

    /**
     * Attaches its own PerformClickTouchListener instance to some of the editable texts of each
     * style.
     */
    private fun setTouchListeners() {
        include_layout_style.tv_style0_farmasi_text1.setOnTouchListener(PerformClickTouchListener())

        include_layout_style1.tv_style1_farmasi_text1.setOnTouchListener(PerformClickTouchListener())

        include_layout_style2.tv_style2_farmasi_text1.setOnTouchListener(PerformClickTouchListener())
        include_layout_style2.tv_style2_farmasi_text3.setOnTouchListener(PerformClickTouchListener())

        include_layout_style3.tv_style3_farmasi_text2.setOnTouchListener(PerformClickTouchListener())

        include_layout_style4.tv_style4_farmasi_text1.setOnTouchListener(PerformClickTouchListener())
        include_layout_style4.tv_style4_farmasi_text2.setOnTouchListener(PerformClickTouchListener())

        include_layout_style5.tv_style5_farmasi_text1.setOnTouchListener(PerformClickTouchListener())

        include_layout_style6.tv_style6_farmasi_text1.setOnTouchListener(PerformClickTouchListener())

        include_layout_style7.tv_style7_farmasi_text1.setOnTouchListener(PerformClickTouchListener())


        include_layout_style8.tv_style8_farmasi_text1.setOnTouchListener(PerformClickTouchListener())
        include_layout_style8.tv_style8_farmasi_text2.setOnTouchListener(PerformClickTouchListener())
    }

    /**
     * Back closes the text editor first, then the saved-watermarks card, and only then leaves the
     * screen.
     */
    override fun onBackPressed() {
        if (rl_enter_text.visibility == View.VISIBLE) {
            rl_enter_text.visibility = View.GONE
        } else if (card_view.visibility == View.VISIBLE) {
            card_view.visibility = View.GONE
            view_bg.visibility = View.GONE
        } else {
            finish()
        }
    }

    /**
     * Opening the editor also closes the color picker and restores dragging, then sets the editor
     * typeface and a 14 sp text size.
     */
    private fun setEdittextFont(font: String) {
        image_color_picker.visibility = View.GONE
        iv_magnifier.visibility = View.GONE
        rl_style.setOnTouchListener(MultiTouchListener())
        edt_watermark.setCTypeFace(
            font
        )
        edt_watermark.textSize = 14f
    }

    /**
     * Same steps as setEdittextFont, but with 25 sp text for the script font.
     */
    private fun setEdittextFontLarge(font: String) {
        image_color_picker.visibility = View.GONE
        iv_magnifier.visibility = View.GONE
        rl_style.setOnTouchListener(MultiTouchListener())
        edt_watermark.setCTypeFace(
            font
        )
        edt_watermark.textSize = 25f
    }

    private fun setTextClick() {
        // Writes the trimmed editor text into one TextView chosen by selectedWatermark and
        // selectedTextPos. Example: 4 and 2 change the third text of style 4. Style 1 only accepts
        // slot 0, style 6 ignores the slot, and -1, 0 or unknown values write into the default
        // layout.
        if (selectedWatermark == 1) {
            if (selectedTextPos == 0)
                include_layout_style1.tv_style1_farmasi_text1.text =
                    edt_watermark.text.toString().trim { it <= ' ' }
        } else if (selectedWatermark == 2) {
            if (selectedTextPos == 0)
                include_layout_style2.tv_style2_farmasi_text1.text =
                    edt_watermark.text.toString().trim { it <= ' ' }
            else if (selectedTextPos == 1) {
                // The leading non-breaking space keeps the gap before this script text;
                // Html.fromHtml turns the entity into a real character, which trim() in the text's
                // click listener drops again before the next edit.
                val scriptHtml = "&nbsp;${edt_watermark.text.toString().trim { it <= ' ' }}"
                include_layout_style2.tv_style2_farmasi_text2.text =
                    Html.fromHtml(scriptHtml).toString()
            } else
                include_layout_style2.tv_style2_farmasi_text3.text =
                    edt_watermark.text.toString().trim { it <= ' ' }
        } else if (selectedWatermark == 3) {
            if (selectedTextPos == 0)
                include_layout_style3.tv_style3_farmasi_text1.text =
                    edt_watermark.text.toString().trim { it <= ' ' }
            else {
                include_layout_style3.tv_style3_farmasi_text2.text =
                    edt_watermark.text.toString().trim { it <= ' ' }
            }
        } else if (selectedWatermark == 4) {
            if (selectedTextPos == 0)
                include_layout_style4.tv_style4_farmasi_text1.text =
                    edt_watermark.text.toString().trim { it <= ' ' }
            else if (selectedTextPos == 1) {
                include_layout_style4.tv_style4_farmasi_text2.text =
                    edt_watermark.text.toString().trim { it <= ' ' }
            } else
                include_layout_style4.tv_style4_farmasi_text3.text =
                    edt_watermark.text.toString().trim { it <= ' ' }
        } else if (selectedWatermark == 5) {
            if (selectedTextPos == 0)
                include_layout_style5.tv_style5_farmasi_text1.text =
                    edt_watermark.text.toString().trim { it <= ' ' }
            else
                include_layout_style5.tv_style5_farmasi_text2.text =
                    edt_watermark.text.toString().trim { it <= ' ' }
        } else if (selectedWatermark == 6) {
            include_layout_style6.tv_style6_farmasi_text1.text =
                edt_watermark.text.toString().trim { it <= ' ' }
        } else if (selectedWatermark == 7) {
            if (selectedTextPos == 0)
                include_layout_style7.tv_style7_farmasi_text1.text =
                    edt_watermark.text.toString().trim { it <= ' ' }
            else
                include_layout_style7.tv_style7_farmasi_text2.text =
                    edt_watermark.text.toString().trim { it <= ' ' }
        } else if (selectedWatermark == 8) {
            if (selectedTextPos == 0)
                include_layout_style8.tv_style8_farmasi_text1.text =
                    edt_watermark.text.toString().trim { it <= ' ' }
            else
                include_layout_style8.tv_style8_farmasi_text2.text =
                    edt_watermark.text.toString().trim { it <= ' ' }
        } else {
            include_layout_style.tv_style0_farmasi_text1.text =
                edt_watermark.text.toString().trim { it <= ' ' }
        }
    }

    /**
     * Only camera and gallery results are forwarded to GalleryCameraHandlingManager; the
     * superclass alone handles other request codes.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            AppConstant.REQUEST_CODE.CAPTURE_IMAGE, AppConstant.REQUEST_CODE.GALLARY_IMAGE ->
                GalleryCameraHandlingManager.getInstance().onActivityResult(
                    requestCode,
                    resultCode,
                    data
                )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Permission answers for camera and gallery go to the same manager, which started the
        // request from selectImage.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            AppConstant.REQUEST_CODE.CAMERA_PERMISSION, AppConstant.REQUEST_CODE.GALLERY_PERMISSION ->
                GalleryCameraHandlingManager.getInstance().onRequestPermissionsResult(
                    requestCode, permissions, grantResults
                )
        }
    }

    /**
     * Confirmation before clearing the placed watermark; the dialog cannot be cancelled, so only
     * its two buttons close it.
     */
    private fun showRemoveWatermarkDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.inflater_dialog)

        val tv_msg = dialog.findViewById<CustomTextView>(
            com.boo.photoapp.R.id.tv_message
        )
        tv_msg.text = getString(R.string.remove_watermark_warning)

        val tv_ok2 = dialog.findViewById<CustomTextView>(
            com.boo.photoapp.R.id.tv_ok
        )
        val tv_cancel2 = dialog.findViewById<CustomTextView>(
            R.id.tv_cancel
        )
        tv_cancel2.visibility = View.VISIBLE

        // OK returns the screen to upload mode. It hides the overlay and color tools and puts the
        // button's label and icon back to upload. It also sets isUpload to true and
        // selectedWatermark to -1, so later color and text calls use the default branch.
        tv_ok2.setOnClickListener {
            zoom_view.visibility = View.GONE
            iv_watermark.visibility = View.GONE
            ll_color.visibility = View.GONE
            ll_upload_watermark.visibility = View.GONE
            color_seek_bar.visibility = View.GONE
            image_color_picker.visibility = View.GONE
            iv_magnifier.visibility = View.GONE
            rl_style.setOnTouchListener(MultiTouchListener())
            // The lock badge comes back only for subscription 1.
            if (PreferenceKeeper.getInstance()?.userSubscription == 1) {
                iv_remove_pro.visibility = View.VISIBLE
            }
            tv_remove_watermark.text = getString(R.string.upload_watermark)
            iv_remove.setImageDrawable(wrappedDrawableUpload)
            isUpload = true
            rl_style.visibility = View.GONE
            selectedWatermark = -1
            dialog.dismiss()
        }

        tv_cancel2.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }

    // function is called to validate the watermark text
    private fun setTextLimit() {
        // Counts characters after every change. Example with allowedLength 5: typing a sixth
        // character gives length 6, which meets 5 + 1, so a toast shows, the text is cut to 5 and
        // the cursor moves to the end. That setText runs this watcher again with length 5, which
        // then shows tv_done.
        edt_watermark.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(sequence: Editable?) {
                val sequenceStr = edt_watermark.text.toString()
                // Empty text hides the done button while keeping its space in the layout.
                if (TextUtils.isEmpty(sequenceStr))
                    tv_done.visibility = View.INVISIBLE
                else {
                    if (sequenceStr.length >= allowedLength + 1) {
                        showToast(
                            getString(R.string.limit_reached) + "(" +
                                    allowedLength + ") " + getString(R.string.limit_reached2)
                        )
                        edt_watermark.setText(sequenceStr.substring(0, allowedLength))
                        edt_watermark.setSelection(allowedLength)
                        // The inner setText has already re-run this watcher with the shortened
                        // text, so the outer call stops here.
                        return
                    }
                    tv_done.visibility = View.VISIBLE
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    // function sets the initial text (Your name etc)
    private fun setInitialText() {
        // Only subscription 2 gets placeholder texts; for it selectedWatermark is 0 to 8 here, and
        // the final else branch covers 8.
        if (PreferenceKeeper.getInstance()?.userSubscription == 2) {
            if (selectedWatermark == 0)
                include_layout_style.tv_style0_farmasi_text1.text =
                    getString(R.string.static_your_name)
            else if (selectedWatermark == 1)
                include_layout_style1.tv_style1_farmasi_text1.text =
                    getString(R.string.static_your_name)
            else if (selectedWatermark == 2) {
                // Style 2 and style 8 show the "your" string in upper case.
                include_layout_style2.tv_style2_farmasi_text1.text =
                    getString(R.string.static_your).toUpperCase()
                // The leading space separates this script word from the text before it; the click
                // listener trims it before editing.
                include_layout_style2.tv_style2_farmasi_text2.text =
                    " " + getString(R.string.static_name)
                include_layout_style2.tv_style2_farmasi_text3.text =
                    getString(R.string.static_www_web)
            } else if (selectedWatermark == 3) {
                include_layout_style3.tv_style3_farmasi_text1.text =
                    getString(R.string.static_name_cap)
                include_layout_style3.tv_style3_farmasi_text2.text =
                    getString(R.string.static_web)
            } else if (selectedWatermark == 4) {
                include_layout_style4.tv_style4_farmasi_text1.text = getString(R.string.static_yn)
                include_layout_style4.tv_style4_farmasi_text2.text =
                    getString(R.string.static_your_name)
                include_layout_style4.tv_style4_farmasi_text3.text =
                    getString(R.string.static_www_web)
            } else if (selectedWatermark == 5) {
                include_layout_style5.tv_style5_farmasi_text1.text =
                    getString(R.string.static_your_name)
                include_layout_style5.tv_style5_farmasi_text2.text =
                    getString(R.string.static_since)
            } else if (selectedWatermark == 6) {
                include_layout_style6.tv_style6_farmasi_text1.text =
                    getString(R.string.static_your_name)
            } else if (selectedWatermark == 7) {
                include_layout_style7.tv_style7_farmasi_text1.text =
                    getString(R.string.static_your_name)
                include_layout_style7.tv_style7_farmasi_text2.text =
                    getString(R.string.static_business)
            } else {
                include_layout_style8.tv_style8_farmasi_text1.text =
                    getString(R.string.static_your).toUpperCase()
                include_layout_style8.tv_style8_farmasi_text2.text =
                    getString(R.string.static_watermark)
            }
        }
    }

    // show saved watermarks
    private fun showSavedWatermarks() {
        // With the card open, later list taps place saved watermarks through onItemClickListener.
        card_view.visibility = View.VISIBLE
        view_bg.visibility = View.VISIBLE
    }

    // get saved watermark list from Api
    fun getSavedWatermarksList() {
        // Requests one page of 10 starting at skip; if ApiClient.getRequest returns null, no
        // request is made. The callback receives this activity.
        val apiServices = ApiClient.getRequest()
        val apiCall = apiServices?.getSavedWatermarks(skip, 10)
        apiCall?.enqueue(FarmasiSavedWatermarksCallback(this))
    }

    // show saved watermarks in a recyclerview
    fun setAdapter() {
        // Later pages only refresh the existing adapter. With skip 0, or no adapter yet, a new
        // adapter is built over the current list; this matters because onResume replaces
        // savedWatermarkList with a new object.
        if (skip > 0 && adapterSavedWatermarks != null)
            adapterSavedWatermarks?.notifyDataSetChanged()
        else {
            adapterSavedWatermarks =
                AdapterSavedWatermarks(
                    this,
                    savedWatermarkList,
                    this
                )
            // The safe calls skip the assignment if the include or its RecyclerView is not
            // available.
            include_saved_watermarks?.rv_saved_watermarks?.adapter = adapterSavedWatermarks
        }
    }

    private fun paginationScrollListener() {
        // A new layout manager and scroll listener replace the old ones on every onResume.
        layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        include_saved_watermarks?.rv_saved_watermarks?.layoutManager = layoutManager
        // Clearing first keeps a single pagination listener attached; without it each onResume
        // would add another.
        include_saved_watermarks?.rv_saved_watermarks?.clearOnScrollListeners()
        include_saved_watermarks?.rv_saved_watermarks?.addOnScrollListener(
            FarmasiPaginationScrollListener(
                this,
                layoutManager
            )
        )
    }

    // show delete watermark dialog
    fun showDeleteWatermarkDialog(pos: Int, type: Int, msg: String) {
        // One dialog serves three uses, chosen by type. Type 0 confirms deleting the saved
        // watermark at pos, type 1 offers to save the styled watermark before export, and any
        // other type shows msg with only an OK button that leads to export.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.inflater_dialog)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()

        val tv_msg = dialog.findViewById<CustomTextView>(
            com.boo.photoapp.R.id.tv_message
        )
        val tv_cancel = dialog.findViewById<CustomTextView>(
            R.id.tv_cancel
        )
        val tv_ok = dialog.findViewById<CustomTextView>(
            com.boo.photoapp.R.id.tv_ok
        )
        // Cancel is shown by default and hidden only for the message-only type.
        tv_cancel.visibility = View.VISIBLE
        when (type) {
            0 -> {
                tv_msg.text = getString(R.string.delete_watermark_msg)
                tv_cancel.text = getString(R.string.cancel)
                tv_ok.text = getString(R.string.ok)
            }
            1 -> {
                tv_msg.text = getString(R.string.save_watermark)
                tv_cancel.text = getString(R.string.never_mind)
                tv_ok.text = getString(R.string.save)
            }
            else -> {
                tv_cancel.visibility = View.GONE
                tv_msg.text = msg
                tv_ok.text = getString(R.string.ok)
            }
        }

        // For type 1, declining still goes on to export, just without saving.
        tv_cancel.setOnClickListener {
            dialog.dismiss()

            if (type == 1) {
                val screenshot = BitmapUtils.takeScreenshot(rl_zoom_view, this)
                val intent = Intent(this, SaveShareActivity::class.java)
                intent.putExtra(
                    AppConstant.INTENT_EXTRAS.IMAGE_PATH,
                    screenshot.absolutePath
                )
                startActivity(intent)
            }
        }

        tv_ok.setOnClickListener {
            dialog.dismiss()
            when (type) {
                0 -> {
                    // The progress bar is shown before the delete call; pos goes to the callback
                    // together with the activity.
                    showProgressBar(this)
                    val apiServices = ApiClient.getRequest()
                    val apiCall: Call<BaseResponse<SavedWatermarkResponse>>? =
                        apiServices?.deleteWatermark(savedWatermarkList[pos].id)
                    apiCall?.enqueue(FarmasiDeleteWatermarkCallback(this, pos))
                }

                1 -> {
                    // Type 1 uploads the styled layout; it does not start the export here.
                    saveWatermark()
                }
                else -> {
                    // Message-only type: OK exports the zoomed area the same way tv_next does.
                    val screenshot = BitmapUtils.takeScreenshot(rl_zoom_view, this)
                    val intent =
                        Intent(this, SaveShareActivity::class.java)
                    intent.putExtra(
                        AppConstant.INTENT_EXTRAS.IMAGE_PATH,
                        screenshot.absolutePath
                    )
                    startActivity(intent)
                }
            }
        }
    }

    /**
     * Screenshots only selectedView, the visible style layout without the photo, and uploads it as
     * multipart part "image". The file name embeds Timestamp.toString, so it contains spaces,
     * colons and a fractional-second part.
     */
    private fun saveWatermark() {
        showProgressBar(this)
        val screenshot = BitmapUtils.takeScreenshot(selectedView, this)
        val reqFile =
            RequestBody.create(MediaType.parse("multipart/form-data"), screenshot)
        val body = MultipartBody.Part.createFormData(
            "image",
            "image${Timestamp(System.currentTimeMillis())}.png",
            reqFile
        )
        val apiServices = ApiClient.getRequest()
        val apiCall = apiServices?.saveWatermark(body)
        // The progress bar shown above stays up until the callback is reached.
        apiCall?.enqueue(FarmasiSaveWatermarkCallback(this))
    }

    /**
     * For subscription 2, each resume reloads saved watermarks from the first page. The scroll
     * listener is rebuilt, and skip and the list are reset before setAdapter so it builds a new
     * adapter over the empty list; then the first page is requested.
     */
    override fun onResume() {
        super.onResume()
        if (PreferenceKeeper.getInstance()?.userSubscription == 2) {
            paginationScrollListener()
            skip = 0
            savedWatermarkList = ArrayList()
            setAdapter()
            getSavedWatermarksList()
        }
    }
}
