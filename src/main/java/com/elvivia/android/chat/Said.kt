/*
 * Bundles lists of entries and results with optional finished, report, patched and split records
 * and model, effort and context details into one immutable value. Every field defaults to empty or
 * null, so a value carries only the parts that were set.
 */
package com.elvivia.android.chat

data class Said(
    val entries: List<Entry> = emptyList(),
    val results: List<Result> = emptyList(),
    val finished: Finished? = null,
    val report: Report? = null,
    val patched: Patched? = null,
    val split: Split? = null,
    val modelId: String? = null,
    val modelName: String? = null,
    val namedId: String? = null,
    val effort: String? = null,
    val context: Context? = null,
) {
    data class Finished(
        val call: String,
        val status: Subagent.Status,
        val tokens: Long?,
        val calls: Int?,
        val durationMs: Long?,
    )

    data class Patched(
        val hunks: List<Hunk>,
        val printed: String,
        val failed: Boolean = false,
        val at: String = "",
    )

    data class Report(
        val agent: String,
        val text: String,
    )

    /**
     * Only id, text, isError and at must be given; exit code, agent and hunks stay null unless
     * set.
     */
    data class Result(
        val id: String,
        val text: String,
        val isError: Boolean,
        val at: String,
        val exitCode: Int? = null,
        val agent: String? = null,
        val hunks: List<Hunk>? = null,
    )

    // a call broken into named parts, each with its place among the script's calls
    data class Split(
        val call: String,
        val parts: List<Pair<String, Int>>,
    )
}
