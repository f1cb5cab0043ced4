package com.elvivia.android.core

/**
 * CoreError is a failure reported by the core, carrying its code,
 * kind and hint.
 */
class CoreError(val code: Int, override val message: String, val kind: String, val hint: String)
    : Exception(
    if (kind.isEmpty()) "herdr-core: $message" else "herdr-core: $message ($kind)",
)
