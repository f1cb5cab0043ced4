/*
 * Connects to StandInMachine over SSH through machines' login and reach, then checks that the
 * resulting core runs a working shell. The phone's key is the only authorized key. The machine is
 * created lazily from the temporary folder.
 */
package com.elvivia.android.host

import com.elvivia.android.core.AttachParams
import com.elvivia.android.core.RunParams
import com.elvivia.android.core.Stream
import com.elvivia.android.machines.Machine
import com.elvivia.android.machines.NewMachine
import com.elvivia.android.machines.Ssh
import com.elvivia.android.machines.SshKey
import com.elvivia.android.machines.SshTarget
import com.elvivia.android.machines.reach
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.rules.Timeout

/** machines' reach over the stand-in machine's SSH, on a free port: the default command finds its `hc`. */
class MachineOverSshTest {
    @get:Rule val timeout: Timeout = Timeout.seconds(60)
    @get:Rule val folder = TemporaryFolder()

    private val phone = SshKey.generate()
    /**
     * lazy because the TemporaryFolder rule creates its root only when the test starts, after
     * field initialisers have run.
     */
    private val machine by lazy {
        val keys = folder.newFile("authorized_keys").toPath()
        Files.writeString(keys, phone.authorizedLine + "\n")
        StandInMachine(folder.root.toPath().resolve("host_key"), keys)
    }

    @After fun stop() = machine.close()

    @Test
    fun reachGivesAWorkingCoreOnTheMachine() = runBlocking {
        val target = SshTarget(machine.host, machine.port)
        // login answers with the host key to pin, which reach then expects.
        val pinned = Ssh.login(NewMachine(target, "me"), phone)
        // No command is given, so reach uses its default.
        val core = reach(Machine("m1", target, "me", pinned), phone)
        assertEquals("stand-in", core.hello.version)
        val terminal = core.run(RunParams())
        val (stream, _) = core.attach(AttachParams(terminal.address, 80, 24))
        core.send(terminal.address, "echo \$((6 * 7))\r")
        val seen = StringBuilder()
        // Output accumulates until "42" arrives; any read other than Data fails the cast.
        while ("42" !in seen) seen.append((stream.read() as Stream.Read.Data).bytes.decodeToString())
        core.connection.close()
    }
}
