/*
 * Signals that a requested record is gone.
 */
package com.elvivia.android.chat

class Gone : Exception("The record is gone")
