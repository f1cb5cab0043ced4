/*
 * Turns a typed address into a host and port, and prints a target back with port 22 omitted and
 * colon-bearing hosts bracketed. Parse returns null instead of throwing on malformed input.
 */
package com.elvivia.android.machines

/**
 * Where a machine's sshd listens: `host` alone defaults to port 22, `host:port`
 * and `[v6]:port` name one explicitly.
 */
data class SshTarget(val host: String, val port: Int = 22) {
    /**
     * Brackets only when a port must follow, e.g. ("::1", 2222) prints "[::1]:2222" while ("::1",
     * 22) prints bare "::1".
     */
    override fun toString(): String = when {
        port == 22 -> host
        host.contains(':') -> "[$host]:$port"
        else -> "$host:$port"
    }

    companion object {
        fun parse(address: String): SshTarget? {
            val raw = address.trim()
            val host: String
            val portText: String
            when {
                raw.startsWith('[') -> {
                    val close = raw.indexOf(']')
                    if (close < 0) return null
                    host = raw.substring(1, close)
                    val rest = raw.substring(close + 1)
                    portText = when {
                        rest.isEmpty() -> "22"
                        rest.startsWith(':') -> rest.substring(1)
                        else -> return null
                    }
                }
                // Exactly one colon means host:port, e.g. "box:2222"; a bare IPv6 address like
                // "fe80::1" has several colons and takes port 22 below.
                raw.count { it == ':' } == 1 -> {
                    host = raw.substringBefore(':')
                    portText = raw.substringAfter(':')
                }
                else -> {
                    host = raw
                    portText = "22"
                }
            }
            // A non-numeric, zero or out-of-range port, as in "box:" or "box:0", gives null.
            val port = portText.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            // Rejects user@host and path forms such as "me@box".
            if (host.isEmpty() || host.any { it.isWhitespace() || it == '@' || it == '/' || it == '[' || it == ']' }) return null
            return SshTarget(host, port)
        }
    }
}
