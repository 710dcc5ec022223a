/*
 * Factory producing TimerTasks whose run calls ApiCommandSender(fragment).doGetAuthExtend(false).
 */
package com.garlenex.fourSecure.drawerMenu.brpd.ota

import com.garlenex.fourSecure.command.ApiCommandSender
import java.util.TimerTask

internal class MTimerTaskLambda(private val fragment: OADFragment) : () -> TimerTask {

    /**
     * Returns a new task per call, because a TimerTask cannot be scheduled twice.
     */
    override fun invoke(): TimerTask {
        return object : TimerTask() {
            override fun run() {
                ApiCommandSender(fragment).doGetAuthExtend(false)
            }
        }
    }
}
