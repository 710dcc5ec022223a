/*
 * Hosts the installation-method list screen and wires its parts together. onCreate reads the
 * device data from the arguments, then builds the interactor, a router holding this fragment, and
 * the presenter. onCreateView inflates the layout, binds the views and asks the presenter to fill
 * the list, which calls back into setupViewRecyclerView. Item taps go to the presenter by
 * position.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arSelectInstallationMethod

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.BaseFragment
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.models.ar.ARDeviceData
import com.garlenex.fourSecure.models.ar.ARInstallationMethod
import com.garlenex.fourSecure.views.adapter.ARInstallationMethodAdapter
import com.garlenex.fourSecure.views.itemdecoration.BottomSpacesItemDecoration

import java.util.ArrayList

class ARSelectInstallationMethodFragment : BaseFragment(), ARSelectInstallationMethodContract.View {

    companion object {

        private const val AR_DEVICE_DATA = "arDeviceData"
        val TAG: String = ARSelectInstallationMethodFragment::class.java.simpleName

        /**
         * Stores the device data under a key that onCreate reads back, so newInstance is the way
         * to create this fragment.
         */
        @JvmStatic
        fun newInstance(selectedARDeviceData: ARDeviceData) =
            ARSelectInstallationMethodFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(AR_DEVICE_DATA, selectedARDeviceData)
                }
            }
    }

    override var presenter: ARSelectInstallationMethodContract.Presenter? = null

    // UI
    private lateinit var mDescriptionTextView: TextView
    private lateinit var mARInstallationMethodRecyclerView: RecyclerView

    private lateinit var mARInstallationMethodAdapter: ARInstallationMethodAdapter

    private lateinit var mSelectedARDeviceData: ARDeviceData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the lateinit field stays unset, and reading it for the presenter below
        // throws.
        arguments?.let {
            mSelectedARDeviceData = it.getSerializable(AR_DEVICE_DATA) as ARDeviceData
        }

        val view = this
        val interactor = ARSelectInstallationMethodInteractor()
        val router = ARSelectInstallationMethodRouter(view)

        // Built here so it exists before onCreateView; with a null presenter the list would never
        // be filled.
        presenter = ARSelectInstallationMethodPresenter(view, interactor, router, mSelectedARDeviceData)

        presenter?.onCreate()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): android.view.View? {
        val view = inflater.inflate(R.layout.fragment_ar_select_installation_method, container, false).apply {
            setupView(view = this)
        }

        // Runs after setupView so the recycler view is bound when the presenter calls
        // setupViewRecyclerView.
        presenter?.onCreateView()

        return view
    }

    private fun setupView(view: android.view.View) {
        mDescriptionTextView = view.findViewById(R.id.description_text_view)
        mARInstallationMethodRecyclerView = view.findViewById(R.id.ar_installation_method_recycler_view)

        mDescriptionTextView.text = getString(R.string.v2_hd_select_installation_method)
    }

    override fun setupViewRecyclerView(arInstallationMethodList: ArrayList<ARInstallationMethod>) {
        // The adapter reports the tapped image's position, which the presenter uses as an index
        // into the list it passed here.
        mARInstallationMethodAdapter = ARInstallationMethodAdapter(mARInstallationMethodList = arInstallationMethodList).apply {
            setItemClickListener(object : ARInstallationMethodAdapter.OnItemClickListener {
                override fun onItemInstallationMethodImageViewClicked(itemPosition: Int) {
                    presenter?.didSelectItemAt(itemPosition)
                }
            })
        }

        mARInstallationMethodRecyclerView.apply {
            adapter = mARInstallationMethodAdapter
            layoutManager = LinearLayoutManager(this@ARSelectInstallationMethodFragment.context)
            // Each call adds another decoration of 40, so repeated calls on the same recycler view
            // stack the spacing.
            addItemDecoration(BottomSpacesItemDecoration(40))
        }

    }
}
