package com.garlenex.fourSecure.models

import java.io.Serializable

/**
 * One entry of the event list (EVENT). time is the server's "time" text, date and time of day
 * separated by a space or a "T" (for example "2024-01-05 10:23:11"); date() gives the day part
 * used for the list sections and time() the time of day shown in a row.
 * isUnread carries the server's "read" field: "true" means the event has been read.
 */
class Event(
    var mEventType: String,
    var mTime: String,
    var mEventTime: String,
    var mMediaType: String,
    var mDeviceType: String,
    var mJpg_list: Array<String>?,
    var mVideo_list: Array<String>?,
    var mArea: String,
    var mZone: String,
    var mName: String,
    var mCidSource: String,
    var mMediaRequestType: String,
    isUnread: String,
    var mID: String,
    var mCaptureID: String,
    var mIsCaptureID: Boolean,
    var mBaseID: String,
    var mCidCode: String,
    var mUserCode: String,
    var mUserTrans: String,
    var mCidTrans: String,
    var mAreaTrans: String,
    var mErrorTrans: String,
    var mLatitude: String,
    var mLongitude: String,
    var mIsAlarm: Boolean
) : Serializable {
    var isRead: Boolean = isUnread == "true"

    fun hasImage(): Boolean = getImageCount() > 0

    fun hasVideo(): Boolean = (mVideo_list?.size ?: 0) > 0

    fun getImageCount(): Int = mJpg_list?.size ?: 0

    fun date(): String {
        val parts = splitTime()
        return parts[0]
    }

    fun time(): String {
        val parts = splitTime()
        return if (parts.size > 1) parts[1] else mTime
    }

    /**
     * A row has nothing to open when it carries no image, no video and no error text.
     */
    fun isHideDetail(): Boolean = !hasImage() && !hasVideo() && mErrorTrans.isEmpty()

    private fun splitTime(): List<String> = mTime.trim().split(' ', 'T', limit = 2)

    companion object {
        const val MEDIA_REQUEST_TYPE_ALARM_VIDEO = 1
        const val MEDIA_REQUEST_TYPE_REQ_VIDEO = 2
    }
}
