/*
 * Writes Claude Code and Codex JSONL records to a temporary file and opens each through an
 * OpenRecord over a Tail that runs its commands with runHere. It checks the turns, steps, tool
 * calls, edits, subagents and setup decoded from them, and the on-demand reading of earlier turns
 * when the first read covers only part of the file.
 */
package com.elvivia.android.chat

import com.elvivia.android.changes.Line
import com.elvivia.android.runHere
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RecordTest {
    @get:Rule val temp = TemporaryFolder()

    /** The turns an open record shows of [lines], read through a tail that runs its scripts here. */
    private fun opened(decoder: Decoder, lines: List<String>, firstRead: Long = FIRST_READ): OpenRecord = runBlocking {
        val file = temp.newFile("record.jsonl").apply { writeText(lines.joinToString("\n", postfix = "\n")) }
        OpenRecord(Tail(file.path, firstRead, part = 2000) { runHere(it) }, decoder).also { assertTrue(it.next()) }
    }

    /**
     * Reduces each edit line to kind, text and number, so edits compare without other fields.
     */
    private fun lines(edit: Edit) = edit.lines.map { Triple(it.kind, it.text, it.number) }

    @Test fun claudeCodeRecordGivesTurnsWithCallsResultsAndEdits() {
        // A shared timestamp prefix; each record line completes it with its own last seconds digit
        // and a Z.
        val t = "\"timestamp\":\"2025-01-01T10:00:0"
        val record = opened(ClaudeCode, listOf(
            """{"type":"user","uuid":"u1",${t}0Z","message":{"role":"user","content":"Fix the greeting"}}""",
            """{"type":"assistant","uuid":"a1",${t}1Z","message":{"model":"claude-x","usage":{"input_tokens":10,"cache_read_input_tokens":90},""" +
                """"content":[{"type":"text","text":"Looking."},{"type":"tool_use","id":"t1","name":"Bash","input":{"command":"make"}}]}}""",
            """{"type":"user","uuid":"u2",${t}2Z","message":{"role":"user","content":[{"type":"tool_result","tool_use_id":"t1","content":"Exit code 2\nboom","is_error":true}]}}""",
            """{"type":"assistant","uuid":"a2",${t}3Z","message":{"content":[{"type":"tool_use","id":"t2","name":"Edit","input":{"file_path":"/w/hello.txt","old_string":"hi","new_string":"hello"}}]}}""",
            """{"type":"user","uuid":"u3",${t}4Z","message":{"role":"user","content":[{"type":"tool_result","tool_use_id":"t2","content":"Updated."}]},""" +
                """"toolUseResult":{"filePath":"/w/hello.txt","structuredPatch":[{"oldStart":3,"newStart":3,"lines":[" a","-hi","+hello"]}]}}""",
            """{"type":"assistant","uuid":"a3",${t}5Z","message":{"content":[{"type":"text","text":"Done."}]}}""",
            """{"type":"system","subtype":"turn_duration","uuid":"s1",${t}6Z","durationMs":5000}""",
        ))
        val turn = record.shown.single()
        assertEquals("Fix the greeting", turn.message?.text)
        assertEquals("Done.", turn.answer?.text)
        // The text said before the tool call is a Said step, while the final "Done." becomes the
        // answer rather than a step.
        assertEquals(listOf(StepKind.Said, StepKind.Ran, StepKind.Edited), turn.steps.map { it.kind })
        val ran = turn.steps[1].entries.single().tool!!
        // The exit code 2 is taken from the result's "Exit code 2" first line, and printedOf
        // leaves only what follows it.
        assertEquals(listOf("Exit code 2\nboom", "true", "2"), listOf(ran.result, "${ran.isError}", "${ran.exitCode}"))
        assertEquals("boom", printedOf(ran))
        val change = turn.changes.single()
        assertEquals("/w/hello.txt", change.path)
        assertEquals(
            listOf(Triple(Line.Kind.Context, "a", 3), Triple(Line.Kind.Deleted, "hi", null), Triple(Line.Kind.Added, "hello", 4)),
            lines(change.edits.single()),
        )
        // The time worked comes from the system turn_duration line's durationMs.
        assertEquals(5000L, turn.worked)
        // The context of 100 is input_tokens 10 plus cache_read_input_tokens 90, and a Claude
        // record gives no effort.
        assertEquals(Setup("claude-x", null, Context(100)), record.setup)
    }

    @Test fun codexRecordGivesTurnsWithCallsResultsAndEdits() {
        val t = "\"timestamp\":\"2025-01-01T10:00:0"
        // The \\n escapes put \n escape sequences into the JSON string, which decode to newlines
        // in the patch input.
        val patch = "*** Begin Patch\\n*** Update File: notes.txt\\n@@\\n a\\n-b\\n+c\\n*** End Patch\\n"
        val record = opened(Codex, listOf(
            """{${t}0Z","type":"turn_context","payload":{"model":"gpt-5","effort":"high"}}""",
            """{${t}0Z","type":"response_item","payload":{"type":"message","role":"user","id":"m1","content":[{"type":"input_text","text":"Change the notes"}]}}""",
            """{${t}1Z","type":"response_item","payload":{"type":"function_call","id":"f1","call_id":"c1","name":"exec_command","arguments":"{\"cmd\":\"make\"}"}}""",
            """{${t}2Z","type":"response_item","payload":{"type":"function_call_output","call_id":"c1",""" +
                """"output":"Chunk ID: 1\nWall time: 0.1s\nProcess exited with code 2\nOutput:\nboom"}}""",
            """{${t}3Z","type":"response_item","payload":{"type":"custom_tool_call","id":"p1","call_id":"c2","name":"apply_patch","input":"$patch"}}""",
            """{${t}4Z","type":"event_msg","payload":{"type":"item_completed","item":{"type":"FileChange","status":"completed","stdout":"Patched.",""" +
                """"changes":{"notes.txt":{"type":"update","unified_diff":"@@ -4,2 +4,2 @@\n a\n-b\n+c\n"}}}}}""",
            """{${t}5Z","type":"response_item","payload":{"type":"custom_tool_call_output","call_id":"c2","output":"Success."}}""",
            """{${t}6Z","type":"response_item","payload":{"type":"message","role":"assistant","id":"m2","content":[{"type":"output_text","text":"Changed."}]}}""",
            """{${t}7Z","type":"event_msg","payload":{"type":"token_count","info":{"last_token_usage":{"total_tokens":1234},"model_context_window":200000}}}""",
        ))
        val turn = record.shown.single()
        assertEquals("Change the notes", turn.message?.text)
        assertEquals("Changed.", turn.answer?.text)
        // The assistant message becomes the answer, so only the command and the patch are steps.
        assertEquals(listOf(StepKind.Ran, StepKind.Edited), turn.steps.map { it.kind })
        val ran = turn.steps[0].entries.single().tool!!
        // The command is read from the JSON arguments, the printed text from what follows
        // "Output:", and the exit code from "Process exited with code 2".
        assertEquals(listOf("make", "boom", "2"), listOf(commandOf(ran), printedOf(ran), "${ran.exitCode}"))
        val edited = turn.steps[1].entries.single().tool!!
        // The result is the stdout of the item_completed event, "Patched.", not the later call
        // output "Success.".
        assertEquals("Patched.", edited.result)
        // Numbers follow the unified diff's "@@ -4,2 +4,2 @@": the context line is 4 and the added
        // line is 5.
        assertEquals(
            listOf(Triple(Line.Kind.Context, "a", 4), Triple(Line.Kind.Deleted, "b", null), Triple(Line.Kind.Added, "c", 5)),
            lines(turn.changes.single().edits.single()),
        )
        // The model and effort come from turn_context. The context pairs last_token_usage's
        // total_tokens with model_context_window.
        assertEquals(Setup("gpt-5", "high", Context(1234, 200000)), record.setup)
        // No earlier count, since the whole file fit in the first read.
        assertNull(record.earlierCount)
    }

    @Test fun subagentsGetTheirFinishAndReportAndTheModelItsName() {
        val t = "\"timestamp\":\"2025-01-01T10:00:0"
        val record = opened(ClaudeCode, listOf(
            """{"type":"user","uuid":"u1",${t}0Z","message":{"role":"user","content":"Review it"}}""",
            """{"type":"attachment","uuid":"m1",${t}0Z","attachment":{"type":"model","identity":{"modelId":"claude-x","marketingName":"Claude X"}}}""",
            """{"type":"assistant","uuid":"a1",${t}1Z","message":{"model":"claude-x","content":[""" +
                """{"type":"tool_use","id":"t1","name":"Task","input":{"subagent_type":"reviewer","prompt":"Look"}}]}}""",
            """{"type":"user","uuid":"u2",${t}2Z","message":{"role":"user","content":[{"type":"tool_result","tool_use_id":"t1","content":"Launched"}]},""" +
                """"toolUseResult":{"isAsync":true,"agentId":"ag1"}}""",
            """{"type":"attachment","uuid":"q1",${t}3Z","attachment":{"type":"queued_command","prompt":"<task-notification><tool-use-id>t1</tool-use-id>""" +
                """<status>completed</status><usage>subagent_tokens: 1200\ntool_uses: 3\nduration_ms: 4000</usage></task-notification>"}}""",
            """{"type":"attachment","uuid":"q2",${t}4Z","attachment":{"type":"queued_command","prompt":"<agent-message from=\"ag1\">The report follows:\n  All good.</agent-message>"}}""",
            """{"type":"assistant","uuid":"a2",${t}5Z","message":{"content":[{"type":"text","text":"Reviewed."}]}}""",
        ))
        val task = record.shown.single().steps.single().entries.single().tool!!
        // The status, duration, token and tool-use counts come from the task notification tagged
        // with t1. The report comes from the agent message from ag1, the agentId the launch
        // returned, with its first line and indentation left off.
        assertEquals(Subagent("reviewer", Subagent.Status.Completed, 4000, 1200, 3, "All good."), task.subagent)
        // The model name is the attachment's marketingName rather than the modelId.
        assertEquals("Claude X", record.setup?.model)
    }

    @Test fun codeModeExecSplitsIntoItsCallsAndEachTakesItsShare() {
        // Builds a response_item line whose payload fields are all strings; buildJsonObject
        // handles the escaping of the script and output.
        fun item(type: String, vararg fields: Pair<String, String>) = buildJsonObject {
            put("type", "response_item")
            putJsonObject("payload") { put("type", type); fields.forEach { (k, v) -> put(k, v) } }
        }.toString()
        val script = "const a = await tools.exec_command({cmd: \"make test\", workdir: dir});\n" +
            "await tools.apply_patch(\"*** Begin Patch\\n*** Add File: a.txt\\n+hi\\n*** End Patch\\n\");"
        // One result line per call, matched by i: call 0 returns output and exit code 3, and call
        // 1 is rejected with a reason.
        val output = "{\"i\":0,\"result\":{\"value\":{\"output\":\"ok\\n\",\"exit_code\":3}}}\n" +
            "{\"i\":1,\"result\":{\"status\":\"rejected\",\"reason\":\"denied\"}}"
        val record = opened(Codex, listOf(
            item("message", "role" to "user", "id" to "m1", "content" to "Test and patch"),
            item("custom_tool_call", "id" to "x", "call_id" to "c3", "name" to "exec", "input" to script),
            item("custom_tool_call_output", "call_id" to "c3", "output" to output),
        ))
        // The single exec call is split into one step for each tool call in its script.
        val calls = record.shown.single().steps.map { step -> step.entries.single().tool!! }
        assertEquals(listOf("exec_command", "apply_patch"), calls.map { it.name })
        // A nonzero exit code of 3 still does not mark the call as an error.
        assertEquals(listOf("make test", "ok\n", "3", "false"), calls[0].let { listOf(commandOf(it), it.result, "${it.exitCode}", "${it.isError}") })
        // The rejected call takes its reason as its result and is marked an error.
        assertEquals(listOf("denied", "true"), calls[1].let { listOf(it.result, "${it.isError}") })
        // editsOf reads the file list from the apply_patch text, which adds a.txt.
        assertEquals(listOf("a.txt"), editsOf(calls[1]).map { it.path })
    }

    @Test fun earlierTurnsAreReadOnDemand() = runBlocking {
        val asks = (1..40).map { "ask $it" }
        // Forty question-and-answer pairs, 80 lines in all, against a first read of only 1000
        // bytes from the end.
        val record = opened(ClaudeCode, asks.flatMapIndexed { i, ask ->
            listOf(
                """{"type":"user","uuid":"u$i","message":{"role":"user","content":"$ask"}}""",
                """{"type":"assistant","uuid":"a$i","message":{"content":[{"type":"text","text":"done $i"}]}}""",
            )
        }, firstRead = 1000)
        assertTrue(record.shown.size < 40)
        // The first read shows fewer than all 40 turns and counts 30 earlier ones.
        assertEquals(30, record.earlierCount)
        record.showEarlier()
        record.showEarlier()
        // Two calls to showEarlier bring back all 40 asks in file order and leave no earlier
        // count.
        assertEquals(asks, record.shown.map { it.message?.text })
        assertNull(record.earlierCount)
    }
}
