/*
 * Fixed set of categories that a chat step can be labelled with.
 */
package com.elvivia.android.chat

enum class StepKind { Explored, Ran, Edited, Thought, Said, Image, Note, Other }
