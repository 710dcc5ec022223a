/*
 * Shows one editable row per area in a RecyclerView, with cancel and submit buttons, and acts as
 * the view of the area-name scene. onCreate builds the presenter with a new interactor on the
 * default server API service and a router that holds this fragment. onCreateView finds the widgets
 * and then calls the presenter, which calls setupRecyclerView with its own list. Each name entered
 * in a row goes to the presenter by row position and enables submit, and both buttons pass their
 * clicks to the presenter.
 */
package com.garlenex.fourSecure.drawerMenu.panelManagement.areaName

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.BaseFragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.AreaName
import com.garlenex.fourSecure.services.networking.http.DefaultServerApiNetworkService
import com.garlenex.fourSecure.views.adapter.SetAreaNameAdapter

import kotlin.jvm.JvmStatic

/**
 * Set area name fragment
 *
 * Fragment to set area name
 *
 */
class SetAreaNameFragment : BaseFragment(), SetAreaNameContract.View {

    /**
     * These are assigned in setupView or setupRecyclerView; reading one before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mSetAreaNameRecyclerView: RecyclerView
    private lateinit var mCancelButton: Button
    private lateinit var mSubmitButton: Button
    private lateinit var mSetAreaNameAdapter: SetAreaNameAdapter

    override var presenter: SetAreaNameContract.Presenter? = null

    // MARK:- View interface
    override fun setupRecyclerView(setAreaNameList: ArrayList<AreaName>) {

        // The adapter receives the presenter's list object, and edits come back through the
        // listener below rather than through the adapter's data.
        mSetAreaNameAdapter = SetAreaNameAdapter(setAreaNameList, requireContext())
        mSetAreaNameRecyclerView.apply {

            adapter = mSetAreaNameAdapter
            layoutManager = LinearLayoutManager(this@SetAreaNameFragment.context)
            mSetAreaNameAdapter.setAreaNameEnterListener(object : SetAreaNameAdapter.OnAreaNameEnterListener {
                override fun onAreaNameEntered(position: Int, areaName: String) {
                    // Any entered name enables submit.
                    mSubmitButton.isEnabled = true
                    presenter?.fetchAreaNameList(position, areaName)
                }
            })
        }
    }

    // MARK:- Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // View, Interactor, Presenter, Router
        presenter = SetAreaNamePresenter(this,
                SetAreaNameInteractor(DefaultServerApiNetworkService),
                SetAreaNameRouter(this))

        // Links the interactor's output back to the presenter; it must run after the presenter is
        // assigned above.
        presenter?.onCreate()
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_set_area_name, container, false)

        with(view) {
            // setupView has to run before the presenter's onCreateView, because that call reaches
            // setupRecyclerView right away and needs mSetAreaNameRecyclerView to be set.
            setupView(this)
        }

        presenter?.onCreateView()

        return view
    }

    // MARK:- Setup view
    private fun setupView(view: View) {

        mSetAreaNameRecyclerView = view.findViewById(R.id.set_area_name_recycler_view)
        mCancelButton = view.findViewById(R.id.cancel_button)
        mSubmitButton = view.findViewById(R.id.submit_button)

        mCancelButton.setOnClickListener { presenter?.cancelButtonOnClick() }
        mSubmitButton.setOnClickListener { presenter?.submitButtonOnClick() }
    }

    companion object {

        /**
         * New instance
         *
         * @return SetAreaName Fragment
         */
        @JvmStatic
        fun newInstance(): SetAreaNameFragment {
            return SetAreaNameFragment()
        }
    }
}
