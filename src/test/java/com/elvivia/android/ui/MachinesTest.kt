package com.elvivia.android.ui

import android.content.ClipboardManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.elvivia.android.host.StandInMachine
import com.elvivia.android.machines.KeystoreSealer
import com.elvivia.android.machines.MachineStore
import java.nio.file.Files
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Adding a machine on the machine list (the stand-in machine on this computer, which lets the phone
 * in by the line it copies), connecting again from the link line once it refused, then naming it in
 * the machines sheet, a name the next start reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MachinesTest {
    private val host = AppHost()
    private val compose = host.compose
    @get:Rule val rules: RuleChain = host.rules
    @get:Rule val folder = TemporaryFolder()

    @Test fun aMachineIsAddedRetriedAfterARefusalThenRenamedInTheSheetAndStaysRenamed() {
        val keys = folder.newFile("authorized_keys").toPath()
        StandInMachine(folder.root.toPath().resolve("host_key"), keys).use { machine ->
            compose.waitForText("ssh-ed25519", substring = true)
            compose.onNodeWithText("Copy line").performClick()
            val clip = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
            Files.writeString(keys, "$clip\n")
            compose.onNodeWithText("Address").performScrollTo().performTextInput("${machine.host}:${machine.port}")
            compose.onNodeWithText("SSH user (can vary per machine)").performScrollTo().performTextInput("me")
            compose.onNodeWithText("Continue").performScrollTo().performClick()
            // The machine's host key shows for confirming.
            compose.waitForText("SHA256:", substring = true)
            // Meanwhile the machine stops letting the phone in: its herd says so, and waits.
            Files.writeString(keys, "")
            compose.onNodeWithText("Add").performScrollTo().performClick()
            compose.waitForText("The machine refused the phone's key")
            Files.writeString(keys, "$clip\n")
            compose.onNodeWithText("Retry").performClick()

            // Its herd, once connected: the core's name, no terminals yet.
            compose.waitForText("No terminals yet")
            compose.onNodeWithText("stand-in").assertExists()
            compose.onNodeWithContentDescription("Machines").performClick()
            compose.waitForText("Connected · ", substring = true)
            compose.onNodeWithContentDescription("More").performClick()
            compose.onNodeWithText("Name").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("Build box")
            compose.onNodeWithText("Done").performClick()
            compose.waitForText("Build box")

            // The next start reads it back from the store.
            val store = MachineStore(compose.activity.filesDir, KeystoreSealer { false })
            compose.waitUntil(5_000) { store.load().saved.machines.singleOrNull()?.name == "Build box" }
        }
    }
}
