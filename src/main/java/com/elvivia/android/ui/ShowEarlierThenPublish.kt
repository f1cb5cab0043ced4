package com.elvivia.android.ui

import androidx.compose.runtime.MutableState
import com.elvivia.android.chat.OpenRecord

/** Shows an earlier page of the record, then publishes the turns again. */
internal suspend fun showEarlierThenPublish(
    record: OpenRecord,
    makeViews: TurnViewMaker,
    setups: ChatSetups,
    foldsKey: String,
    turns: MutableState<Turns>,
) {
    record.showEarlier()
    // Runs after showEarlier so the published turns include the earlier page.
    chatViewPublish(makeViews, setups, foldsKey, record, turns)
}
