/*
 * Pairs a folder string with a home string, giving them data-class equality, hashing and copy.
 */
package com.elvivia.android.chat

data class Vantage(val folder: String, val home: String)
