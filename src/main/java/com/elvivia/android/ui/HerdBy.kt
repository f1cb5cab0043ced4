package com.elvivia.android.ui

// How the herd is grouped; each choice carries its display title.
enum class HerdBy(val title: String) { State("By state"), Space("By space") }
