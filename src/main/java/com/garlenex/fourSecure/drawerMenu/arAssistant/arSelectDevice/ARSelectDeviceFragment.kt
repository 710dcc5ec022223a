/*
 * Hosts the AR device picker: onCreate wires a presenter, interactor and router around this
 * fragment and starts loading, then onCreateView inflates the layout and asks the presenter to
 * show its list. Either the network result or onCreateView can call setupRecyclerView first, so
 * the list is shown by whichever call finds the view built. Taps on grid items go back to the
 * presenter by position.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arSelectDevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garlenex.fourSecure.BaseFragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.services.networking.http.DefaultServerApiNetworkService
import com.garlenex.fourSecure.views.adapter.ARDeviceDataAdapter
import java.util.ArrayList

class ARSelectDeviceFragment: BaseFragment(), ARSelectDeviceContract.View {

    override var presenter: ARSelectDeviceContract.Presenter? = null

    private lateinit var mDescriptionTextView: TextView
    private lateinit var mARDeviceDataRecyclerView: RecyclerView
    private lateinit var mARDeviceDataListAdapter: ARDeviceDataAdapter
    private var mCancelMenuItem: MenuItem? = null

    companion object {
        @JvmStatic
        fun newInstance() = ARSelectDeviceFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built in onCreate, before onCreateView, so the presenter exists when onCreateView calls
        // it; the presenter and the router both keep this fragment as their view.
        presenter = ARSelectDevicePresenter(
            view = this,
            interactor = ARSelectDeviceInteractor(serverApiNetworkService = DefaultServerApiNetworkService),
            router = ARSelectDeviceRouter(view = this)
        )

        // Starts the device load, whose result may come back before or after the view exists.
        presenter?.onCreate()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ar_select_device, container, false)

        // Must run before presenter?.onCreateView, since setupRecyclerView returns early while
        // mARDeviceDataRecyclerView is not yet set.
        setupView(view)

        // Shows the list the presenter holds now; if the load has not finished, this list is empty
        // and onQuerySuccess fills the grid later.
        presenter?.onCreateView()

        return view
    }

    private fun setupView(view: View) {
        mDescriptionTextView = view.findViewById(R.id.description_text_view)
        mARDeviceDataRecyclerView = view.findViewById(R.id.ar_device_data_recycler_view)

        mDescriptionTextView.text = getString(R.string.v2_hd_select_ir_sensor)
    }

    override fun setupRecyclerView(arDeviceDataList: ArrayList<ARDeviceData>) {
        // The list may come back before onCreateView; onCreateView then shows it.
        if (!::mARDeviceDataRecyclerView.isInitialized || !isAdded) return
        // A new adapter on each call, built on the presenter's own list instance.
        mARDeviceDataListAdapter = ARDeviceDataAdapter(
            mARDeviceDataList = arDeviceDataList,
            mContext = requireContext()
        )

        mARDeviceDataListAdapter.setItemClickListener(object : ARDeviceDataAdapter.OnItemClickListener {
            override fun onItemDeviceImageViewClicked(itemPosition: Int) {
                // The position indexes the presenter's list, which is the list this adapter shows,
                // so the two stay in step.
                presenter?.didSelectItemAt(itemPosition)
            }
        })

        mARDeviceDataRecyclerView.adapter = mARDeviceDataListAdapter

        // Two columns per row.
        mARDeviceDataRecyclerView.layoutManager = GridLayoutManager(this.activity, 2)
    }
}
