package com.elvivia.android.core

/**
 * Mux frame kinds, each with its numeric wire code.
 */
enum class Kind(val code: Int) {
    /**
     * Codes go on the wire, so changing one breaks existing peers.
     */
    Data(0),
    Credit(1),
    Close(2),
    Resize(3),
    Focus(4),
    Facts(5),
}
