/*
 * Pairs a name with its description as a value compared field by field.
 */
package com.elvivia.android.chat

data class Skill(val name: String, val description: String)
