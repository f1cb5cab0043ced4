package com.elvivia.android.machines

/** The machine answered with a host key other than the one the phone knows for it. */
class HostKeyChanged(val presented: HostKey) :
    Exception("The machine's host key changed: it is now ${presented.fingerprint}")
