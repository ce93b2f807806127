/*
 * Shows an image passed in by Intent in a crop view, either downloaded from the IMAGE_URL extra or
 * read from the IMAGE_PATH extra, and lets the user pick one of sixteen crop presets. On tv_next
 * it saves the cropped bitmap and opens a watermark screen with the saved file's path. init()
 * loads the image into imgBitmap, attaches every listener and then resets the preset highlights.
 * imgBitmap is the one source image shared by the loader, all presets and tv_next, because each
 * preset reloads it into crop_image_view. Highlighting takes two steps: setDrawablesBlack()
 * unselects every preset, then setDrawableWhite() marks the chosen one.
 */
package com.zalvavik.zalvavik.module.watermark.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.app.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalvavik.zalvavik.base.BaseActivity
import com.zalvavik.zalvavik.utils.AppConstant
import com.zalvavik.zalvavik.utils.AppUtils
import com.zalvavik.zalvavik.utils.BitmapUtils
import com.zalvavik.zalvavik.view.CustomTextView
import kotlinx.android.synthetic.main.activity_design.*

import java.io.File
import java.io.IOException
import java.net.URL

/**
 * Views are reached through Kotlin synthetic properties generated from the activity_design layout,
 * as imported above.
 */
class DesignActivity : BaseActivity() {
    /**
     * Remote image address from the IMAGE_URL extra; when it is null or empty, the IMAGE_PATH
     * extra is used instead.
     */
    private var imgUrl: String? = null
    /**
     * Uncropped source image, written by the file load or the download thread. Every preset reads
     * it, and tv_next falls back to it when no crop is available. It is null when loading failed
     * or no extra was given.
     */
    private var imgBitmap: Bitmap? = null
    /**
     * Assigned only inside the tv_next handler, just before saving, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var croppedImgBtmap: Bitmap
    /**
     * init() must run after setContentView, because the synthetic view properties it uses look up
     * views in the inflated activity_design layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_design)
        init()
    }

    /**
     * Chooses the image source, starts loading and then attaches all click listeners. The
     * listeners are attached synchronously, so they already exist when the download thread's UI
     * block later calls ll_no_crop.performClick().
     */
    private fun init() {
        // A failure reading the extra is only logged and leaves imgUrl null, which sends control
        // to the file-path branch below.
        try { imgUrl = intent.getStringExtra(AppConstant.INTENT_EXTRAS.IMAGE_URL) } catch (e: Exception) { Log.d("Exception", e.toString()) }
        // Null and empty strings both count as no URL; if the path extra is also empty, nothing is
        // loaded and imgBitmap stays null.
        if (TextUtils.isEmpty(imgUrl)) {
            val filePath = intent.getStringExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH)
            if (!TextUtils.isEmpty(filePath)) {
                val file = File(filePath)
                try {
                    // If this throws IllegalStateException, the toast below is shown and imgBitmap
                    // stays null, so the next line hands the crop view a null bitmap.
                    imgBitmap = AppUtils.getBitmapFromFile(file)
                } catch (e: IllegalStateException) {
                    showToast(getString(R.string.please_try_again))
                }
                crop_image_view.setImageBitmap(imgBitmap)
                // The preset listeners are not set yet here, so the crop view is shown directly,
                // free-form and without the overlay: the image first shows uncropped.
                iv_design.visibility = View.GONE
                crop_image_view.visibility = View.VISIBLE
                crop_image_view.clearAspectRatio()
                crop_image_view.setShowCropOverlay(false)
            }
        } else {
            // The progress bar stays up until the UI block posted by the download thread dismisses
            // it, whether or not the download succeeded.
            showProgressBar(this)
            // Download the remote image off the main thread, then show it in the crop view
            Thread {
                try {
                    // Runs on the worker thread; a malformed URL or a network failure surfaces as
                    // IOException (MalformedURLException is a subclass) and is caught below.
                    val inputStream = URL(imgUrl).openConnection().getInputStream()
                    // use closes the stream even if decoding throws. decodeStream returns null for
                    // data it cannot decode, and that null is turned into an IOException so it
                    // shares the toast path with network errors.
                    imgBitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                        ?: throw IOException(getString(R.string.please_try_again))
                } catch (e: IOException) {
                    // Toasts are shown from the UI thread, hence runOnUiThread; imgBitmap keeps
                    // whatever it held before, which is null on a first load.
                    runOnUiThread { showToast(e.message) }
                }
                // Posted after the try/catch, so it runs on success and failure alike. Because
                // init() is still running on the UI thread when this is posted, it runs only after
                // init() returns, by which time ll_no_crop has its listener.
                runOnUiThread {
                    dismissProgressBar()
                    iv_design.visibility = View.GONE
                    crop_image_view.visibility = View.VISIBLE
                    crop_image_view.setImageBitmap(imgBitmap)
                    crop_image_view.setShowCropOverlay(false)
                    // Simulates a tap on the free-form preset, which turns the overlay on and
                    // highlights ll_no_crop, replacing the overlay-off state set just above.
                    ll_no_crop.performClick()
                }
            }.start()
            // Glide fills iv_design with the remote image as a preview while the download runs,
            // showing the placeholder while loading or on error; the UI block above hides
            // iv_design once the download finishes.
            if (!TextUtils.isEmpty(imgUrl)) {
                Glide.with(this).load(imgUrl)
                    .apply(
                        RequestOptions().error(R.drawable.placeholder).placeholder(
                            R.drawable.placeholder
                        )
                    ).into(iv_design)
            }
        }
        // Closes the screen without saving anything.
        iv_design_back.setOnClickListener { finish() }
        // Saves the current crop and opens the watermark step; any exception inside, including a
        // failed save, is caught and shown as the retry toast.
        tv_next.setOnClickListener {
            try {
                // Uses the crop view's cropped bitmap when it yields one, else the uncropped
                // imgBitmap; if both are null, the !! throws NullPointerException, which the catch
                // below turns into the retry toast.
                croppedImgBtmap = if (crop_image_view != null && crop_image_view.croppedImage != null) {
                    crop_image_view.croppedImage!!
                } else {
                    imgBitmap!!
                }
                Log.d("", "")
                // The returned file's absolute path is what the next screen receives, under the
                // same IMAGE_PATH key that init() reads on this screen.
                val file = BitmapUtils.saveBitmap(croppedImgBtmap, this)
                // "prodBooPhoto" is the build flavor name
                val nextPage = if("prodBooPhoto".contains("ZalvaVik")){
                    Intent(this, WatermarkActivity::class.java)
                }else if("prodBooPhoto".contains("PhotoApp")) {
                    Intent(this,  WatermarkPhotoAppActivity::class.java)
                }else if("prodBooPhoto".contains("BooPhoto")){
                    Intent(this,  WatermarkBooPhotoAppActivity::class.java)
                }else{
                    Intent(this,  WatermarkFarmasiAppActivity::class.java)
                }
                nextPage.putExtra(AppConstant.INTENT_EXTRAS.IMAGE_PATH, file.absolutePath)
                // This activity is not finished here, so pressing back on the watermark screen
                // returns to this screen.
                startActivity(nextPage)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d("ERROR", Unit.toString())
                showToast(getString(R.string.please_try_again))
            }
        }
        // Free-form preset: overlay on with no fixed ratio. Every preset handler follows the same
        // order. It clears and re-sets imgBitmap before applying its ratio, then calls
        // setDrawablesBlack() before setDrawableWhite(), since the reverse order would repaint the
        // chosen button black.
        ll_no_crop.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.clearAspectRatio()
            setDrawablesBlack()
            setDrawableWhite(iv_no_Crop, tv_no_crop, R.drawable.no_crop, ll_no_crop)
        }
        // 1:1, e.g. an 800 by 800 crop; ll_insta below applies the same ratio.
        ll_square.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.setAspectRatio(1, 1)
            setDrawablesBlack()
            setDrawableWhite(iv_square, tv_square, R.drawable.square, ll_square)
        }
        // 9:16 portrait, e.g. a crop 1080 wide is 1920 tall; ll_insta_story uses the same ratio.
        ll_9_16.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.setAspectRatio(9, 16)
            setDrawablesBlack()
            setDrawableWhite(iv_9_16, tv_9_16, R.drawable.img9_16, ll_9_16)
        }
        // 16:9 landscape, e.g. 1920 by 1080; ll_fb_cover_photo uses the same ratio.
        ll_16_9.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.setAspectRatio(16, 9)
            setDrawablesBlack()
            setDrawableWhite(iv_16_9, tv_16_9, R.drawable.img16_9, ll_16_9)
        }

        // 4:3 landscape, e.g. 1200 wide by 900 tall.
        ll_4_3.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.setAspectRatio(4, 3)
            setDrawablesBlack()
            setDrawableWhite(iv_4_3, tv_4_3, R.drawable.img4_3, ll_4_3)
        }
        // 3:4 portrait, the inverse of ll_4_3, e.g. 900 wide by 1200 tall.
        ll_3_4.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.setAspectRatio(3, 4)
            setDrawablesBlack()
            setDrawableWhite(iv_3_4, tv_3_4, R.drawable.img3_4, ll_3_4)
        }

        // Same 9:16 ratio as ll_9_16; only the highlighted button differs.
        ll_insta_story.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.setAspectRatio(9, 16)
            setDrawablesBlack()
            setDrawableWhite(iv_insta_story, tv_insta_story, R.drawable.instagram, ll_insta_story)
        }
        // Same 1:1 ratio as ll_square; only the highlighted button differs.
        ll_insta.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.setAspectRatio(1, 1)
            setDrawablesBlack()
            setDrawableWhite(iv_insta, tv_insta, R.drawable.instagram, ll_insta)
        }

        // Free-form like ll_no_crop; only the highlighted button differs.
        ll_fb.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.clearAspectRatio()
            setDrawablesBlack()
            setDrawableWhite(iv_fb, tv_fb, R.drawable.facebook, ll_fb)
        }
        // 16:9, the same ratio as ll_16_9.
        ll_fb_cover_photo.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.setAspectRatio(16, 9)
            setDrawablesBlack()
            setDrawableWhite(
                    iv_fb_cover_photo,
                tv_fb_cover_photo,
                R.drawable.facebook,
                ll_fb_cover_photo
            )
        }
        // 2:1, e.g. 1600 by 800; ll_fb_event_photo uses the same ratio. Its icon and label ids are
        // iv_fb_group_cover_photo and tv_fb_group_cover_photo, which do not follow the layout's
        // name.
        ll_fb_group_photo.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.setAspectRatio(2, 1)
            setDrawablesBlack()
            setDrawableWhite(
                iv_fb_group_cover_photo,
                tv_fb_group_cover_photo,
                R.drawable.facebook,
                ll_fb_group_photo
            )
        }
        // 2:1, the same as ll_fb_group_photo; it highlights iv_fb_event_cover_photo and
        // tv_fb_event_cover_photo.
        ll_fb_event_photo.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.setAspectRatio(2, 1)
            setDrawablesBlack()
            setDrawableWhite(
                iv_fb_event_cover_photo,
                tv_fb_event_cover_photo,
                R.drawable.facebook,
                ll_fb_event_photo
            )
        }
        // Free-form, like ll_no_crop and ll_fb.
        ll_twitter_post.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.clearAspectRatio()
            setDrawablesBlack()
            setDrawableWhite(
                iv_twitter_post,
                tv_twitter_post,
                R.drawable.twitter_1,
                ll_twitter_post
            )
        }
        // 3:1 wide strip, e.g. 1500 by 500.
        ll_twitter_header.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.setAspectRatio(3, 1)
            setDrawablesBlack()
            setDrawableWhite(
                iv_twitter_header,
                tv_twitter_header,
                R.drawable.twitter_1,
                ll_twitter_header
            )
        }
        // 2:3 portrait, e.g. 1000 wide by 1500 tall.
        ll_pinterest.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.setAspectRatio(2, 3)
            setDrawablesBlack()
            setDrawableWhite(iv_pinterest, tv_pinterest, R.drawable.pinterest, ll_pinterest)
        }
        // 6:2 gives the same 3:1 shape as ll_twitter_header, e.g. 1500 by 500.
        ll_youtube_cover.setOnClickListener {
            crop_image_view.clearImage()
            crop_image_view.setShowCropOverlay(true)
            iv_design.visibility = View.GONE
            crop_image_view.visibility = View.VISIBLE
            crop_image_view.setImageBitmap(imgBitmap)
            crop_image_view.setAspectRatio(6, 2)
            setDrawablesBlack()
            setDrawableWhite(iv_youtube_cover, tv_youtube_cover, R.drawable.utube, ll_youtube_cover)

        }
        // Starts with every preset button unselected.
        setDrawablesBlack()
    }

    /**
     * Marks one preset as selected. It tints the icon white, makes the label white and gives the
     * layout the bg_black background, the inverse of the per-button state setDrawablesBlack()
     * sets. The !! throws if the drawable id cannot be resolved.
     */
    private fun setDrawableWhite(imageView: ImageView, textView: CustomTextView, drawable: Int, layout: LinearLayout) {
        // The loaded Drawable shadows the Int parameter; wrap() returns the drawable that gets
        // tinted, and the wrapped one is what the view receives.
        var drawable = AppCompatResources.getDrawable(this, drawable)!!
        drawable = DrawableCompat.wrap(drawable)
        DrawableCompat.setTint(drawable, Color.WHITE)
        imageView.setImageDrawable(drawable)
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorWhite))
        layout.setBackgroundResource(R.drawable.bg_black)
    }

    /**
     * Resets all sixteen presets to unselected: icon tinted black, label black, layout background
     * bg_white. init() calls it once so the screen opens with nothing highlighted, and every
     * preset handler calls it before highlighting itself.
     */
    private fun setDrawablesBlack() {
        var noCroAppCompatpDrawable = AppCompatResources.getDrawable(this, R.drawable.no_crop)!!
        noCroAppCompatpDrawable = DrawableCompat.wrap(noCroAppCompatpDrawable)
        DrawableCompat.setTint(noCroAppCompatpDrawable, Color.BLACK)
        iv_no_Crop.setImageDrawable(noCroAppCompatpDrawable)

        var squareAppCompatpDrawable = AppCompatResources.getDrawable(this, R.drawable.square)!!
        squareAppCompatpDrawable = DrawableCompat.wrap(squareAppCompatpDrawable)
        DrawableCompat.setTint(squareAppCompatpDrawable, Color.BLACK)
        iv_square.setImageDrawable(squareAppCompatpDrawable)

        var img9_16AppCompatpDrawable = AppCompatResources.getDrawable(this, R.drawable.img9_16)!!
        img9_16AppCompatpDrawable = DrawableCompat.wrap(img9_16AppCompatpDrawable)
        DrawableCompat.setTint(img9_16AppCompatpDrawable, Color.BLACK)
        iv_9_16.setImageDrawable(img9_16AppCompatpDrawable)

        var img16_9AppCompatpDrawable = AppCompatResources.getDrawable(this, R.drawable.img16_9)!!
        img16_9AppCompatpDrawable = DrawableCompat.wrap(img16_9AppCompatpDrawable)
        DrawableCompat.setTint(img16_9AppCompatpDrawable, Color.BLACK)
        iv_16_9.setImageDrawable(img16_9AppCompatpDrawable)

        var img3_4AppCompatpDrawable = AppCompatResources.getDrawable(this, R.drawable.img3_4)!!
        img3_4AppCompatpDrawable = DrawableCompat.wrap(img3_4AppCompatpDrawable)
        DrawableCompat.setTint(img3_4AppCompatpDrawable, Color.BLACK)
        iv_3_4.setImageDrawable(img3_4AppCompatpDrawable)

        var img4_3AppCompatpDrawable = AppCompatResources.getDrawable(this, R.drawable.img4_3)!!
        img4_3AppCompatpDrawable = DrawableCompat.wrap(img4_3AppCompatpDrawable)
        DrawableCompat.setTint(img4_3AppCompatpDrawable, Color.BLACK)
        iv_4_3.setImageDrawable(img4_3AppCompatpDrawable)

        // One tinted drawable instance is set on both iv_insta and iv_insta_story, since the two
        // presets use the same artwork.
        var instagram_d1_appCompatDrawable = AppCompatResources.getDrawable(this, R.drawable.instagram)!!
        instagram_d1_appCompatDrawable = DrawableCompat.wrap(instagram_d1_appCompatDrawable)
        DrawableCompat.setTint(instagram_d1_appCompatDrawable, Color.BLACK)
        iv_insta.setImageDrawable(instagram_d1_appCompatDrawable)
        iv_insta_story.setImageDrawable(instagram_d1_appCompatDrawable)

        // The same drawable instance is set on all four icons that share this artwork.
        val facebook_d2_appCompatDrawable = AppCompatResources.getDrawable(this, R.drawable.facebook)!!
        DrawableCompat.setTint(DrawableCompat.wrap(facebook_d2_appCompatDrawable), Color.BLACK)
        iv_fb.setImageDrawable(facebook_d2_appCompatDrawable)
        iv_fb_group_cover_photo.setImageDrawable(facebook_d2_appCompatDrawable)
        iv_fb_cover_photo.setImageDrawable(facebook_d2_appCompatDrawable)
        iv_fb_event_cover_photo.setImageDrawable(facebook_d2_appCompatDrawable)

        // Shared by iv_twitter_header and iv_twitter_post.
        var twitter_d3_appCompatDrawable = AppCompatResources.getDrawable(this, R.drawable.twitter_1)!!
        twitter_d3_appCompatDrawable = DrawableCompat.wrap(twitter_d3_appCompatDrawable)
        DrawableCompat.setTint(twitter_d3_appCompatDrawable, Color.BLACK)
        iv_twitter_header.setImageDrawable(twitter_d3_appCompatDrawable)
        iv_twitter_post.setImageDrawable(twitter_d3_appCompatDrawable)

        var pinterest_d4_appCompatDrawable = AppCompatResources.getDrawable(this, R.drawable.pinterest)!!
        pinterest_d4_appCompatDrawable = DrawableCompat.wrap(pinterest_d4_appCompatDrawable)
        DrawableCompat.setTint(pinterest_d4_appCompatDrawable, Color.BLACK)
        iv_pinterest.setImageDrawable(pinterest_d4_appCompatDrawable)

        var utube_d5_appCompatDrawable = AppCompatResources.getDrawable(this, R.drawable.utube)!!
        utube_d5_appCompatDrawable = DrawableCompat.wrap(utube_d5_appCompatDrawable)
        DrawableCompat.setTint(utube_d5_appCompatDrawable, Color.BLACK)
        iv_youtube_cover.setImageDrawable(utube_d5_appCompatDrawable)

        // Labels take their color from the colorBlack resource, while the icons above use the
        // Color.BLACK constant.
        tv_no_crop.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_square.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_9_16.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_16_9.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_3_4.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_4_3.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_insta.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_insta_story.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_fb.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_fb_cover_photo.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_fb_event_cover_photo.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_fb_group_cover_photo.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_twitter_header.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_twitter_post.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_pinterest.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
        tv_youtube_cover.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))


        // A preset added to init() also needs its icon, label and layout reset in the three groups
        // of this method, or it stays highlighted after another preset is chosen.
        ll_no_crop.setBackgroundResource(R.drawable.bg_white)
        ll_square.setBackgroundResource(R.drawable.bg_white)
        ll_9_16.setBackgroundResource(R.drawable.bg_white)
        ll_16_9.setBackgroundResource(R.drawable.bg_white)
        ll_3_4.setBackgroundResource(R.drawable.bg_white)
        ll_4_3.setBackgroundResource(R.drawable.bg_white)
        ll_insta_story.setBackgroundResource(R.drawable.bg_white)
        ll_insta.setBackgroundResource(R.drawable.bg_white)
        ll_fb.setBackgroundResource(R.drawable.bg_white)
        ll_fb_cover_photo.setBackgroundResource(R.drawable.bg_white)
        ll_fb_event_photo.setBackgroundResource(R.drawable.bg_white)
        ll_fb_group_photo.setBackgroundResource(R.drawable.bg_white)
        ll_twitter_post.setBackgroundResource(R.drawable.bg_white)
        ll_twitter_header.setBackgroundResource(R.drawable.bg_white)
        ll_pinterest.setBackgroundResource(R.drawable.bg_white)
        ll_youtube_cover.setBackgroundResource(R.drawable.bg_white)
    }
}

// The crop view's library, written in Kotlin, offers this setter as the property isShowCropOverlay.
private fun com.canhub.cropper.CropImageView.setShowCropOverlay(show: Boolean) { isShowCropOverlay = show }
