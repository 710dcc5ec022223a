/*
 * Groups three Sceneform Vector3 points that together describe one triangle in 3D space.
 */
package com.garlenex.fourSecure.models.ar

import com.google.ar.sceneform.math.Vector3

data class TriangleCoordinate3D (
    val point1Vector3:Vector3,
    val point2Vector3:Vector3,
    val point3Vector3:Vector3
)
