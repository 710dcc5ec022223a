/*
 * Three user levels, each holding its lowercase string code in type.
 */
package com.garlenex.fourSecure.helpers

enum class LevelType(val type: String) {
    Manager("manager"),
    Normal("normal"),
    ManagerFromOther("other"),
}
