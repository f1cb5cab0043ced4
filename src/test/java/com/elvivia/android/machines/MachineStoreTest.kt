/*
 * Tests MachineStore's file storage in a temporary folder under Robolectric, with the Android
 * keystore replaced by AndroidKeyStoreStandIn before each test. store() builds a new MachineStore
 * on each call, so every load reads what an earlier instance wrote to disk.
 */
package com.elvivia.android.machines

import android.app.Application
import com.elvivia.android.host.AndroidKeyStoreStandIn
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class MachineStoreTest {
    @get:Rule val folder = TemporaryFolder()

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * locked is what the sealer's lambda reports.
     */
    private fun store(locked: Boolean = false) = MachineStore(folder.root, KeystoreSealer { locked })

    private val machine =
        Machine("m1", SshTarget("::1", 2222), "me", HostKey("ssh-ed25519", "AAAAC3NzaC1lZDI1NTE5"), name = "Desk")

    @Test fun savedMachinesLoadBack() {
        val saved = Saved(listOf(machine), shown = "m1", folders = mapOf("m1" to listOf("/home/me/api")))
        store().save(saved)
        assertEquals(Loaded(saved), store().load())
    }

    @Test fun anUnreadableFileIsSetAsideAndSaidThenSavingGoesOn() {
        File(folder.root, "machines.json").writeText("{not json")
        // An earlier set-aside file already exists, so the new one takes the next name, .bad.1.
        File(folder.root, "machines.json.bad").writeText("set aside before")
        val store = store()
        val loaded = store.load()
        assertTrue(loaded.unreadable)
        assertEquals(File(folder.root, "machines.json.bad.1"), loaded.aside)
        // The set-aside file keeps the unreadable text unchanged.
        assertEquals("{not json", loaded.aside!!.readText())
        // Saving still works after an unreadable load.
        store.save(Saved(listOf(machine)))
        assertEquals(listOf(machine), store().load().saved.machines)
    }

    @Test fun thePhonesKeyIsMadeOnceSealedAndReadBack() {
        // Made while a screen lock is set, read back after it was removed.
        val made = store(locked = true).key()
        val sealed = File(folder.root, "key.sealed").readBytes()
        // No run of bytes in the sealed file equals the key's seed, so the seed is not written as
        // is.
        assertTrue(sealed.toList().windowed(made.seed.size).none { it == made.seed.toList() })
        assertEquals(made.publicKey, store().key().publicKey)
    }

    @Test fun aKeyThatWillNotOpenIsReplaced() {
        val old = store().key()
        // Replaces the sealed key with bytes that will not open.
        File(folder.root, "key.sealed").writeBytes(ByteArray(60))
        val made = store().key()
        assertNotEquals(old.publicKey, made.publicKey)
        // The replacement is saved, so a later store reads the same key.
        assertEquals(made.publicKey, store().key().publicKey)
    }
}
