package com.elvivia.android.app

import com.elvivia.android.core.Status

/** What the app saw of a session: the screen's text and its status, if known. */
data class Seen(val screen: String, val status: Status?)
