package com.elvivia.android.demo

/** The steps that follow each answer to a question. */
class Answers(
    val yes: List<Step>,
    val always: List<Step>,
    val no: List<Step>,
)
