/*
 * Closes the terminal record channel, so later sends to it fail.
 */
package com.elvivia.android.app

import com.elvivia.android.core.Terminal
import kotlinx.coroutines.channels.Channel

internal fun closeRecords(records: Channel<Terminal>) { records.close() }
