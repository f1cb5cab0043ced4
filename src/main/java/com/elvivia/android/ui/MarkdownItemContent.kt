/*
 * Draws one row of a lazy markdown list. A text block becomes a SaidPart whose top padding comes
 * from saidTop, and the first row is flagged to it. A picture block shows its image and opens it
 * in previews when tapped.
 */
package com.elvivia.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvivia.android.preview.PreviewFile

class MarkdownItemContent(
    private val items: List<MarkdownBlock>,
    private val file: PreviewFile,
    private val previews: Previews?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        when (val block = items[i]) {
            is MarkdownBlock.Text -> SaidPart(block.shown, Modifier.padding(top = saidTop(block.shown, i == 0).dp))
            is MarkdownBlock.Picture -> {
                // The picture keeps every other property of the shown file and only swaps in the
                // block's path, so a tap opens exactly the file that is drawn; with no previews
                // the tap does nothing.
                val pictureFile = file.copy(path = block.path)
                Box(Modifier.padding(top = 8.dp)) { FileImage(pictureFile) { previews?.open(pictureFile) } }
            }
        }
    }
}
