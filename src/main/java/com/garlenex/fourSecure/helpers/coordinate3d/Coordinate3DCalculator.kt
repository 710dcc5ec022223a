/*
 * Computes Sceneform Vector3 vertices for a viewing region whose tip sits installHeight above the
 * origin: a four-sided pyramid and a flat triangle. Both builders put the apex at (0,
 * installHeight, 0) and get every other vertex from calculatePointOfSphericalCoordinateSystem.
 * That method turns a vertical angle and an optional horizontal angle into a point, and stops
 * downward rays on the floor plane y = 0. The object holds no state besides its log tag.
 */
package com.garlenex.fourSecure.helpers.coordinate3d

import android.util.Log

import com.garlenex.fourSecure.models.ar.PyramidCoordinate3D
import com.garlenex.fourSecure.models.ar.TriangleCoordinate3D
import com.google.ar.sceneform.math.Vector3
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

object Coordinate3DCalculator {

    private val TAG = this.javaClass.simpleName

    /**
     * horizontalAngle is the full horizontal spread, split evenly on either side of the +z axis.
     */
    fun calculatePyramidCoordinate3D(
        installHeight: Float,
        minVerticalAngle: Double,
        maxVerticalAngle: Double,
        horizontalAngle: Double,
        maxVisualRange: Float
    ): PyramidCoordinate3D {
        // Half the spread, so a horizontalAngle of 90 puts the corners at azimuth -45 and +45.
        val angleDegreeX = horizontalAngle / 2

        val apexVector3 = Vector3(0f, installHeight, 0f)

        // Corners run around the base as (max vertical, -half), (max, +half), (min, +half), (min,
        // -half), so each point shares an edge with the next.
        val basePoint1Vector3 = calculatePointOfSphericalCoordinateSystem(
            installHeight,
            maxVerticalAngle,
            -angleDegreeX,
            maxVisualRange = maxVisualRange,
        )

        val basePoint2Vector3 = calculatePointOfSphericalCoordinateSystem(
            installHeight,
            maxVerticalAngle,
            angleDegreeX,
            maxVisualRange = maxVisualRange,
        )

        val basePoint3Vector3 = calculatePointOfSphericalCoordinateSystem(
            installHeight,
            minVerticalAngle,
            angleDegreeX,
            maxVisualRange = maxVisualRange,
        )

        val basePoint4Vector3 = calculatePointOfSphericalCoordinateSystem(
            installHeight,
            minVerticalAngle,
            -angleDegreeX,
            maxVisualRange = maxVisualRange,
        )

        val pyramidCoordinate3D = PyramidCoordinate3D(
            apexVector3,
            basePoint1Vector3,
            basePoint2Vector3,
            basePoint3Vector3,
            basePoint4Vector3
        )

        Log.d(TAG, "calculatePyramidCoordinate3D")
        Log.d(TAG, "===========================================")
        Log.d(TAG, "apexVector3: $apexVector3")
        Log.d(TAG, "basePoint1Vector3: $basePoint1Vector3")
        Log.d(TAG, "basePoint2Vector3: $basePoint2Vector3")
        Log.d(TAG, "basePoint3Vector3: $basePoint3Vector3")
        Log.d(TAG, "basePoint4Vector3: $basePoint4Vector3")
        Log.d(TAG, "===========================================")

        return pyramidCoordinate3D
    }

    /**
     * Both non-apex points get no horizontal angle, so the triangle lies in the y-z plane with x =
     * 0.
     */
    fun calculateTriangleCoordinate3D(
        installHeight: Float,
        minVerticalAngle: Double,
        maxVerticalAngle: Double,
        maxVisualRange: Float
    ): TriangleCoordinate3D {

        val regionPoint1Vector3 = Vector3(0f, installHeight, 0f)

        val regionPoint2Vector3 = calculatePointOfSphericalCoordinateSystem(
            installHeight,
            verticalAngle = minVerticalAngle,
            maxVisualRange = maxVisualRange,
        )

        val regionPoint3Vector3 = calculatePointOfSphericalCoordinateSystem(
            installHeight,
            verticalAngle = maxVerticalAngle,
            maxVisualRange = maxVisualRange,
        )

        val triangleCoordinate3D = TriangleCoordinate3D(
            regionPoint1Vector3,
            regionPoint2Vector3,
            regionPoint3Vector3
        )

        Log.d(TAG, "calculateTriangleCoordinate3D")
        Log.d(TAG, "===========================================")
        Log.d(TAG, "regionPoint1Vector3: $regionPoint1Vector3")
        Log.d(TAG, "regionPoint2Vector3: $regionPoint2Vector3")
        Log.d(TAG, "regionPoint3Vector3: $regionPoint3Vector3")
        Log.d(TAG, "===========================================")

        return triangleCoordinate3D
    }

    /**
     * A vertical angle of 0 points straight down and 90 points level. Example: installHeight 3 and
     * verticalAngle 45 give polar 135, radius 3 / cos 45 ≈ 4.24, y = 4.24 · cos 135 = -3 and z =
     * 3, so the method returns (0, 0, 3).
     */
    fun calculatePointOfSphericalCoordinateSystem(
        installHeight: Float,
        verticalAngle: Double,
        horizontalAngle: Double? = null,
        maxVisualRange: Float,
    ): Vector3 {
        // Converts to a polar angle measured from +y, so a vertical angle of 0 becomes 180.
        val polarAngle = 180 - verticalAngle
        val azimuthalAngle = horizontalAngle ?: 0.0

        val polarAngleInRadian = Math.toRadians(polarAngle).toFloat()
        val azimuthalAngleInRadian = Math.toRadians(azimuthalAngle).toFloat()

        // Level and upward rays keep the full maxVisualRange. For example, verticalAngle 90 gives
        // a horizontal ray at installHeight.
        var radius = maxVisualRange
        // Pointing downwards: the ray ends where it meets the floor
        if (polarAngle >= 91 && polarAngle < 270) {
            // Height divided by the cosine gives the slant distance down to y = 0; vertical angles
            // close to 90 make this very long.
            radius = abs(installHeight / cos(Math.toRadians(verticalAngle)).toFloat())
        }

        // Uses y as the polar axis and measures the azimuth from +z toward +x.
        val x = radius * sin(polarAngleInRadian) * sin(azimuthalAngleInRadian)
        val y = radius * cos(polarAngleInRadian)
        val z = radius * sin(polarAngleInRadian) * cos(azimuthalAngleInRadian)

        Log.d(TAG, "calculatePointOfSphericalCoordinateSystem")
        Log.d(TAG, "===========================================")
        Log.d(TAG, "radius: $radius")
        Log.d(TAG, "polarAngle: $polarAngle")
        Log.d(TAG, "azimuthalAngle: $azimuthalAngle")
        Log.d(TAG, "-------------------------------------------")
        Log.d(TAG, "x: $x")
        Log.d(TAG, "y: $y")
        Log.d(TAG, "z: $z")
        Log.d(TAG, "===========================================")

        // The point is computed relative to the install point, so adding installHeight moves
        // clipped rays onto y = 0.
        return Vector3(x, y + installHeight, z)
    }
}
