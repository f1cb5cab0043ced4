/*
 * Lets a machine collector receive Saved values by passing on each one's machine, which may be
 * null.
 */
package com.elvivia.android.app

import com.elvivia.android.machines.Machine
import com.elvivia.android.machines.Saved
import kotlinx.coroutines.flow.FlowCollector

internal class SavedMachineCollector(private val collector: FlowCollector<Machine?>) : FlowCollector<Saved> {
	override suspend fun emit(value: Saved) = collector.emit(value.machine)
}
