package com.elvivia.android.host

// Stand-in (host side, tests and hand runs only): the stand-in machine's `hc` program. `hc connect PORT`
// joins its stdin and stdout to the stand-in core listening on this machine's loopback PORT, as a client
// of the machine's core would; the `hc` script that StandInMachine writes adds the PORT.

import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread

fun main(args: Array<String>) {
    require(args.size == 2 && args[0] == "connect") { "usage: hc connect" }
    val socket = Socket(InetAddress.getLoopbackAddress(), args[1].toInt())
    thread(isDaemon = true) {
        runCatching { FileInputStream(FileDescriptor.`in`).copyTo(socket.getOutputStream()) }
        runCatching { socket.shutdownOutput() }
    }
    socket.getInputStream().copyTo(FileOutputStream(FileDescriptor.out))
}
