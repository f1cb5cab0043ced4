package com.elvivia.android.chat

import kotlinx.serialization.json.JsonElement

// A tool call found in a script: the tool's name and its input, if any.
internal class ScriptCall(val name: String, val input: JsonElement?)
