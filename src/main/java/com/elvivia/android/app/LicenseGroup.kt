package com.elvivia.android.app

/** A license id and its full text, paired with every notice that declares it. */
data class LicenseGroup(val license: String, val text: String, val notices: List<Notice>)
