/*
 * Holds one exec record's output, exit code, and failure flag.
 */
package com.elvivia.android.chat

class ExecPart(val output: String, val exitCode: Int?, val failed: Boolean)
