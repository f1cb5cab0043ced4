package com.elvivia.android.terminal

/** Terminal text sizes in dp, each with its label. */
enum class TextSize(val dp: Float, val label: String) {
    Small(13f, "Small"),
    Medium(14f, "Medium"),
    Large(16f, "Large"),
    ExtraLarge(18f, "Extra Large"),
    ;

    /**
     * Null past either end, at Small or at ExtraLarge; declaration order sets the steps.
     */
    val smaller get() = entries.getOrNull(ordinal - 1)
    val larger get() = entries.getOrNull(ordinal + 1)

    companion object {
        // A null or unknown name falls back to Medium.
        fun kept(name: String?) = entries.firstOrNull { it.name == name } ?: Medium
    }
}
