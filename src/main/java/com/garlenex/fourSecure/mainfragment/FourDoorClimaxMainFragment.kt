package com.garlenex.fourSecure.mainfragment

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.announcementTab.AnnouncementFragment
import com.garlenex.fourSecure.camTab.vdpList.IPCamDeviceFragment
import com.garlenex.fourSecure.eventTab.EventsFragment
import com.garlenex.fourSecure.flavor.FlavorFactory

/**
 * Main screen for video door phone panels (SXML version 6), shaped like FourDoorSecomMainFragment:
 * the same drawer, polling and back/logout handling as MainFragment, with the door phone's tabs,
 * in order: home = IPCamDeviceFragment (icons tab_cam / tab_cam_on, title
 * v2_de_type_video_door_phone), events = EventsFragment (mTabEvent, so its tab gets the unread
 * badge of tab_item_events), announcements = AnnouncementFragment when the flavor's
 * isShowAnnouncement_Secom is set.
 */
class FourDoorClimaxMainFragment : MainFragment() {

    override fun initTabList() {
        mTabList.clear()
        mTabList.add(TabIndex(R.string.v2_de_type_video_door_phone, TAB_CAM, R.drawable.tab_cam, R.drawable.tab_cam_on, IPCamDeviceFragment.newInstance()))
        mTabEvent = TabIndex(R.string.v2_hd_event, TAB_EVENT, R.drawable.tab_event, R.drawable.tab_event_on, EventsFragment.newInstance())
        mTabList.add(mTabEvent!!)
        if (FlavorFactory.getFlavorInstance().isShowAnnouncement_Secom) {
            mTabList.add(TabIndex(R.string.v2_hd_accouncement, TAB_ANNOUNCEMENT, R.drawable.tab_announce, R.drawable.tab_announce_on, AnnouncementFragment.newInstance()))
        }
    }

    override fun mainTitleResId(): Int = R.string.v2_de_type_video_door_phone

    companion object {
        fun newInstance(): MainFragment {
            return FourDoorClimaxMainFragment()
        }
    }
}
