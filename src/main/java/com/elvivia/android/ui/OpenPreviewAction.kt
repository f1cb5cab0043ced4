/*
 * Opens the bound file in previews when invoked, and does nothing while previews is null.
 */
package com.elvivia.android.ui

import com.elvivia.android.preview.PreviewFile

internal class OpenPreviewAction(
    private val previews: Previews?,
    private val file: PreviewFile,
) : () -> Unit {
    override fun invoke() {
        previews?.open(file)
    }
}
