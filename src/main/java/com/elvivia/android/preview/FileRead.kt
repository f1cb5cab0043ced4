package com.elvivia.android.preview

// The outcome of reading a file for a preview.
sealed interface FileRead {
    class Bytes(val bytes: ByteArray) : FileRead

    data class TooLarge(val size: Long?) : FileRead

    data class Failed(val why: String) : FileRead
}
