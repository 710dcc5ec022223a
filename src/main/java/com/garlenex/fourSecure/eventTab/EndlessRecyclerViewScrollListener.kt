package com.garlenex.fourSecure.eventTab

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Calls onLoadMore(page, totalItemsCount) when the list is scrolled to within a few rows of its
 * end. Pages count from 1; the next call waits until the list has grown (a load that brings no new
 * rows ends the paging), and a list that shrinks starts again from page 0.
 */
abstract class EndlessRecyclerViewScrollListener(private val mLayoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {

    private val mVisibleThreshold = 5
    private var mCurrentPage = 0
    private var mPreviousTotalItemCount = 0
    private var mLoading = true

    abstract fun onLoadMore(page: Int, totalItemsCount: Int)

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        val lastVisibleItemPosition = mLayoutManager.findLastVisibleItemPosition()
        val totalItemCount = mLayoutManager.itemCount

        if (totalItemCount < mPreviousTotalItemCount) {
            mCurrentPage = 0
            mPreviousTotalItemCount = totalItemCount
            if (totalItemCount == 0) {
                mLoading = true
            }
        }
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false
            mPreviousTotalItemCount = totalItemCount
        }
        if (!mLoading && lastVisibleItemPosition + mVisibleThreshold > totalItemCount) {
            mCurrentPage++
            onLoadMore(mCurrentPage, totalItemCount)
            mLoading = true
        }
    }
}
