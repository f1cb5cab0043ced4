package com.elvivia.android.chat

/**
 * Discover the skills of a folder from the frontmatter of each skill file. The name falls back to the file's directory;
 * the description is the folded `description` scalar.
 */
object FolderSkills {
    private const val SEPARATOR = "\u0000"

    /** The command printing the frontmatter of the folder's skill files. */
    val command: String = "for f in \"\$1\"/.claude/skills/*/SKILL.md \"\$HOME\"/.claude/skills/*/SKILL.md; do " +
        "[ -f \"\$f\" ] || continue; printf '\\0%s\\n' \"\$f\"; sed -n '1,/^---/p' \"\$f\"; done"

    /** The skills of the folder, only the first one of each name kept. */
    fun parse(output: String): List<Skill> {
        val seen = LinkedHashSet<String>()
        return output.split(SEPARATOR).drop(1).mapNotNull {
            val lines = it.split('\n')
            val stem = lines[0].substringBeforeLast('/').substringAfterLast('/')
            val (skillName, description) = frontMatter(lines.drop(1))
            Skill(name = skillName.ifEmpty { stem }, description = description)
        }.filter { seen.add(it.name) }
    }

    /** The `name` scalar and the folded `description` of one file's frontmatter, both blank without a frontmatter block. */
    private fun frontMatter(lines: List<String>): Pair<String, String> {
        if (lines.firstOrNull()?.replace("\uFEFF", "")?.trim() != "---") return "" to ""
        var name = ""
        val words = mutableListOf<String>()
        var inside = false
        for (line in lines.drop(1)) {
            val trimmed = line.trim()
            if (trimmed == "---") break
            val folded = line.startsWith(" ") || line.startsWith("\t")
            when {
                // Continuation lines of the description, indented or blank.
                inside && (folded || trimmed.isEmpty()) -> words.add(trimmed)
                // A top-level key ends any description before it.
                !folded -> when (line.substringBefore(':')) {
                    "name" -> {
                        name = scalar(line.substringAfter(':', "").trim())
                        inside = false
                    }
                    "description" -> {
                        val value = line.substringAfter(':', "").trim()
                        // Block scalar indicators carry no text; the folded lines follow.
                        if (!value.startsWith(">") && !value.startsWith("|")) words.add(value)
                        inside = true
                    }
                    else -> inside = false
                }
                // Indented lines outside the description belong to other keys.
                else -> inside = false
            }
        }
        return name to scalar(words.joinToString(" ").split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" "))
    }

    /** A plain or quoted YAML scalar, its quotes and any trailing ` #` comment dropped. */
    private fun scalar(value: String): String {
        val text = value.trim()
        if (text.length >= 2 && (text[0] == '"' || text[0] == '\'') && text.last() == text[0]) {
            val inner = text.substring(1, text.length - 1)
            return if (text[0] == '\'') inner.replace("''", "'") else inner.replace("\\\"", "\"")
        }
        val comment = text.indexOf(" #")
        return if (comment < 0) text else text.substring(0, comment).trim()
    }
}
