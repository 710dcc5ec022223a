/*
 * Shows the fixed basic service page by inflating fragment_service_basic without attaching it to
 * the container. It adds nothing beyond its CommandFragment base, and newInstance only calls the
 * constructor.
 */
package com.garlenex.fourSecure.drawerMenu.service.basic

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment

class ServiceBasicFragment : CommandFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_service_basic, container, false)
    }

    companion object{
        fun newInstance() : ServiceBasicFragment{

            return ServiceBasicFragment()
        }
    }
}
