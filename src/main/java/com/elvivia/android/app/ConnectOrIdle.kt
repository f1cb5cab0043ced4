/*
 * Connects when a machine is present and the flag is true; otherwise the live state is updated
 * through away.
 */
package com.elvivia.android.app

import com.elvivia.android.machines.Machine
import kotlinx.coroutines.flow.update

internal suspend fun AppModel.connectOrIdle(pair: Pair<Machine?, Boolean>) {
	val (machine, active) = pair
	// A null machine gives away a null id.
	if (machine != null && active) connect(machine)
	else _live.update { current -> away(current, machine?.id) }
}
