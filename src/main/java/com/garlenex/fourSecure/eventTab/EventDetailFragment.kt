/*
 * Shows one event's details: its time, name and area text, plus either a zoomable video played by
 * a MediaPlayer on a SurfaceView, a pager of still images loaded with Picasso, or a fault message.
 * onCreateView reads the event from the arguments, wires the views, and picks the mode by checking
 * hasVideo, then hasImage, then mErrorTrans. It then sends an EVENT_READ command whose listeners
 * only log. For video, the surface callbacks own the player's lifetime: surfaceCreated builds and
 * prepares it, onPrepared starts it and attaches a VideoControllerView, and surfaceDestroyed,
 * onError or onDestroy release it and null the field. A download button passes the current media
 * URL to the system DownloadManager once storage permissions are held.
 */
package com.garlenex.fourSecure.eventTab

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.DialogUtils
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Event
import com.otaliastudios.zoom.ZoomLayout
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as its own player listener and as the controller's MediaPlayerControl, so player
 * callbacks and controller calls share the fields below. sendRESTCommand, used by doEventRead, is
 * inherited from its base classes.
 */
class EventDetailFragment : PollingCommandFragment(), MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, VideoControllerView.MediaPlayerControl {

    /**
     * Null until a surface exists and again after any release path. Each release path sets it back
     * to null, so initMediaPlayerFromNull builds a fresh player next time.
     */
    private var mMediaPlayer: MediaPlayer? = null

    // UI references.
    private lateinit var mImageView: ImageView
    private lateinit var mZoomLayout: ZoomLayout
    private lateinit var mSurfaceView: SurfaceView
    private lateinit var mSurfaceHolder: SurfaceHolder
    private lateinit var mFaultTextView: TextView
    private lateinit var mDateTextView: TextView
    private lateinit var mNameTextView: TextView
    private lateinit var mAreaTextView: TextView
    private lateinit var mLoadingView: ImageView
    private lateinit var mButtonNext: ImageView
    private lateinit var mButtonPrev: ImageView
    private lateinit var mDownloadButton: ImageButton
    /**
     * Last percentage reported by onBufferingUpdate. It is reset to 0 for each new player and read
     * by the controller through getBufferPercentage.
     */
    private var mBufferPercentage = 0
    /**
     * Set only in onPrepared and cleared when a new player is built. start() and onPause act only
     * once it is set, so nothing starts playback before preparation finishes.
     */
    private var mPrepared = false
    /**
     * Index into mEvent.mJpg_list of the image on screen; the download button saves the image at
     * this index.
     */
    private var mCurrentBitmapIndex = 0
    /**
     * True while the normal layout is shown. setFullScreen enters full screen when it is true and
     * flips it, and isFullScreen returns its inverse.
     */
    private var mFullScreen: Boolean = true
    /**
     * Media block height saved on entering full screen and restored on leaving it.
     */
    private var mMediaBlockHeight = 0

    private lateinit var mCallButton: ImageView
    private lateinit var mEmailButton: ImageView
    private lateinit var mViewGroup: ViewGroup // to contain surface view
    private lateinit var mMediaBlock: View
    private var mInfoPartLayout: RelativeLayout? = null
    private var mCallGroup: RelativeLayout? = null
    private lateinit var mSeparator: View
    /**
     * Created anew in each onPrepared and null before that, so surface taps do nothing until a
     * player is prepared.
     */
    private var mVideoControllerView: VideoControllerView? = null

    private lateinit var mEvent: Event

    /**
     * Must be called before the fragment is added: the event is kept in the arguments, where
     * onCreateView reads it, so a fragment the system recreates has it too. newInstance does not
     * set it.
     */
    fun setEvent(event: Event) {
        // The field is set here as well, but onCreateView overwrites it from the arguments, so the
        // bundle is what counts.
        this.mEvent = event
        // Replaces the whole arguments bundle, so any arguments set earlier are lost.
        arguments = Bundle().apply { putSerializable(ARG_EVENT, event) }
    }

    /**
     * Inflates the event detail layout and sets up image or video display
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // requireArguments throws if no arguments were set, so the fragment cannot be shown
        // without setEvent.
        mEvent = requireArguments().getSerializable(ARG_EVENT) as Event
        // Assumes an AppCompatActivity host; setFullScreen further assumes a
        // SingleFragmentActivity.
        val appCompatActivity = activity as AppCompatActivity
        if (appCompatActivity.supportActionBar != null) {
            appCompatActivity.supportActionBar?.setTitle(R.string.v2_hd_event)
        }
        // The layout comes from the flavor. mInfoPartLayout and mCallGroup are nullable and later
        // used with ?., so a flavor layout may omit those two.
        val view = inflater.inflate(FlavorFactory.getFlavorInstance()
                .eventDetailFragmentLayoutResourceID(), container, false)

        mImageView = view.findViewById(R.id.image_view)
        mCallButton = view.findViewById(R.id.call_image_view)
        mEmailButton = view.findViewById(R.id.email_image_view)
        mMediaBlock = view.findViewById(R.id.media_block)
        mZoomLayout = view.findViewById(R.id.zoom_layout)
        mSurfaceView = view.findViewById(R.id.surface_view)
        mSurfaceHolder = mSurfaceView.holder
        mFaultTextView = view.findViewById(R.id.fault_text_view)
        mDateTextView = view.findViewById(R.id.date_text_view)
        mNameTextView = view.findViewById(R.id.name_text_view)
        mAreaTextView = view.findViewById(R.id.area_zone_text_view)
        mLoadingView = view.findViewById(R.id.loadingAnimation)
        mButtonNext = view.findViewById(R.id.next_image)
        mButtonPrev = view.findViewById(R.id.prev_image)
        mViewGroup = view.findViewById(R.id.videoSurfaceContainer)
        val vto = mViewGroup.getViewTreeObserver()
        // Never removed, so the surface follows the container's size after every layout pass,
        // including the one after a full-screen change. Only a new size is set: setting the
        // params asks for another layout pass, which would otherwise never end.
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val lp = mSurfaceView.layoutParams
                if (lp.width != mViewGroup.width || lp.height != mViewGroup.height) {
                    mSurfaceView.setLayoutParams(FrameLayout.LayoutParams(mViewGroup.getWidth(), mViewGroup.getHeight()))
                }
            }
        })
        mInfoPartLayout = view.findViewById(R.id.info_part)
        mCallGroup = view.findViewById(R.id.callgroup)
        mSeparator = view.findViewById(R.id.separator)
        mDownloadButton = view.findViewById(R.id.downloadButton)

        initEventDetails()
        initButtons()

        // Video takes priority: an event with both video and images only gets the video path.
        if (mEvent.hasVideo()) {
            // The player is built only once the surface exists, because setSurface needs it. If
            // the surface is destroyed and recreated, a new player is prepared and the video plays
            // again from the start.
            mSurfaceHolder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(surfaceholder: SurfaceHolder) {
                    LogUtils.d("climax.4secure", "surfaceCreated")
                    initMediaPlayerFromNull()
                }

                override fun surfaceDestroyed(surfaceholder: SurfaceHolder) {
                    // Reset, release and null the field, so the next surfaceCreated builds a new
                    // player. Controller calls made meanwhile hit the null checks and return
                    // defaults.
                    mMediaPlayer?.apply {
                        LogUtils.d("climax.4secure", "surfaceDestroyed; ")
                        reset()
                        release()
                        mMediaPlayer = null
                    }
                }

                override fun surfaceChanged(surfaceholder: SurfaceHolder, i: Int, j: Int, k: Int) {

                }
            })

            // Zoom limits from the flavor are applied only in video mode.
            val camStreamViewMinZoomScale = FlavorFactory.getFlavorInstance().camStreamViewMinZoomScale
            val camStreamViewMaxZoomScale = FlavorFactory.getFlavorInstance().camStreamViewMaxZoomScale
            mZoomLayout.setMinZoom(camStreamViewMinZoomScale)
            mZoomLayout.setMaxZoom(camStreamViewMaxZoomScale)

            mSurfaceView.setOnClickListener(View.OnClickListener {
                // Before the first onPrepared the controller is null, so a tap is ignored.
                if (mPrepared && mVideoControllerView != null) {
                    mVideoControllerView?.apply {
                        if (isShowing()) {
                            hide()
                        } else {
                            show()
                        }
                    }
                }
            })

            mDownloadButton.visibility = View.VISIBLE
            mDownloadButton.setOnClickListener {
                // If a permission is missing, storagePermitted requests it and returns false. The
                // first tap then only raises the prompt, and the user must tap again after
                // granting.
                if (storagePermitted(appCompatActivity) && isExternalStorageWritable()) {
                    // Only the first video URL is saved. The URL also serves as the file name,
                    // from which downloadToSDCard keeps the text after the last '?'.
                    this.downloadToSDCard(mEvent.mVideo_list!![0], mEvent.mVideo_list!![0])
                }
            }

        } else {
            if (mEvent.hasImage()) {
                mImageView.visibility = View.VISIBLE

                // INVISIBLE rather than GONE, so the hidden video views keep their space in the
                // layout.
                mZoomLayout.visibility = View.INVISIBLE
                mSurfaceView.visibility = View.INVISIBLE

                mCurrentBitmapIndex = 0
                fetchImage(mCurrentBitmapIndex)

                // The next button appears only with two or more images; the prev button becomes
                // visible only after next is tapped.
                if (mEvent.mJpg_list!!.size > 1) {
                    mButtonNext.visibility = View.VISIBLE
                    mButtonPrev.setOnClickListener(View.OnClickListener {
                        // Example: with 3 images at index 1, tapping prev loads index 0 and hides
                        // prev, so the index can never go below 0.
                        mCurrentBitmapIndex--
                        fetchImage(mCurrentBitmapIndex)
                        if (mCurrentBitmapIndex == 0) {
                            mButtonPrev.visibility = View.INVISIBLE
                        }
                        // button is clickable
                        mButtonNext.visibility = View.VISIBLE
                    })

                    mButtonNext.setOnClickListener {
                        // Example: with 3 images at index 1, tapping next loads index 2, which
                        // equals size − 1, so next hides itself.
                        mCurrentBitmapIndex++
                        fetchImage(mCurrentBitmapIndex)
                        if (mCurrentBitmapIndex == mEvent.mJpg_list!!.size - 1) {
                            mButtonNext.visibility = View.INVISIBLE
                        }
                        // button is clickable
                        mButtonPrev.visibility = View.VISIBLE
                    }
                }
                mDownloadButton.visibility = View.VISIBLE
                mDownloadButton.setOnClickListener {
                    if (storagePermitted(appCompatActivity) && isExternalStorageWritable()) {
                        // The index is read at tap time, so the image currently on screen is the
                        // one saved.
                        this.downloadToSDCard(mEvent.mJpg_list!![mCurrentBitmapIndex], mEvent.mJpg_list!![mCurrentBitmapIndex])
                    }
                }
            } else {
                // With neither video nor images, the media block shows the fault text if there is
                // any; otherwise the whole block is removed.
                if (mEvent.mErrorTrans.isNotEmpty()) {
                    mFaultTextView.text = mEvent.mErrorTrans
                    mFaultTextView.visibility = View.VISIBLE
                    mImageView.visibility = View.INVISIBLE
                    mViewGroup.visibility = View.INVISIBLE
                    mMediaBlock.visibility = View.VISIBLE
                    mDownloadButton.visibility = View.GONE
                } else {
                    mMediaBlock.visibility = View.GONE
                    mDownloadButton.visibility = View.GONE
                }
            }
        }
        // Sent every time the view is created, in every mode, so a recreated view sends it again.
        doEventRead()
        return view
    }

    /**
     * Returns true only if both read and write storage permissions are already granted. Otherwise
     * it requests both with request code 0 and returns false at once, without waiting for the
     * user's answer.
     */
    private fun storagePermitted(Activity: Activity): Boolean {
        val context: Context = Activity
        var granted = true
        val READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE"
        val WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE"
        if (ActivityCompat.checkSelfPermission(context, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            granted = false
            ActivityCompat.requestPermissions(Activity, arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE), 0)
        }
        return granted
    }

    /* Checks if external storage is available for read and write */
    private fun isExternalStorageWritable(): Boolean {
        // Only MEDIA_MOUNTED counts; a read-only mount gives false.
        val state = Environment.getExternalStorageState()
        return if (Environment.MEDIA_MOUNTED == state) {
            true
        } else false
    }

    /**
     * Only queues a request with the system DownloadManager, which downloads in the background and
     * posts a notification when done. Errors thrown while building or queuing the request are
     * caught and shown in a dialog; later download failures are not reported here.
     */
    private fun downloadToSDCard(url: String, fileName: String) {
        try {
            val downloadManager = requireActivity().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val uri = Uri.parse(url)
            val request = DownloadManager.Request(uri)
            // Example: "…/clip.mp4?ABC" gives "ABC". With no '?', lastIndexOf returns −1, the
            // start becomes 0, and the whole string is kept.
            val serialNumber = fileName.substring(fileName.lastIndexOf('?') + 1)
            request.setTitle(serialNumber)
            // Date and name are joined with no separator.
            request.setDescription(mDateTextView.text.toString() + mNameTextView.text.toString())
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, serialNumber)
            val file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            // The result of mkdir is ignored; the call does nothing if the folder already exists.
            file.mkdir()
            // Wi-Fi or mobile data are allowed, but not roaming.
            request.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            request.setAllowedOverRoaming(false)
            request.allowScanningByMediaScanner()
            request.setVisibleInDownloadsUi(true)
            downloadManager.enqueue(request)
        } catch (e: Exception) {
            DialogUtils.showCommonDialog(context, getString(R.string.v2_mg_download_failed))
            e.printStackTrace()
        }
    }

    /**
     * Fills the three text lines from the event.
     */
    private fun initEventDetails() {
        mDateTextView.text = mEvent.mTime
        mNameTextView.text = mEvent.mCidTrans

        var areaInfo = ""
        // The area line is the user text alone, or "user (area)" when the area is non-empty and
        // the flavor's isShowAreaType is set. Example: "Door" and "Area 1" give "Door (Area 1)".
        if (mEvent.mAreaTrans != "") {
            areaInfo = if (FlavorFactory.getFlavorInstance().isShowAreaType) {
                String.format("%s (%s)", mEvent.mUserTrans, mEvent.mAreaTrans)
            } else {
                mEvent.mUserTrans
            }
        } else {
            areaInfo = mEvent.mUserTrans
        }
        mAreaTextView.text = areaInfo
    }

    /**
     * Creates the MediaPlayer if it is null, then prepares the event video
     */
    private fun initMediaPlayerFromNull() {

        LogUtils.d("climax.4secure", "initMediaPlayerFromNull(); ")
        mImageView.visibility = View.INVISIBLE
        // Listeners, buffer state, the prepared flag and the spinner are set up only when a new
        // player is built.
        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer()
            mMediaPlayer!!.setOnErrorListener(this)
            mMediaPlayer!!.setOnPreparedListener(this)
            mMediaPlayer!!.setOnBufferingUpdateListener(this)
            mMediaPlayer!!.setOnCompletionListener(this)
            mMediaPlayer!!.setScreenOnWhilePlaying(true)

            mBufferPercentage = 0
            mPrepared = false

            mLoadingView.visibility = View.VISIBLE
            mLoadingView.startAnimation(UIHelper.getRotateAnimation())
        }

        // The surface is attached on every call, because the holder may hold a new surface after
        // recreation.
        mMediaPlayer!!.setSurface(mSurfaceHolder.surface)

        try {
            // Only the first video URL is played. On failure the method returns without preparing,
            // so onPrepared never runs and no controller is created.
            mMediaPlayer!!.setDataSource(mEvent.mVideo_list!![0])
        } catch (e: Exception) {
            Helper.logExecptionStackTrace(e)
            return
        }
        mMediaPlayer!!.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
        // Preparation runs asynchronously; onPrepared or onError follows as a callback.
        mMediaPlayer!!.prepareAsync()
    }

    override fun onPrepared(mediaPlayer: MediaPlayer) {

        LogUtils.d("climax.4secure", "onPrepared mMediaPlayer.start(); ")
        try {
            // The flag is set before start, so controller calls that arrive afterwards are
            // accepted.
            mPrepared = true
            mMediaPlayer!!.start()
            mLoadingView.visibility = View.INVISIBLE
            UIHelper.stopAnimation(mLoadingView)
            // Each prepared player gets a new controller, anchored to the video container and
            // shown at once.
            mVideoControllerView = VideoControllerView(context)
            mVideoControllerView!!.setMediaPlayer(this)
            mVideoControllerView!!.setAnchorView(mViewGroup)
            mVideoControllerView!!.show()
            mVideoControllerView!!.isEnabled = true
        } catch (e: Exception) {
            Helper.logExecptionStackTrace(e)
        }
    }

    /**
     * Logs what and extra by constant name, releases the player and returns true. Returning true
     * marks the error as handled, so MediaPlayer does not go on to call onCompletion. A new player
     * is only built on the next surfaceCreated.
     */
    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        val TAG = "Streaming Media"
        when (what) {
            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> LogUtils.e(TAG, "MEDIA_ERROR_UNSUPPORTED")
            MediaPlayer.MEDIA_ERROR_SERVER_DIED -> LogUtils.e(TAG, "MEDIA_ERROR_SERVER_DIED")
            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> LogUtils.e(TAG, "MEDIA_ERROR_TIMED_OUT")
            MediaPlayer.MEDIA_ERROR_UNKNOWN -> LogUtils.e(TAG, "MEDIA_ERROR_UNKNOWN")
            MediaPlayer.MEDIA_ERROR_MALFORMED -> LogUtils.e(TAG, "MEDIA_ERROR_MALFORMED")
            MediaPlayer.MEDIA_ERROR_IO -> LogUtils.e(TAG, "MEDIA_ERROR_IO")
            MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK -> LogUtils.e(TAG, "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK")
        }

        when (extra) {
            MediaPlayer.MEDIA_ERROR_IO -> LogUtils.e(TAG, "MEDIA_ERROR_IO")
            MediaPlayer.MEDIA_ERROR_MALFORMED -> LogUtils.e(TAG, "MEDIA_ERROR_MALFORMED")
            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> LogUtils.e(TAG, "MEDIA_ERROR_UNSUPPORTED")
            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> LogUtils.e(TAG, "MEDIA_ERROR_TIMED_OUT")
        }
        LogUtils.e("climax.4secure", "Media Player onError, what = $what, extra = $extra")
        // Releases the field's player, not the mediaPlayer argument.
        mMediaPlayer!!.release()
        mMediaPlayer = null
        return true
    }


    override fun onPause() {
        super.onPause()

        // Pauses only a player that is prepared and playing. The player stays alive, so a later
        // surfaceDestroyed or onDestroy still releases it.
        mMediaPlayer?.takeIf { mPrepared }?.takeIf { it.isPlaying }?.apply {
            LogUtils.d("climax.4secure", "onPause mMediaPlayer.pause(); ")
            pause()
        }
    }


    override fun onDestroy() {
        super.onDestroy()

        // Stops and releases the player, then also stops the spinner in case preparation was still
        // running.
        mMediaPlayer?.apply {
            LogUtils.d("climax.4secure", "onStop mMediaPlayer.stop() & release(); ")
            stop()
            release()
            mMediaPlayer = null
            mLoadingView.visibility = View.INVISIBLE
            UIHelper.stopAnimation(mLoadingView)
        }
    }

    /**
     * Loads the image at the given index into the image view
     */
    private fun fetchImage(currentIndex: Int) {
        // Guards only the upper bound. The prev button hides itself at index 0, so callers never
        // pass a negative index.
        if (currentIndex >= mEvent.mJpg_list!!.size) {
            return
        }

        Picasso.with(context).load(mEvent.mJpg_list!![currentIndex])
                .into(mImageView)
    }

    /**
     * Map event description according to eventInfo
     */
    private fun mapCIDCodeToEventDescription(event: Event): String {

        var description = ""
        // For "media" events, image is checked before video. Any other type looks up the string
        // resource named "v2_cid_" plus the type, for example type X gives v2_cid_X, and uses ""
        // when that lookup returns null.
        if (event.mEventType == "media") {
            description = if (event.hasImage()) {
                UIHelper.getResString(R.string.v2_et_request_image)
            } else if (event.hasVideo()) {
                UIHelper.getResString(R.string.v2_et_request_video)
            } else {
                UIHelper.getResString(R.string.v2_unknown)
            }
        } else {
            val id = "v2_cid_" + event.mEventType
            description = UIHelper.getStringResourceByName(id) ?: ""
        }
        return description
    }

    private fun initButtons() {

        // ACTION_DIAL opens the dialer with the service number filled in but does not place the
        // call.
        mCallButton.setOnClickListener {
            // start a call
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${getString(R.string.service_number)}"))
            startActivity(intent)
        }

        mEmailButton.setOnClickListener {
            // start a new email
            val emailType = mapCIDCodeToEventDescription(mEvent)
            val emailContent = mEvent.mTime

            val emailIntent = Intent(Intent.ACTION_SEND)
            // The message/rfc822 type makes the chooser offer mail apps.
            emailIntent.type = "message/rfc822"
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailType)
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailContent)
            startActivity(Intent.createChooser(emailIntent, "Email:"))
        }

    }


    // start for media player control
    override fun onCompletion(mp: MediaPlayer) {
        // Only logs; the player stays prepared, so the controller can seek or start it again.
        LogUtils.d("climax.4secure", "onCompletion " + mp)
    }

    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        LogUtils.d("climax.4secure", "onBufferingUpdate $percent")
        mBufferPercentage = percent
    }

    override fun start() {
        // Ignored until onPrepared has run.
        mMediaPlayer?.takeIf { mPrepared }?.apply {
            LogUtils.d("climax.4secure", "start")
            start()
        }
    }

    override fun pause() {
        mMediaPlayer?.takeIf { it.isPlaying }?.apply {
            LogUtils.d("climax.4secure", "pause")
            pause()
        }
    }

    /**
     * Returns 0 when there is no player; getCurrentPosition does the same.
     */
    override fun getDuration(): Int {
        mMediaPlayer?.apply {
            LogUtils.d("climax.4secure", "getDuration = $duration")
            return duration
        }
        return 0
    }

    override fun getCurrentPosition(): Int {
        mMediaPlayer?.apply {
            LogUtils.d("climax.4secure", "getCurrentPosition = $currentPosition")
            return currentPosition
        }
        return 0
    }

    override fun seekTo(pos: Int) {
        mMediaPlayer?.apply {
            LogUtils.d("climax.4secure", "seekTo $pos")
            seekTo(pos)
        }
    }

    override fun isPlaying(): Boolean {
        mMediaPlayer?.apply {
            LogUtils.d("climax.4secure", "isPlaying = $isPlaying")
            return isPlaying
        }
        return false
    }

    override fun getBufferPercentage(): Int {
        LogUtils.d("climax.4secure", "getBufferPercentage = $mBufferPercentage")
        return mBufferPercentage
    }

    /**
     * These three always return true, so the controller offers pause and seeking in both
     * directions.
     */
    override fun canPause(): Boolean {
        return true
    }

    override fun canSeekBackward(): Boolean {
        return true
    }

    override fun canSeekForward(): Boolean {
        return true
    }

    /**
     * Returns the inverse of mFullScreen: false in the normal layout and true in full screen.
     */
    override fun isFullScreen(): Boolean {
        if (mFullScreen) {
            Log.w("FullScreen", "--set icon full screen--")
            return false
        }
        Log.w("FullScreen", "--set icon small full screen--")
        return true
    }

    override fun toggleFullScreen() {
        Log.w("FullScreen", "-----------------click toggleFullScreen-----------")
        // setFullScreen decides from mFullScreen itself.
        setFullScreen(isFullScreen())
    }

    // end for media player control
    private fun setFullScreen(fullScreen: Boolean) {
        // mFullScreen true means the normal layout is showing, so this branch enters full screen.
        if (mFullScreen) {
            Log.w("FullScreen", "-----------Set full screen SCREEN_ORIENTATION_LANDSCAPE------------")
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            val decorView = requireActivity().window.decorView
            val uiOption = View.SYSTEM_UI_FLAG_FULLSCREEN
            decorView.systemUiVisibility = uiOption
            (activity as SingleFragmentActivity).hideToolbar(true)

            mInfoPartLayout?.visibility = View.GONE
            mCallGroup?.visibility = View.GONE
            mSeparator.visibility = View.GONE
            mImageView.visibility = View.GONE
            val displayMetrics = this.resources.displayMetrics
            val height = displayMetrics.heightPixels
            // Width is twice the current display width and height is the current display height,
            // read right after the orientation request. Example: 1080 × 2340 gives a 2160 × 2340
            // block.
            val width = displayMetrics.widthPixels * 2
            val params = mMediaBlock.layoutParams as RelativeLayout.LayoutParams
            val params2 = mViewGroup.layoutParams as RelativeLayout.LayoutParams
            // Saved before being overwritten, so the small-screen branch can restore it.
            mMediaBlockHeight = params.height
            params.width = width
            params.height = height
            params.setMargins(0, 0, 0, 0)
            // Only the container's margins change. The global layout listener then sizes the
            // surface to the container.
            params2.setMargins(0, 0, 0, 0)
            this.mFullScreen = false
        } else {
            Log.w("FullScreen", "-----------Set small screen SCREEN_ORIENTATION_PORTRAIT------------")
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            requireActivity().window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            (activity as SingleFragmentActivity).hideToolbar(false)
            mInfoPartLayout?.visibility = View.VISIBLE
            mCallGroup?.visibility = View.VISIBLE
            mSeparator.visibility = View.VISIBLE
            mImageView.visibility = View.VISIBLE
            val params = mMediaBlock.layoutParams as RelativeLayout.LayoutParams
            val params2 = mViewGroup.layoutParams as RelativeLayout.LayoutParams
            // Restores full-width layout, the saved height, and 15/13/15 dp margins converted by
            // dpToPx.
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = mMediaBlockHeight
            params.setMargins(dpToPx(15), dpToPx(13), dpToPx(15), 0)
            this.mFullScreen = true
        }
    }

    private fun doEventRead() {
        // Prepare the parameters for the request

        var jsonObject = JSONObject()
        try {
            var id : String
            // Capture events are sent as type "capture" with mCaptureID; all other events as
            // "report" with mID.
            if ( mEvent.mIsCaptureID) {
                jsonObject.put("type", "capture")
                id = mEvent.mCaptureID
            } else {
                jsonObject.put("type", "report")
                id = mEvent.mID
            }
            jsonObject.put("id", id)

        } catch (jsonException: JSONException) {
            // On a JSON error the request is still sent, carrying whatever fields were already
            // put.
            Helper.logExecptionStackTrace(jsonException)
        }

        // Both listeners are built with showProgressDialog false.
        sendRESTCommand(HomePortalCommands.EVENT_READ,
                GlobalInfo.sToken, jsonObject, EventReadResponseListener(this, false),
                EventReadErrorListener(this, false), false, null)

        return
    }

    /**
     * Logs success only; the response body is not read.
     */
    private class EventReadResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {

        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            LogUtils.d("climax.4secure", "[eventDetailFragment][doEventRead] success: ")
        }

    }

    /**
     * The error hook has an empty body, so this class adds nothing when EVENT_READ fails.
     */
    private class EventReadErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.EVENT_READ) {

        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
        }

    }


    /**
     * Converts using the physical horizontal dpi over DENSITY_DEFAULT (160), rounded. Example:
     * xdpi 320 makes 15 dp into 30 px. context!! throws if the fragment is detached.
     */
    fun dpToPx(dp: Int): Int {
        val displayMetrics = context!!.resources.displayMetrics
        val px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT))
        return px
    }

    companion object {
        private const val ARG_EVENT = "event"

        /**
         * The returned fragment has no arguments until setEvent is called.
         */
        fun newInstance(): EventDetailFragment {
            return EventDetailFragment()
        }
    }

}
