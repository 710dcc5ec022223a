package com.garlenex.fourSecure

import android.app.Activity
import android.content.Intent
import com.garlenex.fourSecure.testing.AppTest
import com.garlenex.fourSecure.testing.Screen
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the watch app as its host does: its own Application (WearApplication) and the launcher
 * activity that src/wear/AndroidManifest.xml names, against the portal stand-in. Prints what the
 * screen shows and saves target/wear-start.png. Run: mvn -q test -Dtest=WearStart
 */
@Config(application = WearApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WearStart : AppTest() {
    @Test
    fun start() {
        val activity = launchWatch()
        println("Application: ${RuntimeEnvironment.getApplication().javaClass.name}; launcher: ${activity.javaClass.name}")
        println("Screen shows: " + Screen.texts(activity))
        PhoneStart.screenshot(activity.window.decorView, File("target/wear-start.png"))
    }

    companion object {
        /** The launcher of the watch's own manifest, started with a MAIN/LAUNCHER intent. */
        fun launchWatch(): Activity {
            val manifest = File("src/wear/AndroidManifest.xml").readText()
            val launcher = Regex("""<activity\s+android:name="([^"]+)"[^>]*>\s*<intent-filter>(?:(?!</intent-filter>).)*LAUNCHER""",
                RegexOption.DOT_MATCHES_ALL).find(manifest)!!.groupValues[1]
            val name = if (launcher.startsWith(".")) "com.garlenex.fourSecure$launcher" else launcher
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Activity>
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), name)
            return Robolectric.buildActivity(cls, intent).setup().get().also { Screen.waitUntil(100) { false } }
        }
    }
}
