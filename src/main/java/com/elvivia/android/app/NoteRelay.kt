package com.elvivia.android.app

/** Forwards each note to the model. */
internal class NoteRelay(private val model: AppModel) : (Note) -> Unit {
    /**
     * This lets the model be passed wherever a plain (Note) -> Unit function is expected.
     */
    override fun invoke(note: Note) {
        model.note(note)
    }
}
