/*
 * Declares an exception whose only content is the message given to Exception.
 */
package com.elvivia.android.machines

class Unsealable(why: String) : Exception(why)
