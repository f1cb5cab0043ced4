package com.elvivia.android.machines

/** Seals and opens byte blobs. */
interface Sealer {
    /** Seal `plain`. */
    fun seal(plain: ByteArray): ByteArray

    /** Open a blob made by [seal]. [Unsealable] when unreadable. */
    @Throws(Unsealable::class)
    fun open(sealed: ByteArray): ByteArray
}
