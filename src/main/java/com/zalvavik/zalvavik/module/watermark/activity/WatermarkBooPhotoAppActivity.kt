/*
 * Lets the user place a text or image watermark over a photo passed in through the intent,
 * recolour it, edit its text, and then export a screenshot of the result to SaveShareActivity. A
 * style list feeds onItemClickListener, which stores the chosen index in selectedWatermark and
 * shows one of the include_layout_style overlays inside rl_style. setTextClick, setColor and
 * setInitialText then branch on that same index, so all three must agree with the order of entries
 * built in setStyleRecycler. The shared flags isUpload and isSavedWatermark, together with
 * selectedView, decide what the upload/remove button, the next button and the save dialog do.
 * Saved watermarks are fetched page by page through ApiClient into savedWatermarkList, and
 * onResume restarts that paging for subscription value 2.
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
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewTreeObserver
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.HORIZONTAL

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
import com.zalvavik.zalvavik.utils.ImageColorPicker
import com.zalvavik.zalvavik.utils.ItemClickListener
import com.zalvavik.zalvavik.utils.PreferenceKeeper
import com.zalvavik.zalvavik.utils.multitouch.MultiTouchListener
import com.zalvavik.zalvavik.view.CustomTextView

import java.io.File
import java.sql.Timestamp
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_watermark_boo_photo_app.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Also serves as the ItemClickListener for both the style list and the saved watermarks list, so
 * onItemClickListener tells the two apart by whether card_view is visible.
 */
class WatermarkBooPhotoAppActivity : BaseActivity(), ItemClickListener {

    /**
     * Position given to iv_magnifier when a touch on the colour picker ends, offset from the touch
     * point by 100 pixels on each axis.
     */
    private var centreX: Float = 0.toFloat()
    private var centreY: Float = 0.toFloat()
    /**
     * Photo decoded from the intent's file. It is shown in iv_design and image_color_picker, and
     * its pixels are sampled for the watermark colour. It stays null if decoding fails.
     */
    private var imgBitmap: Bitmap? = null
    /**
     * Which text field of the current style is being edited (0, 1 or 2). The text view click
     * listeners set it and setTextClick reads it.
     */
    private var selectedTextPos: Int = 0
    /**
     * Icon for remove mode. It is kept in a field because the remove/upload toggle swaps iv_remove
     * between this and wrappedDrawableUpload.
     */
    internal lateinit var wrappedDrawableRemove: Drawable
    private lateinit var wrappedDrawableUpload: Drawable
    /**
     * Horizontal layout manager of the saved watermarks list, handed to the scroll listener built
     * in paginationScrollListener.
     */
    private var layoutManager: LinearLayoutManager? = null
    /**
     * Backing list of the saved watermarks adapter. onResume replaces it with an empty list, so
     * the adapter must be rebuilt afterwards, which setAdapter does when skip is 0.
     */
    internal lateinit var savedWatermarkList: ArrayList<SavedWatermarkResult>
    /**
     * True while the overlay shows a saved watermark image; tv_next then skips the save prompt.
     */
    internal var isSavedWatermark: Boolean = false
    internal var adapterSavedWatermarks: AdapterSavedWatermarks? = null
    /**
     * Offset of the next page of saved watermarks sent to the API; this class itself only resets
     * it to 0.
     */
    internal var skip: Int = 0
    /**
     * Include layout currently shown as the watermark. It is hidden before another is shown, and
     * it is the view captured by saveWatermark.
     */
    internal var selectedView: View? = null
    /**
     * Maximum number of characters accepted in edt_watermark; each text view click listener sets
     * it before filling the field.
     */
    private var allowedLength = 5
    /**
     * Index of the chosen entry from the style list, or -1 when no style is shown: at start, after
     * removal, or while a saved image is shown.
     */
    private var selectedWatermark = -1
    /**
     * True when ll_remove_watermark acts as upload (pick an image), false when it acts as remove.
     */
    internal var isUpload = true
    private var src: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watermark_boo_photo_app)
        DialogUtils.showValidationDialog(this, getString(R.string.watermark_info))
        // init must run after setContentView, because the synthetic view properties it uses look
        // views up in this layout.
        init()
    }

    private fun init() {
        savedWatermarkList = ArrayList()

        // The intent must carry the IMAGE_PATH extra; the watermark is laid over the file at that
        // path.
        val imgPath = intent.getStringExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH)
        val imageFile = File(imgPath)

        // Order matters here. setDrawables fills wrappedDrawableUpload and wrappedDrawableRemove
        // before anything swaps iv_remove, and setStyleRecycler sets the pro badges that the lines
        // below may override.
        setDrawables()
        setStyleRecycler()
        setClickListeners()
        setTouchListeners()

        if (PreferenceKeeper.getInstance()?.userSubscription == 1)
            iv_remove_pro.visibility = VISIBLE

        // The screen starts in upload mode, matching the initial isUpload value of true; this
        // replaces the remove icon that setDrawables put on iv_remove.
        tv_remove_watermark.text = getString(R.string.upload_watermark)
        iv_remove.setImageResource(R.drawable.upload)
        // Each colour from the seek bar goes straight to setColor, which applies it to the texts
        // of the current style.
        color_seek_bar.setOnColorChangeListener(object : ColorSeekBar.OnColorChangeListener {
            override fun onColorChangeListener(i: Int) {
                setColor(i)
            }
        })


        // rl_style is moved through MultiTouchListener. The colour picker paths below remove it
        // while picking and attach a new instance when picking ends.
        rl_style.setOnTouchListener(MultiTouchListener())
        // Starts rl_style at a fixed 1200 by 400 pixel size with negative margins. Once iv_design
        // is laid out, the listener below replaces the width and height with the image view's
        // size, while the margins stay.
        var params = FrameLayout.LayoutParams(1200, 400)
        params.setMargins(-50, -50, -250, -250)
        rl_style.layoutParams = params
        imgBitmap = AppUtils.getBitmapFromFile(imageFile)
        // Without a bitmap, the picker setup and the size syncing are skipped, and the picker
        // touch handler below only reaches its catch block.
        if (imgBitmap != null) {
            iv_design.setImageBitmap(imgBitmap)
            // image_color_picker shows the same bitmap as iv_design, so the inverse of its image
            // matrix maps touch points into imgBitmap's pixel grid.
            image_color_picker.setImageBitmap(imgBitmap)
            image_color_picker.radius = 25
            image_color_picker.mFactor = 3
            iv_design.clearAspectRatio()

            // One-shot layout listener. It removes itself first so it runs only once, then sizes
            // zoom_view and rl_style to the measured iv_design so the overlay covers exactly the
            // shown image.
            val vto = iv_design.viewTreeObserver
            if (vto.isAlive) {
                vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                    override fun onGlobalLayout() {
                        iv_design.viewTreeObserver.removeOnGlobalLayoutListener(this)

                        zoom_view.layoutParams.width = iv_design.width
                        zoom_view.layoutParams.height = iv_design.height

                        rl_style.layoutParams.height = iv_design.height
                        rl_style.layoutParams.width = iv_design.width
                    }
                })
            }
        }

        // Samples the photo under the picker's lens and applies that colour to the watermark on
        // every touch event.
        image_color_picker.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {

                try {
                    // The lens centre is in view coordinates, and mapping it through the inverse
                    // of imageMatrix gives bitmap coordinates. For example, if the image is drawn
                    // at half scale with no offset, a centre of (100, 60) maps to pixel (200,
                    // 120).
                    val invertMatrix = Matrix()
                    image_color_picker.imageMatrix.invert(invertMatrix)

                    val touchPoint = floatArrayOf(
                        ImageColorPicker.mCenterX,
                        ImageColorPicker.mCenterY
                    )
                    invertMatrix.mapPoints(touchPoint)

                    val x = touchPoint[0]
                    val y = touchPoint[1]

                    // getPixel throws when the mapped point falls outside the bitmap, and pixel!!
                    // throws when imgBitmap is null. Both cases end in the catch block and leave
                    // the colour unchanged.
                    val pixel = imgBitmap?.getPixel(x.toInt(), y.toInt())

                    setColor(pixel!!)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d("Exception", "" + Unit)
                }


                // The magnifier is hidden while the finger is down or moving and shown only when
                // it lifts, placed 100 pixels up and left of the touch. Lifting at (300, 400) puts
                // it at (200, 300).
                if (event != null && event.action == MotionEvent.ACTION_UP) {
                    centreX = event.x - 100
                    centreY = event.y - 100
                    iv_magnifier.setX(centreX)
                    iv_magnifier.setY(centreY)
                    iv_magnifier.visibility = VISIBLE
                } else {
                    iv_magnifier.visibility = View.GONE
                }
                // Returning false leaves the event unconsumed, so the picker view's own touch
                // handling still runs.
                return false
            }
        })

        // Installs the length-limit watcher on edt_watermark once; later changes to allowedLength
        // take effect without registering it again.
        setTextLimit()

        // The pro badge on saved watermarks is hidden only for subscription value 2, the only
        // value for which ll_saved_watermarks opens the panel.
        if (PreferenceKeeper.getInstance()?.userSubscription == 2)
            iv_saved_watermarks_pro.visibility = View.GONE
        else
            iv_saved_watermarks_pro.visibility = VISIBLE


    }


    /**
     * Wires every button of the editor. Most tool buttons first hide the colour picker and
     * magnifier and give rl_style a fresh MultiTouchListener, so only one tool is active at a
     * time.
     */
    private fun setClickListeners() {

        iv_close.setOnClickListener {
            rl_enter_text.visibility = View.GONE
        }

        iv_back.setOnClickListener {
            finish()
        }

        // Toggles the colour picker. While it is visible, rl_style has no touch listener, so
        // touches meant for picking don't move the watermark; hiding the picker restores moving.
        ll_upload_watermark.setOnClickListener {
            // Subscription value 1 only gets the pro dialog here, and nothing else happens.
            if (PreferenceKeeper.getInstance()?.userSubscription == 1) {
                DialogUtils.showProDialog(this, PreferenceKeeper.getInstance()?.appLang)
                return@setOnClickListener
            }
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

        ll_styles.setOnClickListener {
            color_seek_bar.visibility = View.GONE
            image_color_picker.visibility = View.GONE
            iv_magnifier.visibility = View.GONE
            rl_style.setOnTouchListener(MultiTouchListener())
        }

        // Only subscription value 2 opens the panel. Other values except 1 just close the picking
        // tools.
        ll_saved_watermarks.setOnClickListener {
            if (PreferenceKeeper.getInstance()?.userSubscription == 1) {
                DialogUtils.showProDialog(this, PreferenceKeeper.getInstance()?.appLang)
                return@setOnClickListener
            }

            color_seek_bar.visibility = View.GONE
            image_color_picker.visibility = View.GONE
            iv_magnifier.visibility = View.GONE
            rl_style.setOnTouchListener(MultiTouchListener())
            if (PreferenceKeeper.getInstance()?.userSubscription == 2) {
                showSavedWatermarks()
            }
        }

        // Tapping outside closes the saved watermarks panel and its background view.
        rl_main.setOnClickListener {
            card_view.visibility = View.GONE
            view_bg.visibility = View.GONE
        }
        // keeps taps on the saved watermarks panel from reaching rl_main
        include_saved_watermarks.setOnClickListener {
        }

        // In upload mode, the image chooser opens only when no style is selected and no saved
        // image is shown; otherwise the click does nothing. In remove mode it asks for
        // confirmation first.
        ll_remove_watermark.setOnClickListener {
            if (isUpload) {
                if (PreferenceKeeper.getInstance()?.userSubscription == 1) {
                    DialogUtils.showProDialog(this, PreferenceKeeper.getInstance()?.appLang)
                    return@setOnClickListener
                }
                if (selectedWatermark == -1 && iv_watermark.visibility == View.GONE)
                    selectImage()
            } else {
                showRemoveWatermarkDialog()
            }
        }

        // Commits the typed text into the current style and closes the editor, the same as
        // pressing Enter with non-blank text.
        tv_done.setOnClickListener {
            rl_enter_text.visibility = View.GONE
            DialogUtils.hideKeyboard(rl_header, this)
            setTextClick()
        }
        // An empty listener makes the text entry overlay clickable, so taps on it are consumed
        // there instead of reaching the views behind it.
        rl_enter_text.setOnClickListener {
        }
        // Exports the result. With no overlay shown it refuses. For subscription value 2 with a
        // style rather than a saved image, it first offers to save the watermark through
        // showDeleteWatermarkDialog type 1. Otherwise it screenshots rl_zoom_view and hands the
        // file path to SaveShareActivity.
        tv_next.setOnClickListener {
            image_color_picker.visibility = View.GONE
            iv_magnifier.visibility = View.GONE
            rl_style.setOnTouchListener(MultiTouchListener())
            if (rl_style.visibility == View.GONE) {
                DialogUtils.showValidationDialog(this, getString(R.string.add_watermark_error))
            } else {
                if (PreferenceKeeper.getInstance()?.userSubscription == 2 && !isSavedWatermark) {
                    showDeleteWatermarkDialog(0, 1, "")
                } else {
                    val screenShot = BitmapUtils.takeScreenshot(rl_zoom_view, this)
                    val intent = Intent(this@WatermarkBooPhotoAppActivity, SaveShareActivity::class.java)
                    intent.putExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH, screenShot.absolutePath)
                    startActivity(intent)
                }
            }
        }

        // Shows the colour seek bar and turns off the picker, so the two colour sources are never
        // active together.
        ll_color.setOnClickListener {
            color_seek_bar.visibility = VISIBLE
            image_color_picker.visibility = View.GONE
            iv_magnifier.visibility = View.GONE
            rl_style.setOnTouchListener(MultiTouchListener())
        }


        // Enter on key up with non-blank text commits like tv_done and consumes the key. Blank
        // text or any other key returns false and falls through to default handling.
        edt_watermark.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP) { //Enter key pressed
                    val text = edt_watermark.text.toString()
                    if (!TextUtils.isEmpty(text.trim())) {
                        rl_enter_text.visibility = View.GONE
                        DialogUtils.hideKeyboard(rl_header, this@WatermarkBooPhotoAppActivity)
                        setTextClick()
                        return true
                    }

                }
                return false
            }
        })

        // Each text view listener below follows one pattern: record the edited field in
        // selectedTextPos, set allowedLength, open the entry overlay with the field's font, and
        // prefill the current text. allowedLength must be set before setText, because the watcher
        // from setTextLimit checks the prefilled text against it. A prefilled text longer than the
        // new limit is cut down with a toast.
        include_layout_style.findViewById<CustomTextView>(R.id.tv_style0_farmasi_text1).setOnClickListener {

            selectedTextPos = 0
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.olivia_regular)
            setEdittextFont(fontUrl)
            allowedLength =
                35
            edt_watermark.setText(include_layout_style.findViewById<CustomTextView>(R.id.tv_style0_farmasi_text1).text.toString())
        }

        include_layout_style1.findViewById<CustomTextView>(R.id.tv_style3_farmasi_text1).setOnClickListener {
            selectedTextPos = 0
            allowedLength =
                35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.olivia_regular)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style1.findViewById<CustomTextView>(R.id.tv_style3_farmasi_text1).text.toString())
        }

        include_layout_style1.findViewById<CustomTextView>(R.id.tv_style3_farmasi_text2).setOnClickListener {
            selectedTextPos = 1
            allowedLength =
                35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.notosans_black)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style1.findViewById<CustomTextView>(R.id.tv_style3_farmasi_text2).text.toString())
        }

        include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text1).setOnClickListener {

            selectedTextPos = 0
            allowedLength =
                20
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.abhaya_libre_extra_bold)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text1).text.toString())
        }

        // This field uses the larger 25sp entry font and trims the prefilled text, dropping the
        // leading space that setInitialText and setTextClick put in front of it.
        include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text2).setOnClickListener {
            allowedLength =
                20
            selectedTextPos = 1
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.euphoria_script_regular)
            setEdittextFontLarge(fontUrl)
            edt_watermark.setText(include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text2).text.toString().trim())
        }

        include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text3).setOnClickListener {
            allowedLength =
                35
            selectedTextPos = 2
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.notosans_extra_light)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text3).text.toString())
        }

        include_layout_style3.findViewById<CustomTextView>(R.id.tv_style1_farmasi_text1).setOnClickListener {

            selectedTextPos = 0
            allowedLength =
                35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.olivia_regular)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style3.findViewById<CustomTextView>(R.id.tv_style1_farmasi_text1).text.toString())
        }

        // The limit is 5 here, so a prefilled text longer than 5 characters is cut to its first 5
        // as soon as it is set.
        include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text1).setOnClickListener {

            selectedTextPos = 0
            allowedLength =                 5
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.abhaya_libre_extra_bold)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text1).text.toString())
        }

        include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text2).setOnClickListener {
            selectedTextPos = 1
            allowedLength =
                35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.lane_narrow)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text2).text.toString())
        }

        include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text3).setOnClickListener {
            selectedTextPos = 2
            allowedLength =
                35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.notosans_extra_light)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text3).text.toString())
        }

        include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_farmasi_text1).setOnClickListener {

            selectedTextPos = 0
            allowedLength =
                35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.league_script)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_farmasi_text1).text.toString())
        }

        include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_farmasi_text2).setOnClickListener {
            selectedTextPos = 1
            allowedLength =
                35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.abhaya_libre_regular)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_farmasi_text2).text.toString())
        }

        include_layout_style6.findViewById<CustomTextView>(R.id.tv_style6_farmasi_text1).setOnClickListener {

            selectedTextPos = 0
            allowedLength =
                35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.poppins_medium)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style6.findViewById<CustomTextView>(R.id.tv_style6_farmasi_text1).text.toString())
        }

        include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_farmasi_text1).setOnClickListener {

            selectedTextPos = 0
            allowedLength =
                35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.abhaya_libre_regular)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_farmasi_text1).text.toString())
        }

        include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_farmasi_text2).setOnClickListener {
            selectedTextPos = 1
            allowedLength =
                35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.abhaya_libre_regular)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_farmasi_text2).text.toString())
        }

        include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_farmasi_text1).setOnClickListener {
            selectedTextPos = 0
            allowedLength =
                35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.notosans_extra_bold)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_farmasi_text1).text.toString())
        }

        include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_farmasi_text2).setOnClickListener {
            selectedTextPos = 1
            allowedLength =
                35
            rl_enter_text.visibility = View.VISIBLE
            edt_watermark.requestFocus()
            val fontUrl = getString(R.string.notosans_extra_light)
            setEdittextFont(fontUrl)
            edt_watermark.setText(include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_farmasi_text2).text.toString())
        }


    }

    /**
     * Attaches PerformClickTouchListener to a subset of the text views that setClickListeners
     * wires; the others keep only their click listener.
     */
    private fun setTouchListeners() {

        include_layout_style.findViewById<CustomTextView>(R.id.tv_style0_farmasi_text1).setOnTouchListener(PerformClickTouchListener())

        include_layout_style1.findViewById<CustomTextView>(R.id.tv_style3_farmasi_text2).setOnTouchListener(PerformClickTouchListener())

        include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text1).setOnTouchListener(PerformClickTouchListener())

        include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text3).setOnTouchListener(PerformClickTouchListener())

        include_layout_style3.findViewById<CustomTextView>(R.id.tv_style1_farmasi_text1).setOnTouchListener(PerformClickTouchListener())

        include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text1).setOnTouchListener(PerformClickTouchListener())

        include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text2).setOnTouchListener(PerformClickTouchListener())

        include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_farmasi_text1).setOnTouchListener(PerformClickTouchListener())

        include_layout_style6.findViewById<CustomTextView>(R.id.tv_style6_farmasi_text1).setOnTouchListener(PerformClickTouchListener())

        include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_farmasi_text1).setOnTouchListener(PerformClickTouchListener())

        include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_farmasi_text1).setOnTouchListener(PerformClickTouchListener())

        include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_farmasi_text2).setOnTouchListener(PerformClickTouchListener())
    }


    /**
     * Back closes the innermost open layer first: the text entry overlay, then the saved
     * watermarks panel, and only then the activity.
     */
    override fun onBackPressed() {
        if (rl_enter_text.visibility == VISIBLE)
            rl_enter_text.visibility = View.GONE
        else if (card_view.visibility == VISIBLE) {
            card_view.visibility = View.GONE
            view_bg.visibility = View.GONE
        } else
            finish()
    }

    /**
     * Prepares edt_watermark for editing. It closes the colour picker, restores moving on
     * rl_style, and applies the field's font at 14sp.
     */
    private fun setEdittextFont(fontUrl: String) {
        image_color_picker.visibility = View.GONE
        iv_magnifier.visibility = View.GONE
        rl_style.setOnTouchListener(MultiTouchListener())
        edt_watermark.setCTypeFace(fontUrl)
        edt_watermark.setTextSize(14f)
    }

    /**
     * Same as setEdittextFont, but with a 25sp text size.
     */
    private fun setEdittextFontLarge(fontUrl: String) {
        image_color_picker.visibility = View.GONE
        iv_magnifier.visibility = View.GONE
        rl_style.setOnTouchListener(MultiTouchListener())
        edt_watermark.setCTypeFace(fontUrl)
        edt_watermark.setTextSize(25f)
    }

    /**
     * Writes the trimmed entry text into the field chosen by the pair (selectedWatermark,
     * selectedTextPos). For example, style 4 with position 1 fills the second text view of
     * include_layout_style4. Values outside 1 to 8, including 0 and -1, fall to the last branch
     * and fill include_layout_style. Style 6 ignores the position, and style 3 writes only for
     * position 0.
     */
    private fun setTextClick() {
        if (selectedWatermark == 1) {

            if (selectedTextPos === 0) {
                include_layout_style1.findViewById<CustomTextView>(R.id.tv_style3_farmasi_text1)
                    .setText(edt_watermark.text.toString().trim())
            } else {
                include_layout_style1.findViewById<CustomTextView>(R.id.tv_style3_farmasi_text2)
                    .setText(edt_watermark.text.toString().trim())
            }
        } else if (selectedWatermark == 2) {

            if (selectedTextPos === 0) {
                include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text1)
                    .setText(edt_watermark.text.toString().trim())
            } else if (selectedTextPos === 1) {
                // Html.fromHtml turns the &nbsp; entity into a non-breaking space, so typing Name
                // stores a non-breaking space followed by Name. This keeps the leading gap that
                // setInitialText gives this field.
                include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text2)
                    .text = Html
                    .fromHtml("&nbsp;" + edt_watermark.text.toString().trim())
                    .toString()
            } else {
                include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text3)
                    .setText(edt_watermark.text.toString().trim())
            }
        } else if (selectedWatermark == 3) {

            if (selectedTextPos === 0) {
                include_layout_style3.findViewById<CustomTextView>(R.id.tv_style1_farmasi_text1)
                    .setText(edt_watermark.text.toString().trim())
            }
        } else if (selectedWatermark == 4) {

            if (selectedTextPos === 0) {
                include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text1)
                    .setText(edt_watermark.text.toString().trim())
            } else if (selectedTextPos === 1) {
                include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text2)
                    .setText(edt_watermark.text.toString().trim())
            } else {
                include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text3)
                    .setText(edt_watermark.text.toString().trim())
            }
        } else if (selectedWatermark == 5) {

            if (selectedTextPos === 0) {
                include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_farmasi_text1)
                    .setText(edt_watermark.text.toString().trim())
            } else {
                include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_farmasi_text2)
                    .setText(edt_watermark.text.toString().trim())
            }
        } else if (selectedWatermark == 6) {

            include_layout_style6.findViewById<CustomTextView>(R.id.tv_style6_farmasi_text1)
                .setText(edt_watermark.text.toString().trim())
        } else if (selectedWatermark == 7) {

            if (selectedTextPos === 0) {
                include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_farmasi_text1)
                    .setText(edt_watermark.text.toString().trim())
            } else {
                include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_farmasi_text2)
                    .setText(edt_watermark.text.toString().trim())
            }
        } else if (selectedWatermark == 8) {

            if (selectedTextPos === 0) {
                include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_farmasi_text1)
                    .setText(edt_watermark.text.toString().trim())
            } else {
                include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_farmasi_text2)
                    .setText(edt_watermark.text.toString().trim())
            }
        } else {
            include_layout_style.findViewById<CustomTextView>(R.id.tv_style0_farmasi_text1)
                .setText(edt_watermark.text.toString().trim())
        }
    }

    /**
     * Applies one colour to every text view of the current style at once, whether it comes from
     * the seek bar, the picker or a newly chosen style. It branches on selectedWatermark like
     * setTextClick. For style 1, the colour is applied only when the subscription value is not 1.
     */
    private fun setColor(pixel: Int) {
        if (selectedWatermark == 1) {
            if (PreferenceKeeper.getInstance()?.userSubscription != 1) {

                include_layout_style1.findViewById<CustomTextView>(R.id.tv_style3_farmasi_text1)
                    .setTextColor(pixel)
                include_layout_style1.findViewById<CustomTextView>(R.id.tv_style3_farmasi_text2)
                    .setTextColor(pixel)
            }
        } else if (selectedWatermark == 2) {

            include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text1)
                .setTextColor(pixel)
            include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text2)
                .setTextColor(pixel)
            include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text3)
                .setTextColor(pixel)

            val drawable = AppCompatResources.getDrawable(this, R.drawable.lipstick)
            val wrapDrawable = DrawableCompat.wrap(drawable!!)
            DrawableCompat.setTint(wrapDrawable, pixel)
        } else if (selectedWatermark == 3) {

            include_layout_style3.findViewById<CustomTextView>(R.id.tv_style1_farmasi_text1)
                .setTextColor(pixel)
        } else if (selectedWatermark == 4) {

            include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text1)
                .setTextColor(pixel)
            include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text2)
                .setTextColor(pixel)
            include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text3)
                .setTextColor(pixel)
        } else if (selectedWatermark == 5) {

            include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_farmasi_text1)
                .setTextColor(pixel)
            include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_farmasi_text2)
                .setTextColor(pixel)
        } else if (selectedWatermark == 6) {

            include_layout_style6.findViewById<CustomTextView>(R.id.tv_style6_farmasi_text1)
                .setTextColor(pixel)
        } else if (selectedWatermark == 7) {

            val drawable = AppCompatResources.getDrawable(this, R.drawable.brush)
            val wrapDrawable = DrawableCompat.wrap(drawable!!)
            DrawableCompat.setTint(wrapDrawable, pixel)

            include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_farmasi_text1)
                .setTextColor(pixel)
            include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_farmasi_text2)
                .setTextColor(pixel)
        } else if (selectedWatermark == 8) {
            include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_farmasi_text1)
                .setTextColor(pixel)
            include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_farmasi_text2)
                .setTextColor(pixel)
        } else {
            // For subscription value 1, the default branch tints the image in
            // include_layout_free_style1 instead of text, because that layout is the one
            // onItemClickListener shows for any value other than 2.
            if (PreferenceKeeper.getInstance()?.userSubscription == 1) {
                val drawable = AppCompatResources.getDrawable(this, R.drawable.farmasi_free)
                val wrapDrawable = DrawableCompat.wrap(drawable!!)
                DrawableCompat.setTint(wrapDrawable, pixel)
                include_layout_free_style1.findViewById<ImageView>(R.id.iv_free_farmasi)
                    .setImageDrawable(wrapDrawable)
            } else
                include_layout_style.findViewById<CustomTextView>(R.id.tv_style0_farmasi_text1)
                    .setTextColor(pixel)
        }
    }

    /**
     * Only the camera and gallery request codes are forwarded to GalleryCameraHandlingManager;
     * other codes get only the default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            AppConstant.REQUEST_CODE.CAPTURE_IMAGE, AppConstant.REQUEST_CODE.GALLARY_IMAGE -> GalleryCameraHandlingManager.getInstance().onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Routes camera and gallery permission results to GalleryCameraHandlingManager, the same
     * singleton that selectImage uses.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            AppConstant.REQUEST_CODE.CAMERA_PERMISSION, AppConstant.REQUEST_CODE.GALLERY_PERMISSION -> GalleryCameraHandlingManager.getInstance()
                .onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Hides every style overlay and shows zoom_view, then lets the user choose camera or gallery.
     * The chosen image comes back through onActivityResult into GalleryCameraHandlingManager.
     */
    private fun selectImage() {
        showHideViews(zoom_view)
        DialogUtils.openDialogCameraGallary(this, object : IDialogUploadListener {
            override fun onClick(isCameraClick: Boolean) {
                GalleryCameraHandlingManager.getInstance()
                    .captureMedia(
                        this@WatermarkBooPhotoAppActivity,
                        isCameraClick,
                        if (isCameraClick) AppConstant.REQUEST_CODE.CAPTURE_IMAGE else AppConstant.REQUEST_CODE.GALLARY_IMAGE,
                        BooPhotoImageUriProvider(this@WatermarkBooPhotoAppActivity)
                    )
            }

            override fun onRemove() {

            }
        })
    }

    /**
     * Confirms removal. On OK it returns the screen to upload mode: overlays and colour tools are
     * hidden, the icon and label switch back, isUpload becomes true and selectedWatermark becomes
     * -1. That is the state ll_remove_watermark needs to open the image chooser again. The dialog
     * can't be cancelled by back, only by its buttons.
     */
    private fun showRemoveWatermarkDialog() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.inflater_dialog)

        val tvMessage = dialog.findViewById<CustomTextView>(com.boo.photoapp.R.id.tv_message)
        tvMessage.text = getString(R.string.remove_watermark_warning)

        val tvOk = dialog.findViewById<CustomTextView>(com.boo.photoapp.R.id.tv_ok)
        val tvCancel = dialog.findViewById<CustomTextView>(R.id.tv_cancel)
        tvCancel.visibility = VISIBLE

        tvOk.setOnClickListener {
            zoom_view.visibility = GONE
            iv_watermark.visibility = GONE
            ll_color.visibility = GONE
            ll_upload_watermark.visibility = GONE
            color_seek_bar.visibility = GONE
            image_color_picker.visibility = View.GONE
            iv_magnifier.visibility = View.GONE
            rl_style.setOnTouchListener(MultiTouchListener())
            if (PreferenceKeeper.getInstance()?.userSubscription == 1) {
                iv_remove_pro.visibility = VISIBLE
            }
            tv_remove_watermark.text = getString(R.string.upload_watermark)
            iv_remove.setImageDrawable(wrappedDrawableUpload)
            isUpload = true
            rl_style.visibility = GONE
            selectedWatermark = -1
            dialog.dismiss()
        }

        tvCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * Loads the toolbar icons, wraps them for DrawableCompat tinting, and tints them white. The
     * upload and remove wrappers go into fields for later swaps on iv_remove.
     */
    private fun setDrawables() {
        val drawableFont = AppCompatResources.getDrawable(this, R.drawable.font)
        val artDrawable = AppCompatResources.getDrawable(
            this,
            R.drawable.art_and_design
        )
        val uploadDrawable = AppCompatResources.getDrawable(this, R.drawable.upload)
        val removeDrawable = AppCompatResources.getDrawable(this, R.drawable.remove_watermark)
        val savedDrawable = AppCompatResources.getDrawable(this, R.drawable.save_watermarks)
        val colorDrawable = AppCompatResources.getDrawable(this, R.drawable.crosshair)
        val eyeLashDrawable = AppCompatResources.getDrawable(this, R.drawable.eye_lashes)
        val lipStickDrawable = AppCompatResources.getDrawable(this, R.drawable.lipstick)
        val brushDrawable = AppCompatResources.getDrawable(this, R.drawable.brush)


        val wrapDrawableFont = DrawableCompat.wrap(drawableFont!!)
        val wrapDrawableArt = DrawableCompat.wrap(artDrawable!!)
        wrappedDrawableUpload = DrawableCompat.wrap(uploadDrawable!!)
        wrappedDrawableRemove = DrawableCompat.wrap(removeDrawable!!)
        val wrapDrawableSaved = DrawableCompat.wrap(savedDrawable!!)
        val wrappedDrawableColor = DrawableCompat.wrap(colorDrawable!!)
        val wrappedDrawableEyeLash = DrawableCompat.wrap(eyeLashDrawable!!)
        val wrappedDrawableLipStick = DrawableCompat.wrap(lipStickDrawable!!)
        val wrappedDrawableBrush = DrawableCompat.wrap(brushDrawable!!)


        DrawableCompat.setTint(wrapDrawableFont, Color.WHITE)
        DrawableCompat.setTint(wrapDrawableArt, Color.WHITE)
        DrawableCompat.setTint(wrappedDrawableUpload, Color.WHITE)
        DrawableCompat.setTint(wrappedDrawableRemove, Color.WHITE)
        DrawableCompat.setTint(wrapDrawableSaved, Color.WHITE)
        DrawableCompat.setTint(wrappedDrawableColor, Color.WHITE)
        DrawableCompat.setTint(wrappedDrawableEyeLash, Color.BLACK)
        DrawableCompat.setTint(wrappedDrawableLipStick, Color.BLACK)
        DrawableCompat.setTint(wrappedDrawableBrush, Color.BLACK)

        iv_saved_watermarks.setImageDrawable(wrapDrawableSaved)
        iv_font.setImageDrawable(wrapDrawableFont)
        iv_art.setImageDrawable(wrapDrawableArt)
        // iv_upload shows the crosshair icon; its row, ll_upload_watermark, opens the colour
        // picker.
        iv_upload.setImageDrawable(wrappedDrawableColor)
        iv_remove.setImageDrawable(wrappedDrawableRemove)
    }

    /**
     * Builds the style list. For subscription value 1, an extra entry goes first, so each style
     * image sits one position later than for other values: style_1 is position 1 there and
     * position 0 otherwise. onItemClickListener stores these positions in selectedWatermark.
     */
    private fun setStyleRecycler() {
        val mDataList = ArrayList<Int>()

        if (PreferenceKeeper.getInstance()?.userSubscription == 1) {

            mDataList.add(R.drawable.farmasi_free)
            mDataList.add(R.drawable.style_1_farmasi_app)
            mDataList.add(R.drawable.style_2_farmasi_app)
            mDataList.add(R.drawable.style_3_farmasi_app)
            mDataList.add(R.drawable.style_4_farmasi_app)
            mDataList.add(R.drawable.style_5_farmasi_app)
            mDataList.add(R.drawable.style_6_farmasi_app)
            mDataList.add(R.drawable.style_7_farmasi_app)
            mDataList.add(R.drawable.style_8_farmasi_app)
            mDataList.add(R.drawable.style_9_farmasi_app)

            iv_remove_pro.visibility = VISIBLE
            iv_upload_pro.visibility = VISIBLE

        } else {

            mDataList.add(R.drawable.style_1_farmasi_app)
            mDataList.add(R.drawable.style_2_farmasi_app)
            mDataList.add(R.drawable.style_3_farmasi_app)
            mDataList.add(R.drawable.style_4_farmasi_app)
            mDataList.add(R.drawable.style_5_farmasi_app)
            mDataList.add(R.drawable.style_6_farmasi_app)
            mDataList.add(R.drawable.style_7_farmasi_app)
            mDataList.add(R.drawable.style_8_farmasi_app)
            mDataList.add(R.drawable.style_9_farmasi_app)

            iv_remove_pro.visibility = View.GONE
            iv_upload_pro.visibility = View.GONE
        }


        // This activity is the click listener, so taps on the list arrive in onItemClickListener.
        val adapter = AdapterWatermarkStyle(this@WatermarkBooPhotoAppActivity,mDataList,this)

        rv_styles.adapter = adapter
        rv_styles.layoutManager = LinearLayoutManager(this, HORIZONTAL, false)

    }

    /**
     * Handles taps from both lists this activity listens to. A tap on an iv_close view asks to
     * delete the saved watermark at pos. Otherwise, an open saved watermarks panel means pos
     * indexes savedWatermarkList, and a closed one means pos indexes the style list.
     */
    override fun onItemClickListener(view: View?, pos: Int) {
        if(view?.id==com.boo.photoapp.R.id.iv_close)
        {
            showDeleteWatermarkDialog(pos,0,"")
        }

        else{
            // A saved watermark was chosen. The current style overlay is hidden, the colour tools
            // are removed, and the saved image is loaded into iv_watermark. The screen then
            // switches to remove mode and the panel closes.
            if (card_view.visibility == VISIBLE) {
                selectedView?.visibility =GONE
                selectedWatermark = -1
                isSavedWatermark = true
                ll_color.visibility = GONE
                image_color_picker.visibility =
                    GONE
                iv_magnifier.visibility = View.GONE
                rl_style.setOnTouchListener(MultiTouchListener())
                ll_upload_watermark.visibility =
                    GONE
                rl_style.visibility =
                    VISIBLE
                zoom_view.visibility = VISIBLE
                iv_watermark.visibility = VISIBLE
                iv_remove_pro.visibility = GONE
                tv_remove_watermark.text = getString(R.string.remove_watermark)
                iv_remove.setImageDrawable(wrappedDrawableRemove)
                isUpload = false
                card_view.visibility = GONE
                view_bg.visibility = GONE
                // Resets rl_style to the fixed 1200 by 400 size from init, replacing the size that
                // the layout listener copied from iv_design.
                val params = FrameLayout.LayoutParams(1200, 400)
                params.setMargins(-50, -50, -250, -250)
                rl_style.layoutParams = params

                // Glide loads the saved watermark's image asynchronously and shows the placeholder
                // until it arrives.
                Glide.with(this)
                    .load(savedWatermarkList.get(pos).image)
                    .apply(RequestOptions().placeholder(R.drawable.placeholder))
                    .into(iv_watermark)


            } else {

                if (PreferenceKeeper.getInstance()?.userSubscription == 1) {

                    if ("prodBooPhoto".contains("Farmasi") || "prodBooPhoto".contains("BooPhoto")) {
                        if (pos > 0) {
                            DialogUtils.showProDialog(this, PreferenceKeeper.getInstance()?.appLang)
                            return
                        }
                    }
                }

                // A style was chosen. The overlay is moved back to position (100, 100), the colour
                // tools reappear and the screen switches to remove mode. The current seek bar
                // colour is applied, so the new style starts in the seek bar's colour.
                color_seek_bar.visibility = GONE
                image_color_picker.visibility =
                    GONE
                iv_magnifier.visibility = View.GONE
                rl_style.setOnTouchListener(MultiTouchListener())
                isSavedWatermark = false
                selectedWatermark = pos
                ll_upload_watermark.visibility =
                    VISIBLE
                ll_color.visibility = VISIBLE
                // The pro badge on the colour picker button is hidden only for subscription value
                // 2.
                if (PreferenceKeeper.getInstance()?.userSubscription == 2) iv_upload_pro.visibility =
                    GONE
                else iv_upload_pro.visibility = VISIBLE
                ll_remove_watermark.visibility = VISIBLE
                iv_remove_pro.visibility = GONE
                tv_remove_watermark.text = getString(R.string.remove_watermark)
                iv_remove.setImageDrawable(wrappedDrawableRemove)
                isUpload = false
                rl_style.visibility =
                    VISIBLE
                zoom_view.visibility = VISIBLE
                // Hides any saved image shown earlier, so only the new style remains in rl_style.
                iv_watermark.visibility = GONE
                rl_style.x = 100f
                rl_style.y = 100f

                // setColor runs before the new include is shown. It looks the text views up by id,
                // so their visibility doesn't matter.
                setColor(color_seek_bar.color)
                val params = FrameLayout.LayoutParams(1200, 400)
                params.setMargins(-50, -50, -250, -250)
                rl_style.layoutParams = params

                // For subscription value 2, pos maps to a layout: 0 to include_layout_style, and 1
                // to 8 to include_layout_style1 to include_layout_style8. Any other subscription
                // value sees only include_layout_free_style1.
                if (PreferenceKeeper.getInstance()?.userSubscription == 2) {
                    when (selectedWatermark) {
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
                // Fills the shown style with its placeholder texts, overwriting any text typed
                // into that style before.
                setInitialText()
            }
        }


    }

    /**
     * Keeps exactly one overlay visible. Callers assign selectedView before calling, so the first
     * line usually hides the view that the last line then shows again.
     */
    private fun showHideViews(view: View)
    {
        selectedView?.visibility = GONE
        include_layout_style.visibility = GONE
        include_layout_style1.visibility = GONE
        include_layout_style2.visibility = GONE
        include_layout_style3.visibility = GONE
        include_layout_style4.visibility = GONE
        include_layout_style5.visibility = GONE
        include_layout_style6.visibility = GONE
        include_layout_style7.visibility = GONE
        include_layout_style8.visibility = GONE
        include_layout_free_style1.visibility = GONE
        view.visibility = VISIBLE
    }

    /**
     * Keeps edt_watermark at no more than allowedLength characters and shows tv_done only when the
     * text is non-empty.
     */
    private fun setTextLimit() {
        edt_watermark.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun afterTextChanged(editable: Editable?) {
                val length = edt_watermark.text.toString()
                if (TextUtils.isEmpty(length))
                    tv_done.visibility = View.INVISIBLE
                else {
                    // length < allowedLength + 1 means at most allowedLength characters. With a
                    // limit of 5, typing a sixth character shows the toast, cuts the text back to
                    // five and puts the cursor at the end. That setText triggers this watcher
                    // again, and the second pass finds five characters and shows tv_done.
                    if (length.length < allowedLength + 1)
                        tv_done.visibility = VISIBLE
                    else {
                        showToast(
                            getString(R.string.limit_reached) + "(" +
                                    allowedLength + ") " +
                                    getString(R.string.limit_reached2)
                        )
                        edt_watermark.setText(length.substring(0, allowedLength))
                        edt_watermark.setSelection(allowedLength)
                    }
                }
            }
        })
    }

    /**
     * Sets the placeholder texts for the chosen style, only for subscription value 2. The last
     * branch covers style 8 and any index outside 0 to 7.
     */
    private fun setInitialText() {
        if (PreferenceKeeper.getInstance()?.userSubscription == 2) {
            if (selectedWatermark == 0) {

                include_layout_style.findViewById<CustomTextView>(R.id.tv_style0_farmasi_text1)
                    .text = getString(R.string.static_your_name)
            } else if (selectedWatermark == 1) {

                include_layout_style1.findViewById<CustomTextView>(R.id.tv_style3_farmasi_text1)
                    .text = getString(R.string.static_name_cap)
                include_layout_style1.findViewById<CustomTextView>(R.id.tv_style3_farmasi_text2)
                    .text = getString(R.string.static_web)
            } else if (selectedWatermark == 2) {

                include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text1)
                    .text = getString(R.string.static_your).toUpperCase()
                // The leading space is the same gap that setTextClick recreates with a
                // non-breaking space.
                include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text2)
                    .text = " " + getString(R.string.static_name)
                include_layout_style2.findViewById<CustomTextView>(R.id.tv_style2_farmasi_text3)
                    .text = getString(R.string.static_www_web)
            } else if (selectedWatermark == 3) {

                include_layout_style3.findViewById<CustomTextView>(R.id.tv_style1_farmasi_text1)
                    .text = getString(R.string.static_your_name)
            } else if (selectedWatermark == 4) {
                include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text1)
                    .text = getString(R.string.static_yn)
                include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text2)
                    .text = getString(R.string.static_your_name)
                include_layout_style4.findViewById<CustomTextView>(R.id.tv_style4_farmasi_text3)
                    .text = getString(R.string.static_www_web)
            } else if (selectedWatermark == 5) {

                include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_farmasi_text1)
                    .text = getString(R.string.static_your_name)
                include_layout_style5.findViewById<CustomTextView>(R.id.tv_style5_farmasi_text2)
                    .text = getString(R.string.static_since)
            } else if (selectedWatermark == 6) {

                include_layout_style6.findViewById<CustomTextView>(R.id.tv_style6_farmasi_text1)
                    .text = getString(R.string.static_your_name)
            } else if (selectedWatermark == 7) {
                include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_farmasi_text1)
                    .text = getString(R.string.static_your_name)
                include_layout_style7.findViewById<CustomTextView>(R.id.tv_style7_farmasi_text2)
                    .text = getString(R.string.static_business)
            } else {
                include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_farmasi_text1)
                    .text = getString(R.string.static_your).toUpperCase()
                include_layout_style8.findViewById<CustomTextView>(R.id.tv_style8_farmasi_text2)
                    .text = getString(R.string.static_watermark)
            }
        }
    }


    /**
     * Only opens the panel; the list content comes from the paging started in onResume.
     */
    private fun showSavedWatermarks() {
        card_view.visibility = VISIBLE
        view_bg.visibility = VISIBLE
    }

    /**
     * Each page's result is delivered to BooPhotoSavedWatermarksCallback with this activity.
     */
    internal fun getSavedWatermarksList() {
        // Requests a page of 10 starting at skip, and the result arrives asynchronously. When
        // getRequest() returns null, nothing is sent.
        val call = ApiClient.getRequest()?.getSavedWatermarks(skip, 10)
        call?.enqueue(BooPhotoSavedWatermarksCallback(this))
    }

    /**
     * When skip is above 0, an adapter already exists over the same list, so only a refresh is
     * needed. At skip 0, as after onResume, a new adapter is bound to the current
     * savedWatermarkList. Replacing savedWatermarkList while skip is above 0 would leave the old
     * adapter showing the old list.
     */
    internal fun setAdapter() {
        if (skip > 0 && adapterSavedWatermarks != null) {
            adapterSavedWatermarks!!.notifyDataSetChanged()
        } else {
            adapterSavedWatermarks =
                AdapterSavedWatermarks(this, savedWatermarkList, this)
            include_saved_watermarks.findViewById<RecyclerView>(R.id.rv_saved_watermarks)?.adapter =
                adapterSavedWatermarks
        }
    }

    /**
     * Gives the saved watermarks list a new horizontal layout manager and a pagination scroll
     * listener built around it.
     */
    private fun paginationScrollListener() {
        layoutManager = LinearLayoutManager(this, HORIZONTAL, false)

        include_saved_watermarks.findViewById<RecyclerView>(R.id.rv_saved_watermarks)?.layoutManager =
            layoutManager

        // onResume calls this on every resume, so the listener of the previous call is removed.
        include_saved_watermarks.findViewById<RecyclerView>(R.id.rv_saved_watermarks)?.clearOnScrollListeners()
        include_saved_watermarks.findViewById<RecyclerView>(R.id.rv_saved_watermarks)?.addOnScrollListener(
            BooPhotoPaginationScrollListener(
                this,
                layoutManager!!
            )
        )

    }

    /**
     * Shared confirmation dialog. Type 0 asks to delete the saved watermark at pos, and type 1
     * offers to save the current style before export. Any other type shows msg with a single OK
     * button that exports.
     */
    internal fun showDeleteWatermarkDialog(pos: Int, type: Int, msg: String) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.inflater_dialog)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        // The dialog is shown before its texts are set; setContentView has already created the
        // views, so the lookups below work.
        dialog.show()

        val tvMessage = dialog.findViewById<CustomTextView>(com.boo.photoapp.R.id.tv_message)
        val tvCancel = dialog.findViewById<CustomTextView>(R.id.tv_cancel)
        val tvOk = dialog.findViewById<CustomTextView>(com.boo.photoapp.R.id.tv_ok)

        tvCancel.visibility = View.VISIBLE

        if (type == 0) {
            //delete watermark
            tvMessage.text = getString(R.string.delete_watermark_msg)
            tvCancel.text = getString(R.string.cancel)
            tvOk.text = getString(R.string.ok)
        } else if (type == 1) {
            // save watermark
            tvMessage.text = getString(R.string.save_watermark)
            tvCancel.text = getString(R.string.never_mind)
            tvOk.text = getString(R.string.save)
        } else {
            tvCancel.visibility = View.GONE

            tvMessage.text = msg
            tvOk.text = getString(R.string.ok)
        }

        // For type 1, declining the save still exports, so the user reaches SaveShareActivity
        // either way.
        tvCancel.setOnClickListener {
            dialog.dismiss()
            if (type == 1) {
                val screenShot = BitmapUtils.takeScreenshot(rl_zoom_view, this)
                val intent = Intent(
                    this@WatermarkBooPhotoAppActivity,
                    SaveShareActivity::class.java
                )
                intent.putExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH, screenShot.absolutePath)
                startActivity(intent)

            }
        }
        tvOk.setOnClickListener {
            dialog.dismiss()

            when (type) {

                0 -> {
                    showProgressBar(this)
                    // The id is read when OK is tapped, so pos must still index savedWatermarkList
                    // at that moment; the delete callback receives pos as well.
                    val call = ApiClient.getRequest()?.deleteWatermark(savedWatermarkList.get(pos).id)
                    call?.enqueue(BooPhotoDeleteWatermarkCallback(this,pos))

                }
                1 -> saveWatermark()
                else -> {

                    val screenShot = BitmapUtils.takeScreenshot(rl_zoom_view, this)
                    val intent = Intent(
                        this@WatermarkBooPhotoAppActivity,
                        SaveShareActivity::class.java
                    )
                    intent.putExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH, screenShot.absolutePath)
                    startActivity(intent)
                }
            }


        }


    }

    /**
     * Uploads only the watermark overlay, not the photo. selectedView is captured to a file and
     * sent as a multipart part named image, with a file name built from the current time.
     */
    private fun saveWatermark() {
        showProgressBar(this)
        val imageFile: File = BitmapUtils.takeScreenshot(selectedView, this)
        val requestBody =
            RequestBody.create(MediaType.parse("multipart/form-data"), imageFile)
        val body = MultipartBody.Part.createFormData(
            "image",
            "image" + Timestamp(System.currentTimeMillis()) + ".png",
            requestBody
        )
        val call = ApiClient.getRequest()?.saveWatermark(body)
        call?.enqueue(BooPhotoSaveWatermarkCallback(this))
    }

    /**
     * Runs on every resume, for subscription value 2 only. Order matters: skip must be 0 before
     * setAdapter, so that a new adapter is bound to the fresh empty list, and only then is the
     * first page requested.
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
