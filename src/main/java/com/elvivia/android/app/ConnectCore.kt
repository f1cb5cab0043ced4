/*
 * Demo machines get a demo core; all others are reached using the result of key().
 */
package com.elvivia.android.app

import com.elvivia.android.core.Core
import com.elvivia.android.machines.Machine

internal suspend fun AppModel.connectCore(machine: Machine): Core =
	if (machine.isDemo) demoCore() else reachCore(machine, key())
