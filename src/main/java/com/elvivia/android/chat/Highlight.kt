/*
 * Scans code once from left to right and returns CodeSpan ranges, each tagged with a token kind.
 * The ranges come from a per-language Lang table, looked up by a lowercased alias. At each
 * position the first matching rule wins: line comment, block comment, quoted text, number, then
 * word. Any other character just advances the cursor. Words become spans only when they are
 * keywords, constants, calls or (where enabled) types, so plain identifiers, whitespace and
 * punctuation stay uncovered. Because the cursor only moves forward, spans come out in order and
 * never overlap.
 */
package com.elvivia.android.chat

/**
 * Splitting on single spaces leaves empty pieces where spaces are doubled, and the filter drops
 * them.
 */
private fun words(list: String) = list.split(' ')
    .filter { it.isNotEmpty() }
    .toSet()

private val go = Lang(
    words(
        "break case chan const continue default defer else fallthrough for func go goto if import interface map " +
            "package range return select struct switch type var",
    ),
    words("true false nil iota"),
    quotes = "\"'`",
)

private val kotlinLang = Lang(
    words(
        "as break class continue do else for fun if in interface is object package return super this throw try " +
            "typealias val var when while import private public internal protected override data sealed enum " +
            "companion const lateinit suspend inline",
    ),
)

private val swift = Lang(
    words(
        "class struct enum protocol extension func var let if else guard switch case default for in while repeat " +
            "return break continue import throw throws try await async init self Self static private public " +
            "internal fileprivate where some any",
    ),
    words("true false nil"),
)

private val js = Lang(
    words(
        "async await break case catch class const continue default delete do else export extends finally for " +
            "from function if import in instanceof let new of return static super switch this throw try typeof var " +
            "void while yield interface type enum implements",
    ),
    words("true false null undefined"),
    quotes = "\"'`",
)

private val java = Lang(
    words(
        "abstract break case catch class continue default do else enum extends final finally for if implements " +
            "import instanceof interface new package private protected public return static super switch this " +
            "throw throws try void while var",
    ),
)

private val c = Lang(
    words(
        "auto break case char const continue default do double else enum extern float for goto if int long " +
            "register return short signed sizeof static struct switch typedef union unsigned void volatile while " +
            "include define",
    ),
    words("true false NULL nullptr"),
)

private val rust = Lang(
    words(
        "as break const continue crate else enum extern fn for if impl in let loop match mod move mut pub ref " +
            "return self Self static struct super trait type unsafe use where while async await dyn",
    ),
    words("true false None Some Ok Err"),
)

private val python = Lang(
    words(
        "and as assert async await break class continue def del elif else except finally for from global if " +
            "import in is lambda nonlocal not or pass raise return try while with yield",
    ),
    words("True False None"),
    line = listOf("#"),
    block = false,
)

/**
 * With anyCase off, a word matches only in its exact case, so "IF" is not a keyword here.
 */
private val shell = Lang(
    words("if then else elif fi for in do done while until case esac function return export local set unset echo exit"),
    emptySet(),
    line = listOf("#"),
    block = false,
    anyCase = false,
)

/**
 * Words are lowercased before lookup, so "SELECT" and "Select" both match "select". With types on,
 * a capitalized word that is neither keyword, constant nor call, such as "Users", becomes a Type
 * span.
 */
private val sql = Lang(
    words(
        "select from where and or not insert into values update set delete create table index on primary key " +
            "references alter add drop if exists as join left right inner outer group by order limit offset " +
            "having distinct union all begin commit rollback default unique constraint foreign check in is like " +
            "returning with desc asc bigint int integer text varchar boolean timestamptz timestamp serial",
    ),
    words("true false null now"),
    line = listOf("--"),
    block = true,
    quotes = "'",
    anyCase = true,
    types = true,
)

/**
 * With no line prefixes and no block comments, "//" and "#" are scanned as ordinary characters.
 */
private val json = Lang(emptySet(), words("true false null"), line = emptyList(), block = false, quotes = "\"", anyCase = false)

private val yaml = Lang(emptySet(), words("true false null yes no"), line = listOf("#"), block = false, anyCase = false)

/**
 * Keys are compared against the lowercased request, so they must stay lowercase. Several aliases
 * share one table: "tsx" and "typescript" both get the JavaScript rules, and "toml" gets the YAML
 * rules.
 */
private val languages = mapOf(
    "go" to go, "golang" to go,
    "kotlin" to kotlinLang, "kt" to kotlinLang, "kts" to kotlinLang,
    "swift" to swift,
    "js" to js, "javascript" to js, "jsx" to js, "mjs" to js, "typescript" to js, "ts" to js, "tsx" to js,
    "java" to java,
    "c" to c, "h" to c, "cpp" to c, "cc" to c, "c++" to c,
    "rust" to rust, "rs" to rust,
    "python" to python, "py" to python,
    "sh" to shell, "bash" to shell, "zsh" to shell, "shell" to shell, "console" to shell,
    "sql" to sql,
    "json" to json,
    "yaml" to yaml, "yml" to yaml, "toml" to yaml,
)

/**
 * A simple tokenizer for code: keywords and constants of the named language, comments, quoted content, numbers,
 * function calls and types. Unknown languages get no spans.
 */
fun codeTokens(code: String, language: String): List<CodeSpan> {
    // An unknown alias returns before any scanning.
    val lang = languages[language.lowercase()] ?: return emptyList()
    val spans = mutableListOf<CodeSpan>()
    var i = 0
    while (i < code.length) {
        val char = code[i]
        val start = i
        when {
            // The span stops before the newline. For "# a\nb" the span is 0..3, and the newline is
            // scanned next.
            lang.line.any { code.startsWith(it, i) } -> {
                i = code.indexOf('\n', i).let { if (it < 0) code.length else it }
                spans.add(CodeSpan(start, i, CodeToken.Comment))
            }
            lang.block && code.startsWith("/*", i) -> {
                val end = code.indexOf("*/", i + 2)
                i = if (end < 0) code.length else end + 2
                spans.add(CodeSpan(start, i, CodeToken.Comment))
            }
            char in lang.quotes -> {
                // Backslash escapes skip the next character; strings don't span lines except backtick ones.
                i++
                while (i < code.length && code[i] != char && (code[i] != '\n' || char == '`')) {
                    // A trailing backslash can push i past the end. For `"a\` the cursor reaches 4
                    // on a length of 3.
                    i += if (code[i] == '\\') 2 else 1
                }
                // This steps past the closing quote and clamps to the length. A string cut off by
                // a newline keeps that newline: "'ab\nc" spans 0..4.
                i = (i + 1).coerceAtMost(code.length)
                spans.add(CodeSpan(start, i, CodeToken.String))
            }
            char.isDigit() -> {
                // Letters, dots and underscores continue a number, so "0x1F", "1_000" and "3.14f"
                // each form one span.
                while (i < code.length && (code[i].isLetterOrDigit() || code[i] == '.' || code[i] == '_')) i++
                spans.add(CodeSpan(start, i, CodeToken.Number))
            }
            char.isLetter() || char == '_' -> {
                while (i < code.length && (code[i].isLetterOrDigit() || code[i] == '_')) i++
                val word = code.substring(start, i)
                // This lowercases only the lookup key; the type check below still reads the
                // original word.
                val key = if (lang.anyCase) word.lowercase() else word
                when {
                    // Keywords are checked first, so a word in both sets is tagged as a Keyword.
                    key in lang.keywords -> spans.add(CodeSpan(start, i, CodeToken.Keyword))
                    key in lang.constants -> spans.add(CodeSpan(start, i, CodeToken.Constant))
                    // A word followed by an opening parenthesis reads as a call; capitalized ones as a type name.
                    code.getOrNull(i) == '(' -> spans.add(CodeSpan(start, i, CodeToken.Function))
                    // The word is never empty here, because it starts with a letter or underscore.
                    // A leading underscore, as in "_Foo", is not uppercase, so it never reads as a
                    // type.
                    lang.types && word.first().isUpperCase() -> spans.add(CodeSpan(start, i, CodeToken.Type))
                }
            }
            else -> i++
        }
    }
    // Positions not covered by any span carry no token kind.
    return spans
}
