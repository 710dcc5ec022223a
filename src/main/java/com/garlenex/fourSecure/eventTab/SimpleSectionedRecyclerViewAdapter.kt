package com.garlenex.fourSecure.eventTab

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Wraps a list adapter and puts a header row (sectionLayoutRes, title in sectionTextViewId) before
 * the row each Section starts at. The wrapped adapter is asked for its rows by their own
 * positions, and a change it announces redraws the whole list.
 */
class SimpleSectionedRecyclerViewAdapter(
    context: Context?,
    private val mSectionResourceId: Int,
    private val mTextResourceId: Int,
    private val mBaseAdapter: RecyclerView.Adapter<*>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** A header titled title before the wrapped adapter's row firstPosition. */
    class Section(val firstPosition: Int, val title: CharSequence) {
        var sectionedPosition = 0
    }

    private class SectionViewHolder(view: View, textResourceId: Int) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(textResourceId)
    }

    private val mInflater = LayoutInflater.from(context)
    private val mSections = SparseArray<Section>()

    @Suppress("UNCHECKED_CAST")
    private val mBase = mBaseAdapter as RecyclerView.Adapter<RecyclerView.ViewHolder>

    init {
        mBaseAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = notifyDataSetChanged()
        })
    }

    /** Replaces the headers; sections are placed in the order of their firstPosition. */
    fun setSections(sections: Array<Section>) {
        mSections.clear()
        sections.sortBy { it.firstPosition }
        for ((offset, section) in sections.withIndex()) {
            section.sectionedPosition = section.firstPosition + offset
            mSections.append(section.sectionedPosition, section)
        }
        notifyDataSetChanged()
    }

    fun isSectionHeaderPosition(position: Int): Boolean = mSections.get(position) != null

    /** The wrapped adapter's position of the row at sectionedPosition (RecyclerView.NO_POSITION for a header). */
    fun sectionedPositionToPosition(sectionedPosition: Int): Int {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION
        }
        var offset = 0
        for (i in 0 until mSections.size()) {
            if (mSections.valueAt(i).sectionedPosition > sectionedPosition) {
                break
            }
            offset--
        }
        return sectionedPosition + offset
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == SECTION_TYPE) {
            SectionViewHolder(mInflater.inflate(mSectionResourceId, parent, false), mTextResourceId)
        } else {
            mBase.onCreateViewHolder(parent, viewType - 1)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (isSectionHeaderPosition(position)) {
            (holder as SectionViewHolder).title.text = mSections.get(position).title
        } else {
            mBase.onBindViewHolder(holder, sectionedPositionToPosition(position))
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (isSectionHeaderPosition(position)) {
            SECTION_TYPE
        } else {
            mBase.getItemViewType(sectionedPositionToPosition(position)) + 1
        }
    }

    override fun getItemId(position: Int): Long {
        return if (isSectionHeaderPosition(position)) {
            (Int.MAX_VALUE - mSections.indexOfKey(position)).toLong()
        } else {
            mBase.getItemId(sectionedPositionToPosition(position))
        }
    }

    /** Headers only count while the wrapped adapter has rows. */
    override fun getItemCount(): Int {
        val count = mBase.itemCount
        return if (count > 0) count + mSections.size() else 0
    }

    companion object {
        private const val SECTION_TYPE = 0
    }
}
