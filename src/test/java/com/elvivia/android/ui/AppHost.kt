package com.elvivia.android.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.startup.InitializationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.elvivia.android.app.MainActivity
import com.elvivia.android.host.AndroidKeyStoreStandIn
import java.io.File
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.robolectric.Robolectric

typealias Host = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * MainActivity under Robolectric as the app's host, with what a phone has before it starts: the
 * Android Keystore (its stand-in), and androidx startup's provider, which Robolectric does not
 * start by itself (it starts ProcessLifecycleOwner, which tells the model the app is on screen).
 */
class AppHost {
    val compose: Host = createAndroidComposeRule<MainActivity>()
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreStandIn.install()
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.elvivia.android.androidx-startup")
        }
    }).around(compose)
}

/** Waits until some node shows [text]. */
fun Host.waitForText(text: String, substring: Boolean = false, millis: Long = 20_000) =
    waitUntil(millis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Presses Ctrl (with Shift when [shift]) and [key] on the activity, as a hardware keyboard does. */
fun Host.ctrl(key: Int, shift: Boolean = false) {
    val meta = KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON or (if (shift) KeyEvent.META_SHIFT_ON else 0)
    runOnUiThread {
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, meta))
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0, meta))
    }
    waitForIdle()
}

/** Draws the activity's window into target/start/[name].png. */
fun Host.picture(name: String) {
    waitForIdle()
    val view = activity.window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val file = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
