package com.elvivia.android.machines

import java.security.MessageDigest
import java.util.Base64

import kotlinx.serialization.Serializable

/** A host key as a line in `known_hosts` writes it: type and base64 blob. */
@Serializable
data class HostKey(val type: String, val blob: String) {
    /** The fingerprint `ssh` shows for the same key, so it can be compared. */
    val fingerprint: String
        get() {
            val hash = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(blob))
            return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(hash)
        }
}
