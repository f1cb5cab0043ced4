package com.elvivia.android.machines

/**
 * The message is passed unchanged to Exception as its detail message.
 */
class ReachFailed(message: String) : Exception(message)
