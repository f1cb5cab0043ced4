package com.elvivia.android.app

import com.elvivia.android.machines.Machine
import com.elvivia.android.machines.SshKey
import com.elvivia.android.ui.Scene

/** A scene to open, with the machine and the key it is reached with. */
class SceneLaunch(val scene: Scene, val machine: Machine, val key: SshKey)
