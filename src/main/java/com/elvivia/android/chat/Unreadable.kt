/*
 * Defines an exception type that carries only a message string, with no cause.
 */
package com.elvivia.android.chat

class Unreadable(message: String) : Exception(message)
