/*
 * Wraps reach in an object, so ReachRef(machine, key) returns a Core.
 */
package com.elvivia.android.app

import com.elvivia.android.core.Core
import com.elvivia.android.machines.Machine
import com.elvivia.android.machines.SshKey
import com.elvivia.android.machines.reach

private object ReachRef {
	suspend operator fun invoke(machine: Machine, key: SshKey): Core = reach(machine, key)
}
