package com.elvivia.android.core

import kotlin.jvm.internal.Ref

/** Reports the focus on every change; the first report is handled apart from the later ones. */
internal suspend fun Viewer.followFocus(stream: Stream) {
    focused.collect(FocusCollector(Ref.BooleanRef().apply { element = true }, this, stream))
}
