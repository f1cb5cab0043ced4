package com.elvivia.android.ui

import java.security.MessageDigest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The pictures a [MermaidDrawer] makes, kept so that each diagram is drawn once and every later
 * read of the same source (in the same light or dark look) shares what was drawn.
 *
 * The store holds a bounded number of pictures, the most recently used, and forgets the rest;
 * a forgotten one costs one redraw if it is reached again.
 */
class MermaidPictures<P>(private val drawer: MermaidDrawer<P>) {

    /**
     * The wrapper lets a null picture be kept and told apart from a miss.
     */
    class Drawn<P>(val picture: P)

    /**
     * Access order (true) makes every read move an entry to the newest end, so the eldest is the
     * least recently used. The 33rd picture evicts one.
     */
    private val kept = object : LinkedHashMap<String, Drawn<P>>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Drawn<P>>): Boolean =
            size > LIMIT
    }

    /**
     * A Mutex rather than a lock, since a draw suspends while held.
     */
    private val drawing = Mutex()

    /**
     * What the store holds for [source] in the [dark] or light look, or null if it has not been
     * drawn. A picture the drawer made as null is held too.
     */
    fun kept(source: String, dark: Boolean): Drawn<P>? = synchronized(kept) { kept[keyOf(source, dark)] }

    /**
     * The picture to show for [source]: a kept one at once, else one drawn. Draws run one at a
     * time, so two callers meeting the same new source share the draw rather than racing.
     */
    suspend fun picture(source: String, dark: Boolean): P {
        // This fast path skips the mutex, so reads of kept pictures never wait behind a draw.
        kept(source, dark)?.let { return it.picture }
        return drawing.withLock {
            // Checked again because another caller may have drawn it while this one waited.
            // A kept null picture is a hit too, so it is read through its Drawn.
            (kept(source, dark) ?: Drawn(drawer.draw(source, dark))
                .also { drawn -> synchronized(kept) { kept[keyOf(source, dark)] = drawn } }).picture
        }
    }

    private companion object {
        /** How many pictures the store holds at most. */
        const val LIMIT = 32

        /** The SHA-256 of [source] in hex, tagged with the look it was drawn for. */
        fun keyOf(source: String, dark: Boolean): String =
            MessageDigest.getInstance("SHA-256").digest(source.toByteArray())
                .joinToString("") { "%02x".format(it) } + if (dark) ":dark" else ":light"
    }
}
