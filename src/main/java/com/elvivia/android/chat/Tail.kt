package com.elvivia.android.chat

// FIRST_READ is how many bytes are first read from the end of a transcript.
const val FIRST_READ: Long = 256L * 1024

// PART is the size of each further read inward from the end.
const val PART: Long = 2L * 1024 * 1024

// MOST_READ bounds how much of a transcript's tail is read.
const val MOST_READ: Long = 6L * 1024 * 1024
