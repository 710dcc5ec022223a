/*
 * Builds a Sceneform node tree that shows an installed sensor device in AR. The root is a
 * user-movable node, and its children are: a base cylinder as tall as the installation height,
 * correction lines chosen by installation method, a vertical height line, the device model,
 * detection-range shapes for IR and/or camera, and two gesture hint views. Each child is created
 * inside the callback of an asynchronous material or renderable build, so the root is returned
 * before any child exists, and children attach later in whatever order their futures complete.
 * Range geometry comes from Coordinate3DCalculator and becomes triangles through
 * ARCustomShapeFactory. Straight lines are thin cubes placed and rotated by addLineBetweenPoints.
 */
package com.garlenex.fourSecure.models.ar

import android.content.Context
import android.net.Uri

import com.garlenex.fourSecure.helpers.coordinate3d.Coordinate3DCalculator
import com.google.ar.sceneform.Node
import com.google.ar.sceneform.math.Quaternion
import com.google.ar.sceneform.math.QuaternionEvaluator
import com.google.ar.sceneform.math.Vector3
import com.google.ar.sceneform.rendering.Color
import com.google.ar.sceneform.rendering.MaterialFactory
import com.google.ar.sceneform.rendering.ModelRenderable
import com.google.ar.sceneform.rendering.ShapeFactory
import com.google.ar.sceneform.rendering.ViewRenderable
import com.google.ar.sceneform.ux.ArFragment
import com.google.ar.sceneform.ux.TransformableNode

import android.animation.ObjectAnimator
import android.view.animation.LinearInterpolator

/**
 * Stateless holder; all work happens in companion functions, and nothing is shared between calls
 * except the nodes they attach to the root passed around.
 */
class ARNodeFactory {
  companion object {
    /**
     * The four directional hide flags and the scan flag only set each range node's initial
     * isEnabled. The same flag drives both the IR and the camera node for that direction, so one
     * flag hides both.
     */
    fun createNode(
      context: Context,
      arFragment: ArFragment,
      arDeviceData: ARDeviceData,
      arInstallationMethod: ARInstallationMethod,
      isHiddenScanDetectionRange: Boolean,
      isHiddenUpDetectionRange: Boolean,
      isHiddenDownDetectionRange: Boolean,
      isHiddenLeftDetectionRange: Boolean,
      isHiddenRightDetectionRange: Boolean
    ): TransformableNode {
      // Binding to the fragment's transformation system is what lets the user select, drag and
      // rotate the whole visualization as one unit. Every child below is parented to this node, so
      // they all move with it.
      val rootBaseNode = TransformableNode(arFragment.transformationSystem)
      rootBaseNode.name = ARDeviceNodeType.rootName
      // Pinch scaling is switched off so the root keeps scale 1. Child sizes given in scene units
      // then stay true to the installation height and ranges.
      rootBaseNode.scaleController.apply {
        isEnabled = false
      }

      // Copied into a local so the asynchronous callbacks below can read it when they run.
      val deviceHeight = arDeviceData.installationHeight
      
      // Create Base Cylinder
      MaterialFactory
        .makeTransparentWithColor(context, ARDeviceNodeType.BaseCylinder.color)
        .thenAccept { material ->
          val cylinder = ShapeFactory.makeCylinder(0.25f, arDeviceData.installationHeight, Vector3(0f, arDeviceData.installationHeight/2, 0f), material)
          // Shadows are turned off on every renderable in this file, so the overlays neither
          // darken nor are darkened by other geometry.
          cylinder.apply {
            isShadowCaster = false
            isShadowReceiver = false
          }

          // The cylinder has radius 0.25 and is centred at half its height, so it spans from the
          // root's floor origin upward. For a height of 2.4 it is centred at y = 1.2 and spans y =
          // 0 to 2.4.
          Node().apply {
            name = ARDeviceNodeType.BaseCylinder.nodeName
            renderable = cylinder
            setParent(rootBaseNode)
          }
        }
      
      // Add Correction Lines
      when (arInstallationMethod) {
        // Corner: two lines run from (-0.175, 0, 0.175) and (0.175, 0, 0.175) to the origin,
        // forming a floor-level V at 90 degrees with its point at the root. Each arm is
        // sqrt(0.175² + 0.175²) ≈ 0.247 long.
        ARInstallationMethod.Corner -> {
          addLineBetweenPoints(
            context = context,
            parentNode = rootBaseNode,
            name = ARDeviceNodeType.CorrectionLine.nodeName,
            vector1 = Vector3(-0.175f, 0f, 0.175f),
            vector2 = Vector3(0f, 0f, 0f),
            color = ARDeviceNodeType.CorrectionLine.color,
            lineWidth = 0.01f
          )
          addLineBetweenPoints(
            context = context,
            parentNode = rootBaseNode,
            name = ARDeviceNodeType.CorrectionLine.nodeName,
            vector1 = Vector3(0.175f, 0f, 0.175f),
            vector2 = Vector3(0f, 0f, 0f),
            color = ARDeviceNodeType.CorrectionLine.color,
            lineWidth = 0.01f
          )
        }
        // HorizontalPlane: one 0.5-long line along x, centred on the origin. Any other
        // installation method falls to the empty else and gets no correction line.
        ARInstallationMethod.HorizontalPlane -> {
          addLineBetweenPoints(
            context = context,
            parentNode = rootBaseNode,
            name = ARDeviceNodeType.CorrectionLine.nodeName,
            vector1 = Vector3(-0.25f, 0f, 0f),
            vector2 = Vector3(0.25f, 0f, 0f),
            color = ARDeviceNodeType.CorrectionLine.color,
            lineWidth = 0.01f
          )
        }
        else -> {}
      }
      
      // Add Installation Height Line
      addLineBetweenPoints(
        context = context,
        parentNode = rootBaseNode,
        name = ARDeviceNodeType.InstallationHeightLine.nodeName,
        vector1 = Vector3(0f, 0f, 0f),
        vector2 = Vector3(0f, arDeviceData.installationHeight, 0f),
        color = ARDeviceNodeType.InstallationHeightLine.color,
        lineWidth = 0.01f
      )

      // Add Device 3D Model
      arDeviceData.category.sfb3DModelName?.let {
        // Only categories with a non-null model name get a device model. The string is parsed as a
        // URI and loaded asynchronously. If the load fails, thenAccept is skipped and the model is
        // simply absent.
        ModelRenderable.builder()
          .setSource(context, Uri.parse(it))
          .build()
          .thenAccept { renderable ->
            renderable.apply {
              isShadowCaster = false
              isShadowReceiver = false
            }

            // Scaled to 5% and sunk 0.05 below the cylinder top. With a height of 2.4, the model
            // sits at y = 2.35.
            val node = Node()

            node.apply {
              name = ARDeviceNodeType.Device.nodeName
              this.renderable = renderable
              localScale = Vector3(0.05f, 0.05f, 0.05f)
              localPosition = Vector3(0f, deviceHeight-0.05f, 0f)
              setParent(rootBaseNode)
            }
          }
        }

        // Adding Rendering for IR Sensor
        if (arDeviceData is ARIRViewingAngle) {
          // The range origin is the mount height plus the sensor's own offset. For example, 2.4 +
          // 0.1 gives 2.5 as installHeight for both the triangle and the pyramid.
          val irOverAllRangeHeight = deviceHeight + arDeviceData.irInstallationHeightOffset

          // Generating IR Scan Range Triangle Coordinates
          val irScanTriangleCoordinate3D = Coordinate3DCalculator.calculateTriangleCoordinate3D(
            installHeight = irOverAllRangeHeight,
            minVerticalAngle = arDeviceData.irMinVerticalAngle,
            maxVerticalAngle = arDeviceData.irMaxVerticalAngle,
            maxVisualRange = arDeviceData.irMaxVisualRange
          )

          // Draw IR Scan Detection Range Triangle
          MaterialFactory
            .makeTransparentWithColor(context, ARDeviceNodeType.IrScanDetectionRange.color)
            .thenAccept { material ->
              val shape = ARCustomShapeFactory.makeTriangle(
                point1 = irScanTriangleCoordinate3D.point1Vector3,
                point2 = irScanTriangleCoordinate3D.point2Vector3,
                point3 = irScanTriangleCoordinate3D.point3Vector3,
                material = material
              )

              shape.apply {
                isShadowCaster = false
                isShadowReceiver = false
              }

              val node = Node()
              // Scan triangle: three points from calculateTriangleCoordinate3D describe the
              // vertical fan between the min and max vertical angles out to the max range.
              node.name = ARDeviceNodeType.IrScanDetectionRange.nodeName
              node.renderable = shape
              // A disabled node stays attached with its name, so it can still be reached through
              // the root and re-enabled without rebuilding.
              node.isEnabled = isHiddenScanDetectionRange.not()
              node.setParent(rootBaseNode)

              // Sceneform's axisAngle takes degrees, so the triangle swings by half the horizontal
              // angle each side of centre. With a horizontal angle of 90, the sweep runs from -45
              // to 0 to +45 about the y axis.
              val halfHorizontalAngle = (arDeviceData.irHorizontalAngle/2).toDouble()

              val fromOrientation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), -halfHorizontalAngle.toFloat())
              val toOrientation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), 0f)
              val toOrientation2 = Quaternion.axisAngle(Vector3(0f, 1f, 0f), halfHorizontalAngle.toFloat())

              // Three keyframes with equal time slices: the first half of each pass rotates -half
              // to 0, and the second half rotates 0 to +half. ObjectAnimator finds
              // Node.setLocalRotation through the "localRotation" property name. It needs
              // QuaternionEvaluator because it has no built-in way to interpolate Quaternion
              // values.
              val animator = ObjectAnimator()
              animator.setObjectValues(fromOrientation, toOrientation, toOrientation2)

              // Next, give it the localRotation property.
              animator.setPropertyName("localRotation")

              // Use Sceneform's QuaternionEvaluator.
              animator.setEvaluator(QuaternionEvaluator())

              //  Allow rotationAnimation to interpolate between the rotations infinitely in reverse.
              animator.repeatCount = ObjectAnimator.INFINITE
              // REVERSE makes every other pass run +half back to -half, so the fan sweeps back and
              // forth instead of jumping to the start.
              animator.repeatMode = ObjectAnimator.REVERSE
              // One pass, from one edge to the other, takes two seconds.
              animator.duration = 2000L

              // Target is set after the node exists; the animator keeps running on this node for
              // as long as it is not cancelled.
              animator.target = node
              // Linear timing gives a constant angular speed across the sweep, with no easing at
              // the edges.
              animator.interpolator = LinearInterpolator()
              // With auto-cancel, starting another ObjectAnimator on the same node and property
              // cancels this one rather than letting both fight.
              animator.setAutoCancel(true)

              // Start the animator.
              animator.start()
            }

          // Generating IR Up/Down/Left/Right Detection Range Pyramid Coordinates
          val irDetectionRangePyramidCoordinate3D = Coordinate3DCalculator.calculatePyramidCoordinate3D(
            installHeight = irOverAllRangeHeight,
            minVerticalAngle = arDeviceData.irMinVerticalAngle,
            maxVerticalAngle = arDeviceData.irMaxVerticalAngle,
            horizontalAngle = arDeviceData.irHorizontalAngle,
            maxVisualRange = arDeviceData.irMaxVisualRange
          )

          // Drawing IR Up Detection Range
          MaterialFactory
            .makeTransparentWithColor(context, ARDeviceNodeType.IrUpDetectionRange.color)
            .thenAccept { material ->
              val shape = ARCustomShapeFactory.makeTriangle(
                point1 = irDetectionRangePyramidCoordinate3D.apexVector3,
                point2 = irDetectionRangePyramidCoordinate3D.basePoint1Vector3,
                point3 = irDetectionRangePyramidCoordinate3D.basePoint2Vector3,
                material = material
              )

              // Pyramid faces all share the apex and take consecutive base points around the base:
              // 1–2 up, 2–3 left, 3–4 down, 4–1 right. Adjacent faces therefore share an apex edge
              // and together close the four sides.
              shape.apply {
                isShadowCaster = false
                isShadowReceiver = false
              }

              val node = Node()
              node.name = ARDeviceNodeType.IrUpDetectionRange.nodeName
              node.renderable = shape
              // Each directional face has its own flag, so the user can see any subset of the four
              // sides.
              node.isEnabled = isHiddenUpDetectionRange.not()
              node.setParent(rootBaseNode)
            }

          // Drawing IR Left Detection Range
          MaterialFactory
            .makeTransparentWithColor(context, ARDeviceNodeType.IrLeftDetectionRange.color)
            .thenAccept { material ->
              val shape = ARCustomShapeFactory.makeTriangle(
                point1 = irDetectionRangePyramidCoordinate3D.apexVector3,
                point2 = irDetectionRangePyramidCoordinate3D.basePoint2Vector3,
                point3 = irDetectionRangePyramidCoordinate3D.basePoint3Vector3,
                material = material
              )

              shape.apply {
                isShadowCaster = false
                isShadowReceiver = false
              }

              val node = Node()
              node.name = ARDeviceNodeType.IrLeftDetectionRange.nodeName
              node.renderable = shape
              node.isEnabled = isHiddenLeftDetectionRange.not()
              node.setParent(rootBaseNode)
            }

          // Drawing IR Down Detection Range
          MaterialFactory
            .makeTransparentWithColor(context, ARDeviceNodeType.IrDownDetectionRange.color)
            .thenAccept { material ->
              val shape = ARCustomShapeFactory.makeTriangle(
                point1 = irDetectionRangePyramidCoordinate3D.apexVector3,
                point2 = irDetectionRangePyramidCoordinate3D.basePoint3Vector3,
                point3 = irDetectionRangePyramidCoordinate3D.basePoint4Vector3,
                material = material
              )

              shape.apply {
                isShadowCaster = false
                isShadowReceiver = false
              }

              val node = Node()
              node.name = ARDeviceNodeType.IrDownDetectionRange.nodeName
              node.renderable = shape
              node.isEnabled = isHiddenDownDetectionRange.not()
              node.setParent(rootBaseNode)
            }

          // Drawing IR Right Detection Range
          MaterialFactory
            .makeTransparentWithColor(context, ARDeviceNodeType.IrRightDetectionRange.color)
            .thenAccept { material ->
              val shape = ARCustomShapeFactory.makeTriangle(
                point1 = irDetectionRangePyramidCoordinate3D.apexVector3,
                point2 = irDetectionRangePyramidCoordinate3D.basePoint4Vector3,
                point3 = irDetectionRangePyramidCoordinate3D.basePoint1Vector3,
                material = material
              )

              shape.apply {
                isShadowCaster = false
                isShadowReceiver = false
              }

              val node = Node()
              node.name = ARDeviceNodeType.IrRightDetectionRange.nodeName
              node.renderable = shape
              node.isEnabled = isHiddenRightDetectionRange.not()
              node.setParent(rootBaseNode)
            }
        }
        
        // Adding Rendering for Camera
        if (arDeviceData is ARCamViewingAngle) {
          // This block repeats the IR rendering with the camera fields and camera node types. The
          // two type checks are separate ifs, so data that is both kinds gets both sets of nodes
          // on the same root.
          val camOverAllRangeHeight = deviceHeight + arDeviceData.camInstallationHeightOffset

          // Generating Cam Scan Range Triangle Coordinates
          val camScanTriangleCoordinate3D = Coordinate3DCalculator.calculateTriangleCoordinate3D(
            installHeight = camOverAllRangeHeight,
            minVerticalAngle = arDeviceData.camMinVerticalAngle,
            maxVerticalAngle = arDeviceData.camMaxVerticalAngle,
            maxVisualRange = arDeviceData.camMaxVisualRange
          )

          // Draw Cam Scan Detection Range Triangle
          MaterialFactory
            .makeTransparentWithColor(context, ARDeviceNodeType.CamScanDetectionRange.color)
            .thenAccept { material ->
              val shape = ARCustomShapeFactory.makeTriangle(
                point1 = camScanTriangleCoordinate3D.point1Vector3,
                point2 = camScanTriangleCoordinate3D.point2Vector3,
                point3 = camScanTriangleCoordinate3D.point3Vector3,
                material = material
              )

              shape.apply {
                isShadowCaster = false
                isShadowReceiver = false
              }

              val node = Node()
              node.name = ARDeviceNodeType.CamScanDetectionRange.nodeName
              node.renderable = shape
              // The camera scan triangle uses the same scan flag as the IR one.
              node.isEnabled = isHiddenScanDetectionRange.not()
              node.setParent(rootBaseNode)

              // Same sweep as the IR fan: with a camera horizontal angle of 60, the fan swings
              // between -30 and +30 degrees.
              val halfHorizontalAngle = (arDeviceData.camHorizontalAngle/2).toDouble()

              val fromOrientation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), -halfHorizontalAngle.toFloat())
              val toOrientation = Quaternion.axisAngle(Vector3(0f, 1f, 0f), 0f)
              val toOrientation2 = Quaternion.axisAngle(Vector3(0f, 1f, 0f), halfHorizontalAngle.toFloat())

              val animator = ObjectAnimator()
              animator.setObjectValues(fromOrientation, toOrientation, toOrientation2)

              // Reflection on the property name again relies on Node's localRotation setter.
              animator.setPropertyName("localRotation")
              animator.setEvaluator(QuaternionEvaluator())

              //  Allow rotationAnimation to interpolate between the rotations infinitely in reverse.
              animator.repeatCount = ObjectAnimator.INFINITE
              // Back-and-forth sweep, two seconds per pass, as for the IR fan.
              animator.repeatMode = ObjectAnimator.REVERSE
              animator.duration = 2000L

              animator.target = node
              animator.interpolator = LinearInterpolator()
              // Auto-cancel applies per target and property, so the IR and camera animators, which
              // target different nodes, do not cancel each other.
              animator.setAutoCancel(true)

              animator.start()
            }

          // Generating Cam Up/Down/Left/Right Detection Range Pyramid Coordinates
          val camDetectionRangePyramidCoordinate3D = Coordinate3DCalculator.calculatePyramidCoordinate3D(
            installHeight = camOverAllRangeHeight,
            minVerticalAngle = arDeviceData.camMinVerticalAngle,
            maxVerticalAngle = arDeviceData.camMaxVerticalAngle,
            horizontalAngle = arDeviceData.camHorizontalAngle,
            maxVisualRange = arDeviceData.camMaxVisualRange
          )

          // Drawing Cam Up Detection Range
          MaterialFactory
            .makeTransparentWithColor(context, ARDeviceNodeType.CamUpDetectionRange.color)
            .thenAccept { material ->
              val shape = ARCustomShapeFactory.makeTriangle(
                point1 = camDetectionRangePyramidCoordinate3D.apexVector3,
                point2 = camDetectionRangePyramidCoordinate3D.basePoint1Vector3,
                point3 = camDetectionRangePyramidCoordinate3D.basePoint2Vector3,
                material = material
              )

              shape.apply {
                isShadowCaster = false
                isShadowReceiver = false
              }

              val node = Node()
              node.name = ARDeviceNodeType.CamUpDetectionRange.nodeName
              node.renderable = shape
              // Camera faces follow the same base-point order and naming as the IR pyramid.
              node.isEnabled = isHiddenUpDetectionRange.not()
              node.setParent(rootBaseNode)
            }

          // Drawing Cam Left Detection Range
          MaterialFactory
            .makeTransparentWithColor(context, ARDeviceNodeType.CamLeftDetectionRange.color)
            .thenAccept { material ->
              val shape = ARCustomShapeFactory.makeTriangle(
                point1 = camDetectionRangePyramidCoordinate3D.apexVector3,
                point2 = camDetectionRangePyramidCoordinate3D.basePoint2Vector3,
                point3 = camDetectionRangePyramidCoordinate3D.basePoint3Vector3,
                material = material
              )

              shape.apply {
                isShadowCaster = false
                isShadowReceiver = false
              }

              val node = Node()
              node.name = ARDeviceNodeType.CamLeftDetectionRange.nodeName
              node.renderable = shape
              node.isEnabled = isHiddenLeftDetectionRange.not()
              node.setParent(rootBaseNode)
            }

          // Drawing Cam Down Detection Range
          MaterialFactory
            .makeTransparentWithColor(context, ARDeviceNodeType.CamDownDetectionRange.color)
            .thenAccept { material ->
              val shape = ARCustomShapeFactory.makeTriangle(
                point1 = camDetectionRangePyramidCoordinate3D.apexVector3,
                point2 = camDetectionRangePyramidCoordinate3D.basePoint3Vector3,
                point3 = camDetectionRangePyramidCoordinate3D.basePoint4Vector3,
                material = material
              )

              shape.apply {
                isShadowCaster = false
                isShadowReceiver = false
              }

              val node = Node()
              node.name = ARDeviceNodeType.CamDownDetectionRange.nodeName
              node.renderable = shape
              node.isEnabled = isHiddenDownDetectionRange.not()
              node.setParent(rootBaseNode)
            }

          // Drawing Cam Right Detection Range
          MaterialFactory
            .makeTransparentWithColor(context, ARDeviceNodeType.CamRightDetectionRange.color)
            .thenAccept { material ->
              val shape = ARCustomShapeFactory.makeTriangle(
                point1 = camDetectionRangePyramidCoordinate3D.apexVector3,
                point2 = camDetectionRangePyramidCoordinate3D.basePoint4Vector3,
                point3 = camDetectionRangePyramidCoordinate3D.basePoint1Vector3,
                material = material
              )

              shape.apply {
                isShadowCaster = false
                isShadowReceiver = false
              }

              val node = Node()
              node.name = ARDeviceNodeType.CamRightDetectionRange.nodeName
              node.renderable = shape
              node.isEnabled = isHiddenRightDetectionRange.not()
              node.setParent(rootBaseNode)
            }
        }

      // Two gesture hint views are inflated from layouts and float beside the cylinder at one
      // fifth of the height. For a height of 2.4 they sit at y = 0.48.
      ViewRenderable.builder()
        .setView(context, com.garlenex.fourSecure.R.layout.renderable_gesture_rotation)
        .build()
        .thenAccept { viewRenderable ->
          viewRenderable.apply {
            isShadowCaster = false
            isShadowReceiver = false
          }

          val node = Node()

          node.apply {
            name = ARDeviceNodeType.RotationGesture.nodeName
            renderable = viewRenderable
            // Rotation hint on the +x side, 0.15 out in x and z from the cylinder axis.
            localPosition = Vector3(0.15f, deviceHeight/5, 0.15f)
            setParent(rootBaseNode)
          }
        }

      ViewRenderable.builder()
        .setView(context, com.garlenex.fourSecure.R.layout.renderable_gesture_pan)
        .build()
        .thenAccept { viewRenderable ->
          viewRenderable.apply {
            isShadowCaster = false
            isShadowReceiver = false
          }

          val node = Node()

          node.apply {
            name = ARDeviceNodeType.PanGesture.nodeName
            renderable = viewRenderable
            // Pan hint mirrored to the -x side, so the two hints flank the cylinder.
            localPosition = Vector3(-0.15f, deviceHeight/5, 0.15f)
            setParent(rootBaseNode)
          }
        }

      // Returned at once, while every child is still pending. Callers that look up children by
      // name right after this call may not find them yet.
      return rootBaseNode
    }

    /**
     * Draws a straight segment as a cube that is lineWidth square in cross-section and as long as
     * the distance between the points, then attaches it to parentNode once the opaque material is
     * ready.
     */
    private fun addLineBetweenPoints(
      context: Context,
      parentNode: Node,
      name: String,
      vector1: Vector3,
      vector2: Vector3,
      color: Color?,
      lineWidth: Float
    ) {
      val point1 = vector1
      val point2 = vector2

      // Only the length and direction of this difference matter. The cube is symmetric, so the
      // order of the points does not change the result.
      val difference = Vector3.subtract(point1, point2)

      val directionFromTopToBottom = difference.normalized()

      // lookRotation needs an up vector that is not parallel to the direction. A vertical segment
      // such as the height line, from (0,0,0) to (0,h,0), gives the direction (0,-1,0) with x = z
      // = 0, so forward is used instead of up.
      val upVector = if (directionFromTopToBottom.x == 0f && directionFromTopToBottom.z == 0f) Vector3.forward() else Vector3.up()
      // Turns the node so its local z axis lies along the segment, which is the axis the cube is
      // stretched along below.
      val rotationFromAToB = Quaternion.lookRotation(directionFromTopToBottom, upVector)

      MaterialFactory
        .makeOpaqueWithColor(context, color)
        .thenAccept { material ->
          val model = ShapeFactory.makeCube(
            Vector3(lineWidth, lineWidth, difference.length()), Vector3.zero(), material
          )

          model.apply {
            isShadowCaster = false
            isShadowReceiver = false
          }

          val node = Node()

          node.apply {
            // Both corner arms receive the same name, so a lookup by name cannot tell them apart.
            this.name = name
            this.renderable = model
            // Placed at the midpoint so the centred cube reaches exactly to both ends. For
            // (-0.175, 0, 0.175) and the origin, the midpoint is (-0.0875, 0, 0.0875).
            localPosition = Vector3.add(point1, point2).scaled(.5f)
            localRotation = rotationFromAToB
            setParent(parentNode)
          }
      }
    }
  }
}
