package com.elvivia.android.terminal

import java.util.HashMap
import java.util.LinkedHashMap

/* Values by key in access order. Beyond the limit, the least recently
 * used keys that are not shown are dropped. */
class Newest<V>(private val limit: Int) {
    private val values = LinkedHashMap<String, V>(16, .75f, true)
    private val shown = HashMap<String, Int>()

    fun of(key: String, make: () -> V): V =
        values.getOrPut(key, make).also { trim() }

    /* Counts how often a key is shown; shown keys are never removed. */
    fun show(key: String) {
        shown[key] = (shown[key] ?: 0) + 1
    }

    fun leave(key: String) {
        val left = (shown[key] ?: 1) - 1
        if (left == 0) shown.remove(key) else shown[key] = left
        trim()
    }

    fun removeIf(goes: (String, V) -> Boolean) {
        values.entries.removeAll { (key, value) ->
            key !in shown && goes(key, value)
        }
    }

    operator fun get(key: String) = values[key]

    private fun trim() {
        val excess = values.size - limit
        if (excess > 0) {
            values.keys.filter { it !in shown }.take(excess)
                .forEach(values::remove)
        }
    }
}
