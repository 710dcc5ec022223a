/*
 * Builds a bottom control bar in code and adds it over an anchor ViewGroup the first time show()
 * is called. show() starts two main-thread runnables: one that refreshes the seek bar and time
 * labels every second, and one that hides the bar after three seconds. hide() and
 * onDetachedFromWindow cancel both runnables. Nothing appears until setAnchorView is called, and
 * player actions do nothing until setMediaPlayer is called. Seek bar positions run from 0 to 1000
 * and are scaled to the player's duration in milliseconds.
 */
package com.garlenex.fourSecure.eventTab

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale

/**
 * Playback controls laid over a video (anchor view): play/pause, elapsed time, a seek bar with the
 * buffered part, the duration and a full-screen toggle. It drives a MediaPlayerControl, shows for
 * a few seconds on show() and refreshes the time and seek bar once a second while shown.
 */
class VideoControllerView(context: Context?) : FrameLayout(context!!) {

    /** What the controller drives (EventDetailFragment implements it over its MediaPlayer). */
    interface MediaPlayerControl {
        fun start()
        fun pause()
        fun getDuration(): Int
        fun getCurrentPosition(): Int
        fun seekTo(pos: Int)
        fun isPlaying(): Boolean
        fun getBufferPercentage(): Int
        fun canPause(): Boolean
        fun canSeekBackward(): Boolean
        fun canSeekForward(): Boolean
        fun isFullScreen(): Boolean
        fun toggleFullScreen()
    }

    /**
     * Null until setMediaPlayer; each method that touches the player returns early while it is
     * null.
     */
    private var mPlayer: MediaPlayerControl? = null
    /**
     * Until this is set, show() does nothing.
     */
    private var mAnchor: ViewGroup? = null
    private var mShowing = false
    /**
     * While the user drags the thumb, the refresh stops so that it does not pull the thumb back to
     * the playing position.
     */
    private var mDragging = false
    /**
     * Posted runnables run on the main thread, where the views may be touched.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    private val mPauseButton = ImageButton(context)
    private val mFullscreenButton = ImageButton(context)
    private val mCurrentTime = TextView(context)
    private val mEndTime = TextView(context)
    private val mProgress = SeekBar(context)

    private val mHideRunnable = Runnable { hide() }
    private val mProgressRunnable = object : Runnable {
        override fun run() {
            // The runnable reposts itself every second only while the bar is shown and not being
            // dragged; once either condition fails the chain ends, and show() starts it again.
            if (!mDragging && mShowing) {
                setProgress()
                mHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
            }
        }
    }

    init {
        val bar = LinearLayout(context)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER_VERTICAL
        // Alpha 0x99 over black gives a partly see-through bar.
        bar.setBackgroundColor(Color.argb(0x99, 0, 0, 0))
        mCurrentTime.setTextColor(Color.WHITE)
        mEndTime.setTextColor(Color.WHITE)
        mPauseButton.setBackgroundColor(Color.TRANSPARENT)
        mFullscreenButton.setBackgroundColor(Color.TRANSPARENT)
        mFullscreenButton.setImageResource(android.R.drawable.ic_menu_crop)
        // The seek bar works in thousandths of the duration.
        mProgress.max = PROGRESS_MAX

        bar.addView(mPauseButton)
        bar.addView(mCurrentTime)
        // Zero width with weight 1 lets the seek bar take all the space left by the buttons and
        // time labels.
        bar.addView(mProgress, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(mEndTime)
        bar.addView(mFullscreenButton)
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        // Each click calls show() to restart the hide timer.
        mPauseButton.setOnClickListener {
            doPauseResume()
            show()
        }
        mFullscreenButton.setOnClickListener {
            mPlayer?.toggleFullScreen()
            show()
        }
        mProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val player = mPlayer ?: return
                // Changes made by setProgress are ignored; otherwise every refresh would seek the
                // player.
                if (!fromUser) {
                    return
                }
                // Example: a duration of 120000 ms and progress 250 give 120000 * 250 / 1000 =
                // 30000 ms. Multiplying as Long keeps the product from overflowing Int for
                // durations above about 2147483 ms.
                val position = player.getDuration().toLong() * progress / PROGRESS_MAX
                val forward = position >= player.getCurrentPosition()
                // When the player refuses that direction, no seek is made and the time label is
                // left alone; the thumb stays where it was dropped until the next refresh.
                if ((forward && player.canSeekForward()) || (!forward && player.canSeekBackward())) {
                    player.seekTo(position.toInt())
                    mCurrentTime.text = stringForTime(position.toInt())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mDragging = true
                // The hide timer is cancelled so the controls stay up while dragging.
                mHandler.removeCallbacks(mHideRunnable)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                mDragging = false
                // show() restarts both the hide timer and the refresh chain that the drag stopped.
                show()
            }
        })
    }

    fun setMediaPlayer(player: MediaPlayerControl) {
        mPlayer = player
        updateButtons()
    }

    /** The view the controls are laid over; they take its full width, at its bottom. */
    fun setAnchorView(view: ViewGroup) {
        mAnchor = view
    }

    fun isShowing(): Boolean = mShowing

    /** Shows the controls (laid over the anchor) and hides them again after a few seconds. */
    fun show() {
        val anchor = mAnchor ?: return
        if (!mShowing) {
            // The view is added to the anchor only once; hide() only makes it GONE, so later calls
            // just make it visible again.
            if (parent == null) {
                anchor.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            visibility = VISIBLE
            mShowing = true
        }
        setProgress()
        updateButtons()
        // Removing before posting keeps a single refresh chain even when show() is called
        // repeatedly.
        mHandler.removeCallbacks(mProgressRunnable)
        mHandler.post(mProgressRunnable)
        mHandler.removeCallbacks(mHideRunnable)
        // Each call gives a fresh SHOW_TIMEOUT_MS before the bar hides.
        mHandler.postDelayed(mHideRunnable, SHOW_TIMEOUT_MS)
    }

    fun hide() {
        mHandler.removeCallbacks(mHideRunnable)
        mHandler.removeCallbacks(mProgressRunnable)
        visibility = GONE
        mShowing = false
    }

    override fun setEnabled(enabled: Boolean) {
        mPauseButton.isEnabled = enabled
        mFullscreenButton.isEnabled = enabled
        // The seek bar stays disabled when no player is set or the player can seek in neither
        // direction.
        mProgress.isEnabled = enabled && (mPlayer?.canSeekForward() == true || mPlayer?.canSeekBackward() == true)
        super.setEnabled(enabled)
    }

    override fun onDetachedFromWindow() {
        // Pending callbacks are dropped so that hide() and setProgress() do not run after the view
        // leaves the window.
        mHandler.removeCallbacks(mHideRunnable)
        mHandler.removeCallbacks(mProgressRunnable)
        super.onDetachedFromWindow()
    }

    private fun doPauseResume() {
        val player = mPlayer ?: return
        if (player.isPlaying()) {
            // A player that is playing but cannot pause is left running.
            if (player.canPause()) {
                player.pause()
            }
        } else {
            player.start()
        }
        updateButtons()
    }

    private fun updateButtons() {
        val player = mPlayer ?: return
        mPauseButton.setImageResource(
            if (player.isPlaying()) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        // The button is disabled only while playing without pause support; stopped playback can
        // always be started.
        mPauseButton.isEnabled = player.canPause() || !player.isPlaying()
    }

    private fun setProgress() {
        val player = mPlayer ?: return
        val position = player.getCurrentPosition()
        val duration = player.getDuration()
        // A duration of 0 skips the division; for example, position 30000 of 120000 ms gives
        // progress 250.
        if (duration > 0) {
            mProgress.progress = (PROGRESS_MAX.toLong() * position / duration).toInt()
        }
        // A buffer percentage of 40 gives secondary progress 400 of 1000.
        mProgress.secondaryProgress = player.getBufferPercentage() * PROGRESS_MAX / 100
        mCurrentTime.text = stringForTime(position)
        mEndTime.text = stringForTime(duration)
    }

    companion object {
        private const val PROGRESS_MAX = 1000
        private const val SHOW_TIMEOUT_MS = 3000L
        private const val PROGRESS_INTERVAL_MS = 1000L

        /** 75000 ms gives "01:15"; an hour or more gives "1:02:03". */
        fun stringForTime(timeMs: Int): String {
            val totalSeconds = timeMs / 1000
            val seconds = totalSeconds % 60
            // Minutes wrap at 60 because hours take the rest; hours are not wrapped, so 90000000
            // ms shows as 25:00:00.
            val minutes = (totalSeconds / 60) % 60
            val hours = totalSeconds / 3600
            return if (hours > 0) {
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
            } else {
                String.format(Locale.US, "%02d:%02d", minutes, seconds)
            }
        }
    }
}
