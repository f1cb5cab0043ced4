package com.elvivia.android.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope

/** The picture in [bytes], or null when they hold no image the platform can decode. */
internal fun decodeImage(bytes: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()

/**
 * Holds the bytes so decoding can run later inside a coroutine.
 */
internal class DecodeImage(private val bytes: ByteArray) : suspend (CoroutineScope) -> ImageBitmap? {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap? {
        return decodeImage(bytes)
    }
}
