package com.elvivia.android.ui

import androidx.compose.runtime.MutableState
import com.elvivia.android.chat.OpenRecord

/** Publishes a read of the record: its setup under [foldsKey], and its shown turns as views. It
 *  runs inside [OpenRecord.reading]. */
internal fun chatViewPublish(
    makeViews: TurnViewMaker,
    setups: ChatSetups,
    foldsKey: String,
    record: OpenRecord,
    turns: MutableState<Turns>,
) {
    record.setup?.let { setups[foldsKey] = it }
    turns.value = makeViews(record.shown, record.earlierCount)
}

/** The publish step as a suspend action, capturing the turn views, the setup
 *  store, the fold key, the record and the turns state. */
internal fun chatViewPublishAction(
    makeViews: TurnViewMaker,
    setups: ChatSetups,
    foldsKey: String,
    record: OpenRecord,
    turns: MutableState<Turns>,
): suspend () -> Unit =
    { chatViewPublish(makeViews, setups, foldsKey, record, turns) }
