/*
 * Turns a failure into one sentence for a person, choosing by the failure's type in order. The
 * app's own errors already hold a sentence, and network errors get fixed wording. The subclasses
 * of SocketException must stay above the SocketException branch, or they would all read as a cut
 * connection. SSH transport errors and unknown errors are named by their cause, recursively, with
 * a fallback when there is none.
 */
package com.elvivia.android.app

import com.elvivia.android.core.CallLate
import com.elvivia.android.core.ConnectionClosed
import com.elvivia.android.core.CoreError
import com.elvivia.android.core.HelloNeverCame
import com.elvivia.android.machines.AuthRefused
import com.elvivia.android.machines.HostKeyChanged
import com.elvivia.android.machines.ReachFailed
import net.schmizz.sshj.transport.TransportException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Shared by NoRouteToHostException and by a ConnectException whose message lacks "refused", so
 * that a message such as "Connection timed out" reads the same as a missing route.
 */
private const val UNREACHABLE = "The machine can't be reached from this network"

/**
 * Names a [Throwable] for a person.
 *
 * Extend this when a new failure can reach the interface.
 */
fun reason(e: Throwable): String = when (e) {
    // These carry a sentence already.
    is AuthRefused, is HostKeyChanged, is HelloNeverCame, is CallLate, is ReachFailed ->
        e.message.orEmpty()

    is UnknownHostException -> "No machine of that name was found on this network"
    is NoRouteToHostException -> UNREACHABLE
    is ConnectException ->
        if (e.message.orEmpty().contains("refused", ignoreCase = true))
            "The machine refused the connection: is SSH on, at that port?"
        else UNREACHABLE

    is SocketTimeoutException -> "The machine did not answer in time"
    is ConnectionClosed -> "The connection to the core ended"
    is CoreError -> "The core said: ${e.message}"

    is TransportException ->
        e.cause?.let(::reason) ?: "The SSH connection to the machine failed"
    is SocketException -> "The connection to the machine was cut"

    else -> e.cause?.let(::reason) ?: e.message ?: "Something went wrong"
}
