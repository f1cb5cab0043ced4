package com.elvivia.android.machines

import java.io.File
import java.io.IOException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Keeps the saved machines and the phone's SSH key in [dir]; the key is
 * sealed by [sealer].
 */
class MachineStore(private val dir: File, private val sealer: Sealer) {
    /**
     * Keys that Saved does not know are skipped, so a file with extra fields still loads.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val machinesFile get() = File(dir, "machines.json")
    private val keyFile get() = File(dir, "key.sealed")

    /**
     * Read what was saved. A file that cannot be read is set aside under a
     * free ".bad" name before anything is written over it; if that fails,
     * saving is blocked.
     */
    fun load(): Loaded {
        if (!machinesFile.exists()) return Loaded(Saved())
        try {
            return Loaded(json.decodeFromString(machinesFile.readText()))
        } catch (_: Exception) {
            // The first free name is used: machines.json.bad, then .bad.1, .bad.2 and so on. An
            // existing one is never replaced.
            val aside = generateSequence(0) { it + 1 }
                .map { File(dir, "${machinesFile.name}.bad${if (it == 0) "" else ".$it"}") }
                .first { !it.exists() }
            // Copying is the fallback. Once a copy exists, the original may be written over.
            val moved = machinesFile.renameTo(aside) || runCatching { machinesFile.copyTo(aside) }.isSuccess
            keepsUnreadable = !moved
            return Loaded(Saved(), unreadable = true, aside = if (moved) aside else null)
        }
    }

    /** What was read could not be; if it could not be kept, saving must not run. */
    private var keepsUnreadable = false

    fun save(saved: Saved) {
        if (keepsUnreadable)
            throw IOException("${machinesFile.name} could not be read or set aside, so nothing is saved over it")
        write(machinesFile, json.encodeToString(saved).toByteArray())
    }

    /** The phone's key, made anew when there is none or it cannot be opened,
     *  and written back each time. */
    fun key(): SshKey {
        // A key that cannot be opened is dropped, and a new one is sealed over its file.
        val kept = if (keyFile.exists()) {
            try {
                SshKey.fromSeed(sealer.open(keyFile.readBytes()))
            } catch (e: Unsealable) {
                null
            }
        } else null
        return (kept ?: SshKey.generate()).also { keep(it) }
    }

    fun keep(key: SshKey) = write(keyFile, sealer.seal(key.seed))

    /** To a file of its own to one side before it goes in the way, then a
     *  single rename within the directory. */
    private fun write(file: File, bytes: ByteArray) {
        dir.mkdirs()
        // The bytes go to the .next file first, so the saved file is only replaced once they are
        // written in full.
        val next = File(dir, "${file.name}.next")
        next.writeBytes(bytes)
        // A failed rename would quietly leave the saved file as it was.
        if (!next.renameTo(file)) throw IOException("${file.name} could not be written")
    }
}
