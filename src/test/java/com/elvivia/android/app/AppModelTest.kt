/*
 * Tests the AppModel that App builds, and ones built directly over a MachineStore with a given
 * reachCore. Most tests start the demonstration and then pump Robolectric's main looper alongside
 * real time until the model's state flows show the expected values. The backoff test instead runs
 * under runTest's virtual clock with a reachCore that always throws. Any model made through demo()
 * is recorded so that it can leave the demonstration after its test.
 */
package com.elvivia.android.app

import android.os.Looper
import android.os.VibrationEffect
import androidx.test.core.app.ApplicationProvider
import com.elvivia.android.arrangement.AgentState
import com.elvivia.android.arrangement.choices
import com.elvivia.android.arrangement.decision
import com.elvivia.android.arrangement.stateOf
import com.elvivia.android.demo.DemoCore
import com.elvivia.android.host.AndroidKeyStoreStandIn
import com.elvivia.android.machines.AuthRefused
import com.elvivia.android.machines.HostKey
import com.elvivia.android.machines.KeystoreSealer
import com.elvivia.android.machines.Machine
import com.elvivia.android.machines.MachineStore
import com.elvivia.android.machines.Saved
import com.elvivia.android.machines.SshTarget
import java.net.ConnectException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVibrator

/** The app model as App builds it, on the demonstration's core. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@OptIn(ExperimentalCoroutinesApi::class)
class AppModelTest {
    /**
     * A getter, so every use fetches the Application that Robolectric provides for the current
     * test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<App>()
    /**
     * Only demo() adds to this list, and leave() ends the demonstration on each model in it after
     * every test.
     */
    private val models = mutableListOf<AppModel>()

    /**
     * A saved machine fixture with id "m1" and port 2222. Tests that foreground it replace the
     * dialling with their own reachCore.
     */
    private val machine = Machine("m1", SshTarget("::1", 2222), "me", HostKey("ssh-ed25519", "AAAAC3NzaC1lZDI1NTE5"))

    /**
     * Runs before each test, so the keystore calls that KeystoreSealer and app.start make can work
     * under Robolectric.
     */
    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * Without this, a demonstration started in one test would keep running into the next.
     */
    @After fun leave() = models.forEach { it.leaveDemo() }

    /** Runs the main looper, its clock along with the real one, until [done] holds. */
    private fun until(done: () -> Boolean) {
        // A ten-second limit on real time, so a condition that never comes fails the test instead
        // of hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Each pass moves the looper's clock forward by 10 ms and then sleeps 10 ms of real
            // time, so main-thread work and work on other threads both get to move forward.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Starts the demonstration in the foreground. It returns only once a core is connected and at
     * least one terminal has arrived, so each test can read live state at once.
     */
    private fun demo(): AppModel = app.start(null).also { model ->
        models += model
        model.tryDemo()
        model.foreground(true)
        until { model.live.value.core != null && model.live.value.terminals.isNotEmpty() }
    }

    /** Waits until the screen the model holds for [address] shows [text]. */
    private fun AppModel.shows(address: String, text: String) = until { text in screens.value[address].orEmpty() }

    /**
     * The demonstration shows five terminals, demo1 to demo5, all laid out in one space on
     * /home/demo/api.
     */
    @Test fun tryDemoShowsTheDemonstrationLive() {
        val model = demo()
        val live = model.live.value
        assertEquals(Machine.demo, model.saved.value.machine)
        assertEquals("demo", live.machine)
        assertEquals(listOf("demo1", "demo2", "demo3", "demo4", "demo5"), live.terminals.keys.sorted())
        assertEquals("/home/demo/api", live.layout!!.spaces.single().folder)
    }

    /**
     * Going to the background lets the link fall to Idle but keeps both the machine name and the
     * terminal set that were shown.
     */
    @Test fun goingToTheBackgroundKeepsTheShownMachinesTerminals() {
        val model = demo()
        val terminals = model.live.value.terminals.keys
        model.foreground(false)
        until { model.live.value.link == Link.Idle }
        assertEquals("demo", model.live.value.machine)
        assertEquals(terminals, model.live.value.terminals.keys)
    }

    /**
     * Closing the first core's connection must produce a new core object; the identity check with
     * !== rules out finding the old one again.
     */
    @Test fun aDroppedLinkIsDialledAgain() {
        val model = demo()
        val first = model.live.value.core!!
        first.connection.close()
        until { model.live.value.core.let { it != null && it !== first } }
    }

    /** The predefined effect the vibrator last played, read from Robolectric's record of it. */
    private fun lastCue(): Any? {
        // Reads ShadowVibrator's private static list of played segments by reflection. It returns
        // the effect id of the last one, or null if nothing has played.
        val played = ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments").apply { isAccessible = true }
        return (played.get(null) as List<*>).lastOrNull()?.let { it.javaClass.getMethod("getEffectId").invoke(it) }
    }

    /**
     * Finds the question on demo1, builds its choices, and presses the last primary one, which is
     * "Yes" in the choice order that DecisionTest checks.
     */
    @Test fun pressingAChoiceMovesTheScreenOnAndBuzzes() {
        val model = demo()
        model.shows("demo1", "Do you want")
        val shown = decision(model.screens.value.getValue("demo1"), model.live.value.terminals.getValue("demo1").status)
        val yes = choices(shown).last { it.primary }
        model.press("demo1", shown, yes)
        // The agent goes on working: its status moves off the question and the screen with it.
        until {
            stateOf(model.live.value.terminals.getValue("demo1")) != AgentState.Blocked &&
                "Do you want" !in model.screens.value["demo1"].orEmpty() && lastCue() == VibrationEffect.EFFECT_TICK
        }
    }

    @Test fun sayingTextShowsTheReply() {
        val model = demo()
        // say runs on the Main dispatcher, so it can only finish while until pumps the main
        // looper.
        val said = CoroutineScope(Dispatchers.Main).async { model.say("demo4", "why", null) }
        until { said.isCompleted }
        assertTrue(said.getCompleted())
        model.shows("demo4", "This is a demo, so nothing runs.")
    }

    @Test fun aNewTerminalAppearsAndItsFolderIsRemembered() {
        val run = DemoCore()
        // Here reachCore connects to a local DemoCore, Haptics does nothing, and the sealer is
        // given a lambda that always returns false.
        val model = AppModel(MachineStore(app.filesDir, KeystoreSealer { false }), MainScope(), Haptics {}, reachCore = { _, _ -> run.connect() })
        model.add(machine)
        model.foreground(true)
        until { model.live.value.core != null }
        // Opening a terminal in a folder records that folder under the machine id "m1" in the
        // saved state.
        val opened = CoroutineScope(Dispatchers.Main).async { model.newTerminal("/home/demo/web", null, "t1") }
        until { opened.isCompleted }
        val shell = opened.getCompleted()
        assertEquals("/home/demo/web", model.live.value.terminals.getValue(shell.address).cwd)
        assertEquals(listOf("/home/demo/web"), model.saved.value.folders["m1"])
        // Closes the DemoCore this test made itself, because demo() did not track it.
        run.close()
    }

    @Test fun machineEditsComeBackAfterARestart() {
        // Two adds, then a rename and a remove. The expected Saved value holds only m1, renamed to
        // "Desk", with no machine shown.
        val model = app.start(null)
        val other = machine.copy(id = "m2")
        model.add(machine)
        model.add(other)
        model.rename("m1", "Desk")
        model.remove("m2")
        val kept = Saved(listOf(machine.copy(name = "Desk")), shown = null)
        val store = MachineStore(app.filesDir, KeystoreSealer { false })
        // Saving is not awaited here, so the test polls the store until the file it wrote matches.
        until { store.load().saved == kept }
        // A new model over the same store stands for a restart and must load the same edits.
        assertEquals(kept, AppModel(store, MainScope(), Haptics {}).saved.value)
    }

    /**
     * Every dial fails: the fourth with AuthRefused and all the others with ConnectException. Each
     * attempt records the virtual time at which it was made.
     */
    @Test fun keepConnectedBacksOffOnFailureAndRetriesAtOnceOnAsk() = runTest {
        val tries = mutableListOf<Long>()
        val store = MachineStore(app.filesDir, KeystoreSealer { false })
        val model = AppModel(store, backgroundScope, Haptics {}, reachCore = { _, _ ->
            tries += currentTime
            throw if (tries.size == 4) AuthRefused() else ConnectException("Connection refused")
        })
        // Read once here, so dialling waits on nothing outside the test's clock.
        model.key()
        model.add(machine)
        model.foreground(true)
        // The first dial happens at once, at time 0.
        runCurrent()
        advanceTimeBy(3_500)
        // Waits of 1 s then 2 s; the ask cuts the 4 s one short.
        model.retry()
        runCurrent()
        // The dial that the ask forced was the fourth one, so the link ends up Refused.
        assertEquals(Link.Refused, model.live.value.link)
        // A refused key is not dialled again on a timer, only when asked.
        advanceTimeBy(60_000)
        model.retry()
        runCurrent()
        // Dials come at 0, 1000 (0 plus 1 s) and 3000 (1000 plus 2 s); the 4 s wait would have
        // ended at 7000, but the ask at 3500 cut it short; after 60 s with no dial, the ask at 63
        // 500 makes the fifth try.
        assertEquals(listOf(0L, 1_000L, 3_000L, 3_500L, 63_500L), tries)
    }
}
