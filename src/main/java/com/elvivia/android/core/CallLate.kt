package com.elvivia.android.core

/** Raised when a call to the core got no answer. */
class CallLate(val method: String) : Exception("The core stopped answering")
