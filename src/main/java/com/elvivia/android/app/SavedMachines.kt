/*
 * Views a Saved flow as a flow of machines: each collect runs the source through a
 * SavedMachineCollector, one value out per value in, in order.
 */
package com.elvivia.android.app

import com.elvivia.android.machines.Machine
import com.elvivia.android.machines.Saved
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SavedMachines(private val flow: Flow<Saved>) : Flow<Machine?> {
	override suspend fun collect(collector: FlowCollector<Machine?>) =
		flow.collect(SavedMachineCollector(collector))
}
