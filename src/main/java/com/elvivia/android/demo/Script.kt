/*
 * Builds the demo's fixed content from one timestamp, `now`, and places every time in it a set
 * number of minutes before that. `layout` is a JSON string that arranges five terminal addresses
 * into three tabs. `samples` pairs a terminal with the program its screen plays at each of those
 * addresses; the four agent samples also get a `Record` transcript, and only the blocked sample
 * gets `Answers`. `migrated` and `finished` are later states for the working and done tabs, and
 * `shell` builds a sample for a tab opened during the demo.
 */
package com.elvivia.android.demo

import com.elvivia.android.core.Foreground
import com.elvivia.android.core.LABEL_TRANSCRIPT
import com.elvivia.android.core.Status
import com.elvivia.android.core.Terminal

/**
 * The fixed content the demo plays: five sample tabs, the records behind them, and the layout
 * that arranges them.
 */
class Script(private val now: Long) {

    /**
     * A single space, `s1`, rooted at `DEMO_FOLDER`, holds three tabs. The first tab splits its
     * root ("row", 58 percent) between pane `p1` and a nested split ("column", 50 percent) of `p2`
     * and `p3`, which show demo1, demo3 and demo2. Values are interpolated without escaping, so
     * names and addresses must not contain quotes or backslashes.
     */
    val layout = run {
        // Builds a one-pane tab whose pane id is "p" plus the address, and which focuses that
        // pane; for example, tab("wrap", "wrap", "demo4") gives pane "pdemo4", terminal "demo4"
        // and focus "pdemo4".
        fun tab(id: String, name: String, address: String) =
            """{"id":"$id","name":"$name","root":{"id":"p$address","terminal":"$address"},"focus":"p$address"}"""

        """{"spaces":[{"id":"s1","folder":"$DEMO_FOLDER","tabs":[${
            listOf(
                """{"id":"inbox","name":"Orders and inbox","root":{"id":"sp1","split":"row","percent":58,"a":{"id":"p1","terminal":"$ADDRESS_BLOCKED"},"b":{"id":"sp2","split":"column","percent":50,"a":{"id":"p2","terminal":"$ADDRESS_WORKING"},"b":{"id":"p3","terminal":"$ADDRESS_SITE"}}},"focus":"p1"}""",
                tab("wrap", "wrap", ADDRESS_DONE),
                tab("seed", "seed", ADDRESS_FAILED),
            ).joinToString(",")
        }]}]}"""
    }

    /**
     * Its detail names the edit that the inbox record leaves waiting under `INBOX_EDIT`, and
     * `QUESTION` is the prompt shown for it.
     */
    private val blocked = Status(
        "blocked", APP, BLOCKED_TITLE, "Claude wants to edit Inbox.swift", "permission",
    )
    /**
     * Progress 45 goes with the "Checking the query plan…" working line that the sample's program
     * shows. `migrated` is the state that follows it.
     */
    private val migrating = Status(
        "working", APP, WORKING_TITLE, "Checking the query plan", progress = 45,
    )

    /** What the migration tab moves on to once its query plan check is done. */
    val migrated = Step(
        Status("done", APP, WORKING_TITLE),
        listOf(
            "  ⎿  Index Scan using orders_customer_created (0.4 ms)",
            "",
            "⏺ The query now takes 0.4 ms, down from 2.1 s. The migration is applied.",
        ),
        null,
    ) { said("The query now takes 0.4 ms, down from 2.1 s. The migration is applied.") }

    /** The selection task's status once it is done. */
    val finished = Status("done", APP, DONE_TITLE)

    /**
     * The order, demo1, demo3, demo2, demo4, demo5, matches the panes in `layout`. Each agent's
     * `statusMs` falls a few minutes before `now`. The site sample has no prompt: its program ends
     * on `siteLog`, with a start line and 150 request lines. Their times run from 10:00 for i = 0
     * to 12:29 for i = 149 (10 + 149 / 60 and 149 % 60), and the paths cycle every five lines.
     */
    val samples = listOf(
        Sample(
            agent(ADDRESS_BLOCKED, BLOCKED_TITLE, INBOX_RECORD, blocked, 3 * MINUTE),
            AgentProgram(reads(INBOX_FILES) + inboxLines(), asking = QUESTION),
            inboxRecord(),
            inboxAnswers(),
        ),
        Sample(
            agent(ADDRESS_WORKING, WORKING_TITLE, MIGRATE_RECORD, migrating, 5 * MINUTE),
            AgentProgram(
                reads(MIGRATE_FILES) + migrateLines(),
                working = "✻ Checking the query plan… (4m 50s · ↓ 14.4k tokens)",
            ),
            migrateRecord(),
        ),
        live(ADDRESS_SITE, SITE_TITLE).copy(
            foreground = Foreground(
                1, "python3.12", listOf("python3", "-m", "http.server"), DEMO_FOLDER,
            ),
        ).let { Sample(it, ShellProgram(siteLog(), null)) },
        Sample(
            agent(
                ADDRESS_DONE, DONE_TITLE, SELECTION_RECORD,
                Status("working", APP, DONE_TITLE), 3 * MINUTE,
            ),
            AgentProgram(reads(SELECTION_FILES) + selectionLines()),
            selectionRecord(),
        ),
        Sample(
            agent(
                ADDRESS_FAILED, FAILED_TITLE, SEED_RECORD,
                Status("error", APP, FAILED_TITLE), 3 * MINUTE,
            ),
            AgentProgram(reads(SEED_FILES) + seedLines()),
            seedRecord(),
        ),
    )

    /** A plain shell for a new demo tab: a page of git history, then a prompt. */
    fun shell(address: String, cwd: String, labels: Map<String, String>) =
        Sample(
            live(address, "Shell").copy(cwd = cwd, labels = labels),
            ShellProgram(shellPast(), PROMPT),
        )

    /** A live terminal running an agent, with the path of its transcript in its labels. */
    private fun agent(address: String, title: String, record: String, status: Status, ago: Long) =
        live(address, title).copy(
            labels = mapOf(LABEL_TRANSCRIPT to record),
            status = status,
            statusMs = now - ago,
            reported = true,
        )

    /**
     * Every terminal is created 20 minutes before `now`, which is earlier than the oldest record
     * start (16 minutes before). Every terminal is also 80 by 24 and sits in `DEMO_FOLDER`;
     * `agent` and `shell` only change fields through `copy`.
     */
    private fun live(address: String, title: String) =
        Terminal(
            address = address, cwd = DEMO_FOLDER, state = "live",
            createdMs = now - 20 * MINUTE, cols = 80, rows = 24, title = title,
        )

    /** Answers to the permission prompt's three choices: both yeses build, the no leaves the file. */
    private fun inboxAnswers(): Answers {
        // Each `Step` gives a status, screen lines, a working line or null, and a trailing lambda
        // that adds to the record. The first step writes the result for `INBOX_EDIT`, so its id
        // must match the last tool call in `inboxRecord`. "Added 9 lines" matches the nine lines
        // of `INBOX_SWIFT`.
        val yes = listOf(
            Step(
                Status("working", APP, BLOCKED_TITLE, "Building the app"),
                listOf("  ⎿  Added 9 lines"),
                "✻ Building the app…",
            ) { result(INBOX_EDIT, "The file Inbox.swift has been created.") },
            Step(
                Status("done", APP, BLOCKED_TITLE),
                listOf("", "⏺ The inbox view is in place, and the app builds."),
                null,
            ) { said("The inbox view is in place, and the app builds.") },
        )
        // The refusal reports its result with `failed = true` and ends with the file unchanged,
        // mirroring the two steps of `yes`.
        val no = listOf(
            Step(
                Status("working", APP, BLOCKED_TITLE, "Stopping"),
                listOf("  ⎿  No changes"),
                "✻ Stopping…",
            ) { result(INBOX_EDIT, "The user said no to this edit.", failed = true) },
            Step(
                Status("done", APP, BLOCKED_TITLE),
                listOf("", "⏺ I left Inbox.swift as it was."),
                null,
            ) { said("I left Inbox.swift as it was.") },
        )
        // The positions follow the three choices in `QUESTION`. Choices 1 and 2 share the same
        // list, so they play the same steps.
        return Answers(yes, yes, no)
    }

    /**
     * The inbox task's record: an earlier finished request, then the inbox request, ending on the
     * edit that waits for permission.
     */
    private fun inboxRecord() =
        Record(INBOX_RECORD, now - 16 * MINUTE).apply {
            // The record starts 16 minutes before `now`. This earlier request finishes in full
            // before the inbox request begins.
            user("Run the migrations in order, and stop the service when one fails.")
            // The snippets in the entries below are Go source, shown as the agent's reasoning and
            // edits.
            thought(
                "`migrate` returns nothing, so `main` cannot tell a failed migration. It has to " +
                    "return the error, and `main` has to stop on it.",
            )
            // Each tool call has an id, and the following `result` call repeats it to pair the
            // output with that call.
            tool("read1", "Read", "file_path" to "$DEMO_FOLDER/migrate.go")
            result("read1", "     1→package main\n     2→\n     3→func migrate() {}\n")
            tool("edit1", "Edit", "file_path" to "$DEMO_FOLDER/migrate.go",
                "old_string" to "func migrate() {}",
                "new_string" to "func migrate() error {\n\treturn apply(\"migrations\")\n}")
            result("edit1", "The file migrate.go has been updated.")
            tool("edit2", "Edit", "file_path" to "$DEMO_FOLDER/main.go",
                "old_string" to "\tmigrate()", "new_string" to "\tif err := migrate(); err != nil {\n\t\tlog.Fatal(err)\n\t}")
            result("edit2", "The file main.go has been updated.")
            tool("test1", "Bash", "command" to "go test ./...", "description" to "Run the tests")
            result("test1", "ok  \tapi\t1.204s")
            said("The migrations now run in order, and the service stops with the error when one fails. `go test ./...` passes.")
            // Moves the time to five minutes before `now`, eleven minutes after the record's
            // start, before the second request.
            at(now - 5 * MINUTE)
            user("Add an inbox view for the phone: agents that need you first, then each machine's spaces and tabs.")
            said("I'll read how the agents are ordered today, then add `Inbox.swift` on top of it.")
            tool("read2", "Read", "file_path" to "$DEMO_FOLDER/Sources/Agents.swift")
            result("read2", "     1→struct Agents {\n     2→    var needsYou: [Agent]\n     3→}\n")
            said("`Agents` already sorts by how much each wants you. The inbox only has to split that list in two.")
            // `old_string` is empty and `new_string` is the whole file, so this edit creates
            // Inbox.swift. No result follows it here; `inboxAnswers` adds one under the same id
            // once a choice is made.
            tool(INBOX_EDIT, "Edit", "file_path" to "$DEMO_FOLDER/Sources/Inbox.swift",
                "old_string" to "", "new_string" to INBOX_SWIFT)
        }

    /** The migration task's record, ending on the query plan check that is still running. */
    private fun migrateRecord() =
        Record(MIGRATE_RECORD, now - 5 * MINUTE).apply {
            // The record starts five minutes before `now`, the same moment as the migrating
            // status.
            user("The orders page is slow. Add an index for its query.")
            tool("grep", "Grep", "pattern" to "FROM orders", "output_mode" to "files_with_matches")
            result("grep", "orders.go")
            said("The slow query scans orders by customer_id. An index on (customer_id, created_at) covers it.")
            tool("psql", "Bash", "command" to "psql -f migrations/0001_init.sql", "description" to "Add the index")
            result("psql", "CREATE INDEX")
            // The "explain" call is left without a result, which matches the status still checking
            // the query plan.
            tool("explain", "Bash", "command" to "psql -c 'EXPLAIN ANALYZE SELECT * FROM orders WHERE customer_id = 7'", "description" to "Check the query plan")
        }

    /** The selection task's record. */
    private fun selectionRecord() =
        Record(SELECTION_RECORD, now - 12 * MINUTE).apply {
            // The record ends on a `said` with no open tool call, while the sample's status is
            // still "working"; `finished` is the done status kept for it.
            user("A selection across wrapped lines copies a newline in the middle of a line.")
            tool("read3", "Read", "file_path" to "$DEMO_FOLDER/selection.go")
            result("read3", "     1→package main\n     2→\n     3→func selected() string { return \"\" }\n")
            tool("edit3", "Edit", "file_path" to "$DEMO_FOLDER/selection.go",
                "old_string" to "return \"\"", "new_string" to "return join(rows)")
            result("edit3", "The file selection.go has been updated.")
            said("Fixed. Wrapped rows now join when a selection crosses them, and copy keeps one line per logical line. Tests pass.")
        }

    /** The failed task's record, with the error the seed ran into. */
    private fun seedRecord() =
        Record(SEED_RECORD, now - 8 * MINUTE).apply {
            // The tool result carries the error text, and the sample's status is "error".
            user("Seed the dev database with the fixtures.")
            tool("seed", "Bash", "command" to "psql -f fixtures/users.sql", "description" to "Seed the users")
            result("seed", "error: relation \"users\" does not exist (fixtures/users.sql:3)")
            said("The seed failed: the users table does not exist yet, so the migrations have to run first.")
        }

    /**
     * Holds the titles, paths and screen text that the members above draw on.
     */
    private companion object {
        const val APP = "claude-code"
        const val BLOCKED_TITLE = "Phone app inbox view"
        const val WORKING_TITLE = "Migrate the database"
        const val DONE_TITLE = "Selection across wrapped lines"
        const val FAILED_TITLE = "Seed fixtures"
        const val SITE_TITLE = "Site preview"

        /**
         * Each path is passed both to `Record` and to the terminal's `LABEL_TRANSCRIPT` label, so
         * the two stay in step.
         */
        const val INBOX_RECORD = "$DEMO_HOME/.claude/projects/api/inbox.jsonl"
        const val MIGRATE_RECORD = "$DEMO_HOME/.claude/projects/api/migrate.jsonl"
        const val SELECTION_RECORD = "$DEMO_HOME/.claude/projects/api/selection.jsonl"
        const val SEED_RECORD = "$DEMO_HOME/.claude/projects/api/seed.jsonl"

        /** The edit the inbox task makes, and the file it creates. */
        const val INBOX_EDIT = "edit_inbox"
        const val INBOX_SWIFT =
            "struct Inbox: View {\n" +
                "    @Environment(Core.self) var core\n\n" +
                "    var body: some View {\n" +
                "        List {\n" +
                "            Section(\"Needs you\") { }\n" +
                "        }\n" +
                "    }\n" +
                "}\n"

        /** Request lines the site preview's log holds. */
        const val LOG_LINES = 150

        /** Passes the reads make over a task's files. */
        const val SESSION_ROUNDS = 6

        /** The prompt a demo shell shows after its past commands. */
        const val PROMPT = "api % "

        /** The permission prompt the blocked tab shows. */
        val QUESTION = listOf(
            " Do you want to make this edit to Inbox.swift?",
            " ❯ 1. Yes",
            "   2. Yes, allow all edits during this session",
            "   3. No, and tell Claude what to do differently",
        )

        /**
         * `reads` prints five screen lines per file on each of six passes. For these eight files
         * that is 6 × 8 × 5 = 240 lines before `inboxLines`.
         */
        val INBOX_FILES = listOf(
            "Sources/Agents.swift", "Sources/AgentRow.swift", "Sources/Herd.swift",
            "Sources/Spaces.swift", "Sources/Machines.swift", "Sources/Status.swift",
            "Tests/AgentsTests.swift", "Tests/HerdTests.swift",
        )
        /**
         * For "main.go" (7 characters, index 5) on pass 1, the read shows 40 + (49 + 13) % 200 =
         * 102 lines, and the finding is `FINDINGS[(5 + 1) % 6]`, the first one. Counts always stay
         * between 40 and 239.
         */
        val MIGRATE_FILES = listOf(
            "orders.go", "customers.go", "db.go", "migrate.go",
            "migrations/0001_init.sql", "main.go", "orders_test.go",
        )
        /**
         * Six files give 6 × 6 × 5 = 180 read lines.
         */
        val SELECTION_FILES = listOf(
            "selection.go", "screen.go", "wrap.go", "copy.go",
            "selection_test.go", "wrap_test.go",
        )
        /**
         * Four files give 6 × 4 × 5 = 120 read lines.
         */
        val SEED_FILES = listOf(
            "fixtures/users.sql", "fixtures/orders.sql", "seed.go", "seed_test.go",
        )

        /** The verdicts the reads end in, cycled per file. */
        val FINDINGS = listOf(
            "Nothing else depends on this one.",
            "This holds what the change needs, so I'll keep its shape.",
            "Its tests cover the ordinary case but not the edge of it.",
            "This is older than the rest, and only one caller is left.",
            "The names here are the ones the rest of the code uses.",
            "This one can stay as it is.",
        )

        /** Passes over a file set: every file opened, each ended with a finding. */
        fun reads(files: List<String>): List<String> =
            (1..SESSION_ROUNDS).flatMap { pass ->
                files.flatMapIndexed { index, file ->
                    listOf(
                        "⏺ Read($file)",
                        "  ⎿  Read ${40 + (file.length * 7 + pass * 13) % 200} lines",
                        "",
                        "⏺ ${FINDINGS[(index + pass) % FINDINGS.size]}",
                        "",
                    )
                }
            }

        /** Edits and commands after the inbox task's reads. */
        fun inboxLines() = listOf(
            "⏺ Agents already sorts by how much each wants you. The inbox only has to split that " +
                "list in two: those that need you, then each machine's tree.",
            "",
            "⏺ Update(Sources/Inbox.swift)",
            "     + struct Inbox: View {",
            "     +     @Environment(Core.self) var core",
            "     +     var body: some View {",
            "     +         List {",
            "     +             Section(\"Needs you\") { … }",
            "     … 4 more",
        )

        /**
         * Ends on the EXPLAIN command with no output line, in step with the open "explain" call in
         * `migrateRecord`.
         */
        fun migrateLines() = listOf(
            "⏺ The slow query scans orders by customer_id. An index on (customer_id, created_at) " +
                "covers it.",
            "",
            "⏺ Bash(psql -f migrations/0001_init.sql)",
            "  ⎿  CREATE INDEX",
            "",
            "⏺ Bash(psql -c 'EXPLAIN ANALYZE SELECT * FROM orders WHERE customer_id = 7')",
        )

        /**
         * A single line, the same text as the record's closing `said`.
         */
        fun selectionLines() = listOf(
            "⏺ Fixed. Wrapped rows now join when a selection crosses them, and copy keeps one line " +
                "per logical line. Tests pass.",
        )

        /**
         * Mirrors `seedRecord`: the same command, error and closing remark.
         */
        fun seedLines() = listOf(
            "⏺ Bash(psql -f fixtures/users.sql)",
            "  ⎿  error: relation \"users\" does not exist (fixtures/users.sql:3)",
            "",
            "⏺ The seed failed: the users table does not exist yet, so the migrations have to run " +
                "first.",
        )

        /** The site preview's http.server log: a start line, then request lines. */
        fun siteLog(): List<String> = listOf("Serving HTTP on 127.0.0.1 port 63642 ...") + List(LOG_LINES) { i ->
            val path = listOf("/", "/app.css", "/app.js", "/docs/", "/logo.svg")[i % 5]
            "127.0.0.1 - - [15/Jan/2026 ${"%02d:%02d".format(10 + i / 60, i % 60)}:12] \"GET $path HTTP/1.1\" 200 -"
        }

        /** The git log a demo shell shows before its prompt. */
        fun shellPast(): List<String> = listOf("api % git log --oneline -40") + List(SHELL_LINES) { i ->
            "%07x %s".format(
                10731409 + i * 4099,
                listOf("Add the index for orders", "Stop the service when a migration fails",
                    "Keep one line per logical line", "Seed the users first", "Split the inbox in two")[i % 5],
            )
        }

        /**
         * `shellPast` makes this many commit lines, matching the "-40" in its first line. Each
         * hash grows by 4099 per line and is printed as at least seven hex digits, and the
         * messages repeat every five lines.
         */
        const val SHELL_LINES = 40
    }
}
