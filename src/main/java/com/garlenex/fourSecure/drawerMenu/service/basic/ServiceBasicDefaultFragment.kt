/*
 * Builds the list of basic service tips: onCreateView inflates the page layout, then initUi
 * appends one row per tip string to the tips container. The flavor instance supplies the tip count
 * and, for XML version 6, a list of tip numbers to skip.
 */
package com.garlenex.fourSecure.drawerMenu.service.basic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.flavor.FlavorFactory

class ServiceBasicDefaultFragment : CommandFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_service_basic_default, container, false)

        initUi(view)

        return view
    }

    private fun initUi(view: View) {
        val scrollableTips: ViewGroup = view.findViewById(R.id.service_tips_block)
        val inflater = LayoutInflater.from(requireContext())
        for (i in 0 until FlavorFactory.getFlavorInstance().basicTipCount) {
            // The skip list holds 1-based tip numbers, hence i + 1. For example, with
            // basicTipCount 3, version 6 and a list of [2], tips 1 and 3 appear and tip 2 is
            // skipped; other versions show every tip up to the count.
            if (GlobalInfo.sXML_Version == 6) {
                if (FlavorFactory.getFlavorInstance().skipBasicTipList.contains(i + 1))
                    continue
            }
            // Tip strings have consecutive resource ids starting at the first tip
            val tip = getString(R.string.v2_service_basic_tip_1 + i)
            // A tip whose string is empty adds no row.
            if (tip.isNotEmpty()) {
                val tipItem: View = inflater.inflate(R.layout.service_tip_row, null, false)
                val tipTextView = tipItem.findViewById<TextView>(R.id.tip_text)
                tipTextView.text = tip
                scrollableTips.addView(tipItem)
            }
        }
    }

    companion object{
        fun newInstance() : ServiceBasicDefaultFragment{

            return ServiceBasicDefaultFragment()
        }
    }
}
