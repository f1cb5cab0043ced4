package com.elvivia.android.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the bytes so decoding can run later inside a coroutine.
 */
internal class DecodeImage(private val bytes: ByteArray) : suspend CoroutineScope.() -> ImageBitmap {
    override suspend fun invoke(scope: CoroutineScope): ImageBitmap {
        return decodeImage(bytes)
    }
}
