/*
 * Shows the current user's announcements in a list, starting from the stored copy and replacing it
 * when the server reply differs. onCreateView builds the adapter, shows the command-sent dialog
 * and asks AnnouncementsManager for an update. The update listener swaps in the new list and
 * clears the dialog. Tapping a row flags it read, redraws it and opens the detail screen. When the
 * view is destroyed, every item the adapter holds is flagged read and saved back through the
 * manager.
 */
package com.garlenex.fourSecure.announcementTab

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import java.util.ArrayList

class AnnouncementFragment : CommandFragment() {

    companion object {
        fun newInstance(): AnnouncementFragment {
            return AnnouncementFragment()
        }
    }

    /**
     * Resolved on first use in onCreateView, when the fragment is attached, so requireContext
     * succeeds there.
     */
    private val mAnnouncementsManager : AnnouncementsManager by lazy { AnnouncementsManager.instance(requireContext()) }
    private lateinit var mAdapter: AnnouncementsAdapter
    private var mRecyclerView: RecyclerView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_announcements, container, false)
        mRecyclerView = v.findViewById<RecyclerView>(R.id.announcement_list).apply {
            // Building the adapter reads the stored list, so saved rows appear before any network
            // reply arrives.
            mAdapter = AnnouncementsAdapter()
            adapter = mAdapter
            layoutManager = LinearLayoutManager(context)
        }
        showCommandSentDialog()
        // The listener runs from the request's response callback; with shouldUpdate false the
        // stored list stays on screen.
        mAnnouncementsManager.requestUpdate(object : AnnouncementsManager.OnUpdateListener {
            override fun onUpdated(shouldUpdate: Boolean, newData: ArrayList<Announcement>) {
                if (shouldUpdate) {
                    mAdapter.setData(newData)
                }
                clearCommandSentDialog()
            }
        })
        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // saveData flags every held item as read before persisting, so everything shown on this
        // visit is stored as read.
        mAdapter.saveData()
    }

    private inner class AnnouncementsAdapter :
        RecyclerView.Adapter<AnnouncementsAdapter.ViewHolder>() {

        private val mInflater: LayoutInflater by lazy { LayoutInflater.from(requireContext()) }
        /**
         * Starts as the current user's stored list; null when nothing is stored, which gives zero
         * rows.
         */
        private var mAnnouncements: ArrayList<Announcement>? =
            mAnnouncementsManager.restoreAnnouncements()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v: View = mInflater.inflate(R.layout.announcement_list_row, parent, false)
            return ViewHolder(v)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val mUnReadImageView: ImageView =
                itemView.findViewById(R.id.announcement_unread_image_view)
            val mDataTimeTextView: TextView =
                itemView.findViewById(R.id.announcement_data_time_text_view)
            val mTitleTextView: TextView =
                itemView.findViewById(R.id.announcement_title_text_view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            this.mAnnouncements?.let {
                // The click listener closes over this same object, so flagging it read changes the
                // list that saveData later persists.
                val announcements: Announcement = it[position]
                updateUI(holder, announcements)
                holder.itemView.setOnClickListener {
                    announcements.hasRead = true
                    updateUI(holder, announcements)
                    startNewActivity(
                        false,
                        AnnouncementDetailActivity.newIntent(requireContext(), announcements)
                    )
                }
            }
        }

        override fun getItemCount(): Int = this.mAnnouncements?.size ?: 0

        // Unread announcements show the marker and use bold text.
        private fun updateUI(holder: ViewHolder, announcement: Announcement) {
            // Example: hasRead false shows the marker and bolds both texts; hasRead true hides the
            // marker as INVISIBLE, keeping its space, with normal text.
            var textStyle = Typeface.NORMAL
            if (announcement.hasRead) {
                holder.mUnReadImageView.visibility = View.INVISIBLE
            } else if (announcement.hasRead.not()) {
                holder.mUnReadImageView.visibility = View.VISIBLE
                textStyle = Typeface.BOLD
            }
            holder.mDataTimeTextView.setTypeface(null, textStyle)
            holder.mDataTimeTextView.text = announcement.dataTime
            holder.mTitleTextView.setTypeface(null, textStyle)
            holder.mTitleTextView.text = announcement.title

        }

        /**
         * Replaces the whole list and redraws every row; later read flags are written into this
         * list object.
         */
        fun setData(announcements: ArrayList<Announcement>) {
            this.mAnnouncements = announcements
            this.notifyDataSetChanged()
        }

        fun saveData() {
            this.mAnnouncements?.let {
                it.forEach {
                    it.hasRead = true
                }
                mAnnouncementsManager.saveAnnouncements(it)
            }
        }
    }
}
