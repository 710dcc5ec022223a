/*
 * Apex and four base corners of a pyramid as Sceneform vectors; equality compares all five.
 */
package com.garlenex.fourSecure.models.ar

import com.google.ar.sceneform.math.Vector3

data class PyramidCoordinate3D(
    val apexVector3: Vector3,
    val basePoint1Vector3: Vector3,
    val basePoint2Vector3: Vector3,
    val basePoint3Vector3: Vector3,
    val basePoint4Vector3: Vector3
)
