package com.garlenex.fourSecure

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.robolectric.RuntimeEnvironment
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the phone app as its host does: Robolectric builds the Application the manifest names,
 * then the launcher activity the manifest names, against the portal stand-in. Prints what the
 * screen shows and saves target/phone-start.png. Run: mvn -q test -Dtest=PhoneStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneStart : AppTest() {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, launch).setup().get()
        Screen.waitUntil(2000) { false }
        println("Application: ${context.javaClass.name}; launcher: ${cls.name}")
        println("Screen shows: " + Screen.texts(activity))
        screenshot(activity.window.decorView, File("target/phone-start.png"))
    }

    companion object {
        fun screenshot(view: View, file: File) {
            try {
                val w = if (view.width > 0) view.width else 480
                val h = if (view.height > 0) view.height else 800
                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: $file")
            } catch (e: Throwable) {
                println("No screenshot here: $e")
            }
        }
    }
}
