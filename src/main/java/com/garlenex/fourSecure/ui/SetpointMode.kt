/*
 * Heat or cool choice; SetpointSpinnerAdapter picks its row icon from it.
 */
package com.garlenex.fourSecure.ui

enum class SetpointMode {
    Heat,
    Cool
}
