/*
 * Builds a two-level list from a JSON object whose keys are group titles and whose values map
 * child titles to integer amounts. For each group, a DashboardGroup goes into group and a child
 * list goes into child at the same position, so the two lists stay index-aligned. Both lists are
 * filled once, in the constructor.
 */
package com.garlenex.fourSecure.installer

import org.json.JSONObject

class Dashboard(dataJSONObject: JSONObject) {
    var group = arrayListOf<DashboardGroup>()
    var child = arrayListOf<ArrayList<DashboardChild>>()

    init {
        this.group.clear()
        this.child.clear()

        val iteratorGroup = dataJSONObject.keys()
        while (iteratorGroup.hasNext()) {
            val groupTitle = iteratorGroup.next()
            val eachGroupJsonObject = dataJSONObject.getJSONObject(groupTitle)
            val childCount = eachGroupJsonObject.length()
            this.group.add(DashboardGroup(groupTitle, childCount))

            val iteratorChild = eachGroupJsonObject.keys()
            val eachGroup = arrayListOf<DashboardChild>()
            // Only these three titles fill their lists. Any other title still gets a
            // DashboardGroup with its JSON child count, but an empty child list.
            when(groupTitle){
                "panel_faults", "device_faults" -> {
                    // Fault children are placed at the fixed position given by their fault type
                    val tempList = arrayOfNulls<DashboardChild>(childCount)
                    // Each fault key is looked up in its enum by key and stored at that constant's
                    // toIndex slot, so the order follows the enums rather than the JSON key order.
                    // A key with no matching constant makes first throw NoSuchElementException.
                    while (iteratorChild.hasNext()) {
                        val childTitle = iteratorChild.next()
                        val childAmount = eachGroupJsonObject.optInt(childTitle)
                        val tempChild = DashboardChild(childTitle, childAmount)
                        val indexMap = when(groupTitle){
                            "panel_faults" -> {
                                PanelFaultType.values().first { it.key == childTitle }.toIndex()
                            }
                            "device_faults" -> {
                                DeviceFaultType.values().first { it.key == childTitle }.toIndex()
                            }
                            else -> {
                                TODO("[Installer] Other fault types index")
                            }
                        }
                        tempList[indexMap] = tempChild
                    }
                    // Each slot is forced non-null. For example, device_faults with keys whose
                    // indices are 0, 1 and 2 fills a three-slot array completely.
                    tempList.forEach{
                        eachGroup.add(it!!)
                    }
                }
                "panel_connectivity" -> {
                    // Connectivity children keep the JSON key iteration order. optInt gives 0 for
                    // a value that is not a number.
                    while (iteratorChild.hasNext()) {
                        val childTitle = iteratorChild.next()
                        val childAmount = eachGroupJsonObject.optInt(childTitle)
                        eachGroup.add(DashboardChild(childTitle, childAmount))
                    }
                }
            }
            this.child.add(eachGroup)
        }
    }
}
