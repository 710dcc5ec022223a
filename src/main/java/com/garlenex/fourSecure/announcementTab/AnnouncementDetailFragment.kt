/*
 * Fills the announcement detail view from the Announcement carried in the hosting activity's
 * intent, where AnnouncementDetailActivity.newIntent writes it. Date-time, title and content go
 * into three text views, and the content view scrolls on its own.
 */
package com.garlenex.fourSecure.announcementTab

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

class AnnouncementDetailFragment : CommandFragment() {

    companion object {
        fun newInstance() = AnnouncementDetailFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val intent = requireActivity().intent
        // Both this !! and the cast below throw if the activity was started without the extra, as
        // there is no fallback announcement.
        val bundle = intent.extras!!
        val announcement : Announcement = bundle.getSerializable(AnnouncementDetailActivity.EXTRA_ANNOUNCEMENT) as Announcement

        val v = inflater.inflate(R.layout.fragment_announcement_detail, container, false)
        val dataTimeTextView = v.findViewById<TextView>(R.id.data_time_text_view)
        val titleTextView = v.findViewById<TextView>(R.id.title_text_view)
        val contentTextView = v.findViewById<TextView>(R.id.content_text_view)
        // ScrollingMovementMethod lets long content scroll inside the TextView instead of being
        // clipped.
        contentTextView.movementMethod = ScrollingMovementMethod()

        dataTimeTextView.text = announcement.dataTime
        titleTextView.text = announcement.title
        StringBuilder(announcement.content).also {
            contentTextView.text = it.toString()
        }

        return v

    }
}
