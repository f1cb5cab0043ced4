package com.elvivia.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.elvivia.android.app.AppModel
import com.elvivia.android.arrangement.Decision
import com.elvivia.android.core.Terminal

internal suspend fun sendSaidAndClearDraft(
    onSent: () -> Unit,
    model: AppModel, terminal: Terminal, said: String,
    shown: Decision?, draft: MutableState<TextFieldValue>,
) {
    // Runs before `say`, so it fires even if sending fails; only the draft clearing below depends
    // on `saved`.
    onSent()
    val saved = model.say(terminal.address, said, shown)
    // Clear the box only if it still holds exactly what was sent, so text
    // typed while `say` was suspended is kept.
    if (saved && draft.value.text == said) draft.value = TextFieldValue()
}
