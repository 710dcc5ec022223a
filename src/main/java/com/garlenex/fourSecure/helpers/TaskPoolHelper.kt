package com.garlenex.fourSecure.helpers

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs tasks off the main thread. Tasks with the same id run one after another, in the order
 * they were added, on that id's own thread; tasks with different ids run side by side.
 */
object TaskPoolHelper {

    abstract class RunnableTask(val mTaskID: String) : Runnable

    private val mPools = HashMap<String, ExecutorService>()

    fun addTask(task: RunnableTask) {
        val pool = synchronized(mPools) {
            mPools.getOrPut(task.mTaskID) { Executors.newSingleThreadExecutor() }
        }
        pool.execute(task)
    }
}
