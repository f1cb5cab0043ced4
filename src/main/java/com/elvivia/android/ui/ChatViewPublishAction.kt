package com.elvivia.android.ui

import androidx.compose.runtime.MutableState
import com.elvivia.android.chat.OpenRecord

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
