package com.elvivia.android.core

/** Close `stream`, returning the outcome as a [Result]. */
internal suspend fun Viewer.runClose(stream: Stream): Result<Unit> = runCatching { stream.close() }
