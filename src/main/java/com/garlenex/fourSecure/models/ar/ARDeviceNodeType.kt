/*
 * Names the kinds of nodes placed in the AR scene for a device and gives each an optional render
 * color. Every node name is the shared root followed by the type's own label, so all names share
 * one prefix and stay distinct. IR detection ranges are green, camera ranges are blue and the two
 * guide lines are red. The device model and the two gesture nodes get no color.
 */
package com.garlenex.fourSecure.models.ar

import com.google.ar.sceneform.rendering.Color

enum class ARDeviceNodeType {
	BaseCylinder,
	CorrectionLine,
	InstallationHeightLine,
	Device,
	IrScanDetectionRange,
	IrUpDetectionRange,
	IrDownDetectionRange,
	IrLeftDetectionRange,
	IrRightDetectionRange,
	CamScanDetectionRange,
	CamUpDetectionRange,
	CamDownDetectionRange,
	CamLeftDetectionRange,
	CamRightDetectionRange,
	RotationGesture,
	PanGesture;

	companion object {
		val rootName = "deviceNode"
	}
	/**
	 * For example, Device yields "deviceNodeDevice".
	 */
	val nodeName: String get() = ARDeviceNodeType.rootName + when(this) {
		BaseCylinder -> "BaseCylinder"
		CorrectionLine -> "CorrectionLine"
		InstallationHeightLine -> "InstallationHeightLine"
		Device -> "Device"
		IrScanDetectionRange -> "IrScanDetectionRange"
		IrUpDetectionRange -> "IrUpDetectionRange"
		IrDownDetectionRange -> "IrDownDetectionRange"
		IrLeftDetectionRange -> "IrLeftDetectionRange"
		IrRightDetectionRange -> "IrRightDetectionRange"
		CamScanDetectionRange -> "CamScanDetectionRange"
		CamUpDetectionRange -> "CamUpDetectionRange"
		CamDownDetectionRange -> "CamDownDetectionRange"
		CamLeftDetectionRange -> "CamLeftDetectionRange"
		CamRightDetectionRange -> "CamRightDetectionRange"
		RotationGesture -> "RotationGesture"
		PanGesture -> "PanGesture"
	}

	/**
	 * A new Color is built on each read. Down ranges use alpha 0.5, more opaque than the 0.1 of
	 * the other ranges. The three-argument form is opaque, and the base cylinder is fully
	 * transparent.
	 */
	val color: Color? get() {
		return when (this) {
			BaseCylinder -> Color(0f,0f,0f,0f)
			CorrectionLine -> Color(1f,0f,0f)
			InstallationHeightLine -> Color(1f,0f,0f)
			IrScanDetectionRange,
			IrUpDetectionRange,
			IrLeftDetectionRange,
			IrRightDetectionRange -> Color(0f,1f,0f,0.1f)
			IrDownDetectionRange -> Color(0f,1f,0f,0.5f)
			CamScanDetectionRange,
			CamUpDetectionRange,
			CamLeftDetectionRange,
			CamRightDetectionRange -> Color(0f,0f,1f,0.1f)
			CamDownDetectionRange -> Color(0f,0f,1f,0.5f)
			else -> null
		}
	}
}
