package com.elvivia.android.app

import com.elvivia.android.arrangement.Option

/** A question and the options it offers. */
internal data class Prompt(val question: String, val options: List<Option>)
