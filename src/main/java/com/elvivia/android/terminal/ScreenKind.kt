/*
 * Enumerates six kinds of terminal screen, from history to plain shell.
 */
package com.elvivia.android.terminal

enum class ScreenKind { History, Blocked, Agent, MouseProgram, AlternateNoMouse, Shell }
