package com.elvivia.android.app

import android.content.Context
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A licence absent from texts gets a group with empty text instead of failing.
 */
@Serializable
data class Notices(
    /** Licence to its full text. */
    val texts: Map<String, String>,
    val notices: List<Notice>,
) {
    /**
     * Grouped by licence, biggest group first, ties alphabetically by licence.
     */
    fun groups(): List<LicenseGroup> = notices
        .groupBy { it.license }
        .map { (licence, inGroup) ->
            LicenseGroup(
                license = licence,
                text = texts[licence].orEmpty(),
                notices = inGroup,
            )
        }
        .sortedWith(compareByDescending<LicenseGroup> { it.notices.size }.thenBy { it.license })

    companion object {
        // Keys the model doesn't know are skipped instead of failing the parse.
        private val json = Json { ignoreUnknownKeys = true }

        // Malformed JSON or a missing required key throws.
        fun parse(text: String): Notices = json.decodeFromString<Notices>(text)

        // use closes the asset stream even when reading throws.
        fun bundled(context: Context): Notices =
            parse(context.assets.open("licenses/notices.json").bufferedReader().use { it.readText() })
    }
}
