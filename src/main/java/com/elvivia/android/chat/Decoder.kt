/*
 * Declares a decoder that maps one JSON object to a Said, or to null, as each implementation
 * chooses.
 */
package com.elvivia.android.chat

import kotlinx.serialization.json.JsonObject

interface Decoder {
    fun decode(line: JsonObject): Said?
}
