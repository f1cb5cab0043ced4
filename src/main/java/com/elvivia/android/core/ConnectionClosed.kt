package com.elvivia.android.core

/** Raised when the connection to the core is closed. */
class ConnectionClosed(cause: Throwable? = null) :
    Exception("herdr-core: connection closed", cause)
