package com.garlenex.fourSecure.mainfragment

import com.garlenex.fourSecure.R

/**
 * Main screen for video door phone panels (SXML version 6), shaped like FourDoorSecomMainFragment:
 * the same drawer, polling and back/logout handling as MainFragment, with the door phone's tabs.
 * Hooks, in order, for its tabs (none of their fragments is in the build yet): home =
 * IPCamDeviceFragment (icons tab_cam / tab_cam_on, title v2_de_type_video_door_phone), events =
 * EventsFragment (assign to mTabEvent; custom view tab_item_events for the unread badge),
 * announcements = AnnouncementFragment when the flavor's isShowAnnouncement_Secom is set.
 */
class FourDoorClimaxMainFragment : MainFragment() {

    override fun initTabList() {
        mTabList.clear()
    }

    override fun mainTitleResId(): Int = R.string.v2_de_type_video_door_phone

    companion object {
        fun newInstance(): MainFragment {
            return FourDoorClimaxMainFragment()
        }
    }
}
