/*
 * Shows the scenes of the selected panel as a grid and applies a scene when its cell is tapped.
 * The panel button opens a list dialog over GlobalVars.panelList, and picking an entry writes it
 * to GlobalVars.currentPanelLiveData. onPanelChanged renames the button and reloads the scenes
 * through ServerApiNetworkManager. Both network calls show the loading layout before the request
 * and hide it in the callback. After the first onPanelChanged, every onResume fetches the scenes
 * again.
 */
package com.garlenex.fourSecure.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.model.GlobalVars
import com.garlenex.fourSecure.model.PanelData
import com.garlenex.fourSecure.model.Result
import com.garlenex.fourSecure.model.SceneData
import com.garlenex.fourSecure.service.ServerApiNetworkManager
import com.garlenex.fourSecure.ui.adapter.DialogRecyclerViewAdapter
import com.garlenex.fourSecure.utils.DialogUtil
import com.garlenex.fourSecure.utils.Util
import com.garlenex.fourSecure.utils.extensions.setOnSingleClickListener

class SceneFragment : BasePagerFragment() {

  private val TAG = javaClass.simpleName
  /**
   * Stays true until onPanelChanged has run once, so onResume skips fetching before that first
   * load. After that, each resume reloads the scenes.
   */
  private var isFirstFetchData = true

  private lateinit var panelButton: Button
  private lateinit var gridView: GridView
  private lateinit var gridAdapter: SceneGridAdapter
  private lateinit var loadingLayout: View
  
  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View? {
    super.onCreateView(inflater, container, savedInstanceState)
    val view = inflater.inflate(R.layout.fragment_scene_wear, container, false)
    initUi(view)
    return view
  }

  override fun onResume() {
    super.onResume()
    if (!isFirstFetchData) {
      getScenes()
    }
  }

  override fun onPanelChanged() {
    val panelData = GlobalVars.currentPanelLiveData.value
    panelButton.text = panelData?.name
    // changed, get scenes again.
    getScenes()
    // 1st fetch data done.
    isFirstFetchData = false
  }

  private fun initUi(v: View) {
    // panelButton
    panelButton = v.findViewById(R.id.button_panel_name)
    panelButton.text = GlobalVars.currentPanelLiveData.value?.name
    panelButton.setOnSingleClickListener {
      showPanelOptionsDialog()
    }

    // gridView
    gridView = v.findViewById(R.id.grid_view)
    gridAdapter = SceneGridAdapter(requireContext())
    gridView.adapter = gridAdapter
    // The position indexes the adapter's current list, so the tapped cell's SceneData goes
    // straight to applyScene.
    gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
      override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val sceneData = gridAdapter.getItem(position)
        applyScene(sceneData)
      }
    }

    // loading View
    loadingLayout = v.findViewById(R.id.layout_loading)
  }

  /**
   * Passing true hides the loading layout with GONE, so it keeps no space, and false shows it
   * while a request runs.
   */
  private fun updateLoadingView(isHidden: Boolean) {
    loadingLayout.visibility = if (isHidden) View.GONE else View.VISIBLE
  }

  private fun showPanelOptionsDialog() {
    // The dialog is built before the adapter so that the row click lambda can capture it and
    // dismiss it.
    val alertDialog = AlertDialog.Builder(context).create()

    val optionsView = LayoutInflater.from(context).inflate(R.layout.list_dialog_options, null, false)

    val recyclerView = optionsView.findViewById<RecyclerView>(R.id.recycler_view)
    recyclerView.layoutManager = LinearLayoutManager(context)
    // The position is looked up in GlobalVars.panelList, the same list given to setData, so rows
    // match entries only while that list is unchanged.
    val adapter = DialogRecyclerViewAdapter<PanelData>(requireContext(), { position ->
      val data = GlobalVars.panelList[position]
      GlobalVars.currentPanelLiveData.value = data
      alertDialog.dismiss()
    })
    adapter.setData(GlobalVars.panelList)
    recyclerView.adapter = adapter

    alertDialog.setView(optionsView)
    alertDialog.show()
  }

  private fun getScenes() {
    updateLoadingView(false)

    ServerApiNetworkManager.getScenes {
      // The reply can arrive after the fragment is detached, when getString or requireActivity
      // would throw. Returning early also leaves the loading layout visible.
      if (!isAdded) return@getScenes
      updateLoadingView(true)
      when (it) {
        is Result.Success -> {
          Log.d(TAG, "[API] Scenes = ${it.value.joinToString("\n")}")
          // This replaces the grid's content entirely, while a failure keeps the previous scenes
          // on screen.
          gridAdapter.setData(it.value)
        }
        is Result.Failure -> {
          Log.e(TAG, "${it.reason}")
          DialogUtil.showExceptionDialog(requireActivity(), it.reason)
        }
      }
    }
  }

  private fun applyScene(sceneData: SceneData) {
    // A scene without a number is still sent, as an empty string.
    val sceneNo = sceneData.no ?: ""
    updateLoadingView(false)
    ServerApiNetworkManager.applyScene(sceneNo) {
      if (!isAdded) return@applyScene
      updateLoadingView(true)
      when (it) {
        is Result.Success -> {
          val text = getString(R.string.v2_mg_scene_apply_successful)
          Util.showToast(text)
        }
        is Result.Failure -> {
          Log.e(TAG, "${it.reason}")

          val text = getString(R.string.v2_mg_scene_apply_failed)
          Util.showToast(text)
        }
      }
    }
  }

  private class SceneGridAdapter(context: Context) : BaseAdapter() {
    private val inflater: LayoutInflater by lazy {
      LayoutInflater.from(context)
    }

    private val items = ArrayList<SceneData>()

    /**
     * Copies the data into items instead of keeping the caller's list, then tells the grid to
     * redraw.
     */
    fun setData(data: List<SceneData>) {
      items.clear()
      items.addAll(data)
      notifyDataSetChanged()
    }

    override fun getCount() = items.size

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
      // Inflates a fresh cell on every call and ignores convertView, so nothing from a recycled
      // view carries over.
      val view = inflater.inflate(R.layout.item_scene, parent, false)
      val data = getItem(position)
      view.findViewById<ImageView>(R.id.icon_image_view).setImageResource(data.iconResId)
      view.findViewById<TextView>(R.id.name_text_view).text = data.name
      return view
    }
  }

}
