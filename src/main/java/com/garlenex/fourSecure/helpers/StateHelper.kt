package com.garlenex.fourSecure.helpers

import com.garlenex.fourSecure.R

/**
 * US states (and DC) for the panel location: full names for the spinners, two-letter short forms
 * for the server.
 */
object StateHelper {

    private val sStates: List<Pair<String, String>> = listOf(
        "Alabama" to "AL",
        "Alaska" to "AK",
        "Arizona" to "AZ",
        "Arkansas" to "AR",
        "California" to "CA",
        "Colorado" to "CO",
        "Connecticut" to "CT",
        "Delaware" to "DE",
        "District of Columbia" to "DC",
        "Florida" to "FL",
        "Georgia" to "GA",
        "Hawaii" to "HI",
        "Idaho" to "ID",
        "Illinois" to "IL",
        "Indiana" to "IN",
        "Iowa" to "IA",
        "Kansas" to "KS",
        "Kentucky" to "KY",
        "Louisiana" to "LA",
        "Maine" to "ME",
        "Maryland" to "MD",
        "Massachusetts" to "MA",
        "Michigan" to "MI",
        "Minnesota" to "MN",
        "Mississippi" to "MS",
        "Missouri" to "MO",
        "Montana" to "MT",
        "Nebraska" to "NE",
        "Nevada" to "NV",
        "New Hampshire" to "NH",
        "New Jersey" to "NJ",
        "New Mexico" to "NM",
        "New York" to "NY",
        "North Carolina" to "NC",
        "North Dakota" to "ND",
        "Ohio" to "OH",
        "Oklahoma" to "OK",
        "Oregon" to "OR",
        "Pennsylvania" to "PA",
        "Rhode Island" to "RI",
        "South Carolina" to "SC",
        "South Dakota" to "SD",
        "Tennessee" to "TN",
        "Texas" to "TX",
        "Utah" to "UT",
        "Vermont" to "VT",
        "Virginia" to "VA",
        "Washington" to "WA",
        "West Virginia" to "WV",
        "Wisconsin" to "WI",
        "Wyoming" to "WY"
    )

    /**
     * The spinner rows: the hint ("nothing chosen") at position 0, then the full state names.
     */
    fun getStates(): List<String> {
        val states = ArrayList<String>()
        states.add(UIHelper.getResString(R.string.v2_state))
        sStates.forEach { states.add(it.first) }
        return states
    }

    /**
     * Full name to short form ("California" -> "CA"); a short form is returned as it is, anything
     * else (the hint, an empty string) gives "".
     */
    fun mapStateToShortForm(state: String): String {
        sStates.firstOrNull { it.first.equals(state, ignoreCase = true) }?.let { return it.second }
        sStates.firstOrNull { it.second.equals(state, ignoreCase = true) }?.let { return it.second }
        return ""
    }

    /**
     * Short form to full name ("CA" -> "California"); a full name is returned as it is. Anything
     * else gives the hint, the row that means no state is chosen.
     */
    fun mapShortFormToState(shortForm: String): String {
        sStates.firstOrNull { it.second.equals(shortForm, ignoreCase = true) }?.let { return it.first }
        sStates.firstOrNull { it.first.equals(shortForm, ignoreCase = true) }?.let { return it.first }
        return UIHelper.getResString(R.string.v2_state)
    }
}
