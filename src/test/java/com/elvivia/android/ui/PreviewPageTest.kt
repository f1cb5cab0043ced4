/*
 * Drives Previews with files read from an in-memory map. Each open adds to previews.shown, and
 * each shown file is drawn as a PreviewPage. The test checks that a markdown picture is resolved
 * against the document's folder and opens as a second preview, and that after closing it, a plain
 * text file opens at a given line with line numbers.
 */
package com.elvivia.android.ui

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.elvivia.android.preview.FileRead
import com.elvivia.android.preview.PreviewFile
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Previews of a machine's files, read through [Previews]. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewPageTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Real PNG bytes of a 40×30 bitmap, so the picture preview has something it can decode.
     */
    private val picture = ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /**
     * Keyed by absolute path, since the reader below looks files up by the path it is given.
     */
    private val files = mapOf(
        "/w/notes.md" to "# Release notes\n\nThe chart:\n\n![chart](img/chart.png)\n".toByteArray(),
        "/w/img/chart.png" to picture,
        "/w/main.go" to (1..40).joinToString("\n") { "line $it" }.toByteArray(),
    )

    @Test fun markdownShowsItsPicturesAndTextOpensAtItsLine() {
        lateinit var previews: Previews
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            Theme(null) {
                val scope = rememberCoroutineScope()
                // The reader returns the mapped bytes, or Failed("missing") for any other path.
                // remember keeps one Previews across recompositions, and it is assigned during
                // setContent, before open is called.
                previews = remember { Previews({ files[it.path]?.let(FileRead::Bytes) ?: FileRead.Failed("missing") }, { "/home" }, scope) }
                CompositionLocalProvider(LocalPreviews provides previews) {
                    previews.shown.forEach { PreviewPage(it, previews) }
                }
            }
        }
        previews.open(PreviewFile(null, "/w/notes.md", "/w"))
        compose.onNodeWithText("Release notes").assertExists()
        // The picture, resolved beside the document, opens its own preview.
        compose.onNodeWithContentDescription("chart.png").performClick()
        compose.waitForIdle()
        assertEquals(listOf("/w/notes.md", "/w/img/chart.png"), previews.shown.map { it.path })
        // The last Close button belongs to the picture preview, so only that preview is closed.
        compose.onAllNodesWithContentDescription("Close").onLast().performClick()
        // Text of any kind opens at its line, numbered.
        previews.open(PreviewFile(null, "/w/main.go", "/w", line = 30, anyFile = true))
        compose.onNodeWithText("line 30").assertExists()
        // The line number 30 shows as its own text, apart from the line's content.
        compose.onNodeWithText("30").assertExists()
        // The picture is gone and main.go is added after the notes.
        assertEquals(listOf("/w/notes.md", "/w/main.go"), previews.shown.map { it.path })
    }
}
