package com.elvivia.android.ui

import android.util.LruCache
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.ImageBitmap
import com.elvivia.android.preview.FileRead
import com.elvivia.android.preview.PreviewFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Previews(
  val read: suspend (PreviewFile) -> FileRead,
  val home: suspend (String) -> String,
  private val scope: CoroutineScope,
) {
  /** The files with an open preview pane, in the order they were opened. */
  val shown: SnapshotStateList<PreviewFile> = mutableStateListOf()

  /** Decoded pictures keyed by the file; each is sized at four bytes per pixel. */
  private val pictures = object : LruCache<PreviewFile, ImageBitmap>(64 shl 20) {
    // A 1000 by 1000 picture counts as 4,000,000 bytes, so about sixteen fit.
    override fun sizeOf(key: PreviewFile, value: ImageBitmap) =
      value.width * value.height shl 2
  }

  /** Opens a file in its own preview pane, unless it has no kind. */
  fun open(file: PreviewFile) {
    // A file with no kind never gets a pane.
    if (file.kind == null) return
    scope.launch {
      // A `~` path is expanded with the machine's home directory before it is opened.
      val stable =
        if (file.path != "~" && !file.path.startsWith("~/")) file
        else try {
          // Trimming keeps a home of "/home/u/" and the path "~/logs" from joining as
          // "/home/u//logs". A file on no machine has no home, and checkNotNull throws.
          val root = home(checkNotNull(file.machine)).trimEnd('/')
          file.copy(path = root + file.path.drop(1))
        } catch (e: CancellationException) {
          // Cancellation is rethrown so the launch stops with its scope.
          throw e
        } catch (_: Throwable) {
          // Any other failure opens the path unexpanded.
          file
        }
      // The duplicate check runs after expansion, so an expanded path matches a pane already open
      // for it.
      if (shown.none { it.sameAs(stable) }) shown += stable
    }
  }

  fun close(file: PreviewFile) {
    shown.removeAll { it.sameAs(file) }
  }

  /** The decoded picture already in memory; the cache key keeps only what [PreviewFile.sameAs] compares. */
  fun cached(file: PreviewFile): ImageBitmap? =
    pictures[file.copy(folder = "", line = null, anyFile = false)]

  /** Fetches and decodes a picture, caching the result. */
  suspend fun picture(file: PreviewFile): ImageBitmap? {
    cached(file)?.let { return it }
    // Reads that are not bytes give null and cache nothing.
    val bytes = (read(file) as? FileRead.Bytes) ?: return null
    return withContext(Dispatchers.Default) { decodeImage(bytes.bytes) }?.also {
      // The key keeps the machine and path alone, so one picture serves that file from any folder or line.
      pictures.put(file.copy(folder = "", line = null, anyFile = false), it)
    }
  }
}
