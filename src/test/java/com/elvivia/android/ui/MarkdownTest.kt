/*
 * Renders markdown replies in a plain activity by passing the parts from shown to SaidPart. The
 * first test checks a heading, list items with emphasis and a checked task, a link annotation,
 * table cells, and a code block with its language. The second puts a recording MermaidPictures
 * into LocalMermaid and changes the reply state, to check that the drawer is asked once for each
 * diagram source.
 */
package com.elvivia.android.ui

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.text.LinkAnnotation
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MarkdownTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun aReplyRendersItsHeadingListLinkTableAndCode() {
        // trimIndent removes the shared indentation. Otherwise every line would start with four
        // spaces, which markdown reads as an indented code block.
        val reply = """
            # Release plan

            - build the *app*
            - [x] run the tests

            See [the guide](https://example.com/guide) first.

            | Step | Owner |
            |------|------:|
            | ship | Ada   |

            ```kotlin
            val answer = 42
            ```
        """.trimIndent()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            Theme(null) {
                // shown splits the reply into parts using the theme's text ink, and each part is
                // drawn by SaidPart in one column.
                Column { shown(reply, textInk(LocalTokens.current)).forEach { SaidPart(it) } }
            }
        }
        compose.onNodeWithText("Release plan").assertExists()
        // The asterisks around "app" do not appear in the node's text.
        compose.onNodeWithText("build the app").assertExists()
        compose.onNodeWithText("run the tests").assertExists()
        compose.onNodeWithContentDescription("done").assertExists() // the checked task box
        val link = compose.onNodeWithText("See the guide first.").fetchSemanticsNode()
            .config[SemanticsProperties.Text].single()
        assertEquals(listOf("https://example.com/guide"),
            link.getLinkAnnotations(0, link.length).map { (it.item as LinkAnnotation.Url).url })
        listOf("Step", "Owner", "ship", "Ada").forEach { compose.onNodeWithText(it).assertExists() }
        // The fence's language name appears as its own text node.
        compose.onNodeWithText("kotlin").assertExists()
        compose.onNodeWithText("val answer = 42").assertExists()
    }

    @Test fun anEditedDiagramAsksForThePictureOfItsNewSource() {
        val asked = mutableListOf<String>()
        val pictures = MermaidPictures(object : MermaidDrawer<ImageBitmap?> {
            // Each draw records its source and returns a 4×4 bitmap, so a picture always exists to
            // show.
            override suspend fun draw(source: String, dark: Boolean): ImageBitmap? = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).asImageBitmap().also { asked += source }
        })
        // Because the reply is held in state, assigning a new string recomposes the content.
        var reply by mutableStateOf("```mermaid\ngraph TD; A-->B\n```")
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            Theme(null) {
                CompositionLocalProvider(LocalMermaid provides pictures) {
                    Column { shown(reply, textInk(LocalTokens.current)).forEach { SaidPart(it) } }
                }
            }
        }
        compose.onNodeWithContentDescription("Diagram").assertExists()
        reply = "```mermaid\ngraph TD; A-->C\n```"
        compose.waitForIdle()
        // Exactly one draw per source, in order, proves the edited source was drawn and the first
        // one was not drawn twice. The trim removes any line breaks around a source.
        assertEquals(listOf("graph TD; A-->B", "graph TD; A-->C"), asked.map { it.trim() })
    }
}
