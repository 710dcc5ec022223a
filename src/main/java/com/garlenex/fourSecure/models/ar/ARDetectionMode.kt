/*
 * Maps each detection mode to drawable resources for the IR or camera device type: an idle icon, a
 * pressed icon and an eight-frame scan animation. Each lookup branches first on the device type
 * passed in, then on the receiver mode.
 */
package com.garlenex.fourSecure.models.ar

import com.garlenex.fourSecure.R

enum class ARDetectionMode {
	Scan,
	UpRange,
	DownRange,
	LeftRange,
	RightRange;

	/**
	 * The when branches are exhaustive over both enums, so adding a mode or a device type forces a
	 * new branch here and in the two sibling lookups.
	 */
	fun getNormalImageResId(arDeviceType: ARDeviceType): Int{
		return when (arDeviceType) {
			ARDeviceType.IR -> {
				when (this) {
					Scan -> R.drawable.ar_ic_scan_disable
					UpRange -> R.drawable.ar_ic_up
					DownRange -> R.drawable.ar_ic_down
					LeftRange -> R.drawable.ar_ic_left
					RightRange -> R.drawable.ar_ic_right
				}
			}
			ARDeviceType.Cam -> {
				when (this) {
					Scan -> R.drawable.ar_ic_cam_scan_disable
					UpRange -> R.drawable.ar_ic_cam_up
					DownRange -> R.drawable.ar_ic_cam_down
					LeftRange -> R.drawable.ar_ic_cam_left
					RightRange -> R.drawable.ar_ic_cam_right
				}
			}
		}
	}

	/**
	 * Scan has no pressed variant: it returns the same disabled icon as getNormalImageResId, so
	 * selecting Scan leaves its icon unchanged.
	 */
	fun getSelectedImageResId(arDeviceType: ARDeviceType): Int{
		return when (arDeviceType) {
			ARDeviceType.IR -> {
				when (this) {
					Scan -> R.drawable.ar_ic_scan_disable
					UpRange -> R.drawable.ar_ic_up_pressed
					DownRange -> R.drawable.ar_ic_down_pressed
					LeftRange -> R.drawable.ar_ic_left_pressed
					RightRange -> R.drawable.ar_ic_right_pressed
				}
			}
			ARDeviceType.Cam -> {
				when (this) {
					Scan -> R.drawable.ar_ic_cam_scan_disable
					UpRange -> R.drawable.ar_ic_cam_up_pressed
					DownRange -> R.drawable.ar_ic_cam_down_pressed
					LeftRange -> R.drawable.ar_ic_cam_left_pressed
					RightRange -> R.drawable.ar_ic_cam_right_pressed
				}
			}
		}
	}

	/**
	 * The frames depend only on the device type, never on the receiver mode, and arrayListOf
	 * builds a new list on each call, so a caller can modify its copy freely.
	 */
	fun getAnimationImagesResIds(arDeviceType: ARDeviceType): ArrayList<Int> {
		return when (arDeviceType) {
			ARDeviceType.IR -> {
				arrayListOf(
						R.drawable.ar_ir_scan_frame1,
						R.drawable.ar_ir_scan_frame2,
						R.drawable.ar_ir_scan_frame3,
						R.drawable.ar_ir_scan_frame4,
						R.drawable.ar_ir_scan_frame5,
						R.drawable.ar_ir_scan_frame6,
						R.drawable.ar_ir_scan_frame7,
						R.drawable.ar_ir_scan_frame8
				)
			}
			ARDeviceType.Cam -> {
				arrayListOf(
						R.drawable.ar_cam_scan_frame1,
						R.drawable.ar_cam_scan_frame2,
						R.drawable.ar_cam_scan_frame3,
						R.drawable.ar_cam_scan_frame4,
						R.drawable.ar_cam_scan_frame5,
						R.drawable.ar_cam_scan_frame6,
						R.drawable.ar_cam_scan_frame7,
						R.drawable.ar_cam_scan_frame8
				)
			}
		}
	}

	enum class ARDeviceType {
		IR,
		Cam
	}
}
