package com.elvivia.android.app

/**
 * The scene the app was opened for, if any.
 *
 * Nothing passes one in, so this is always `null`.
 */
internal fun sceneLaunch(): SceneLaunch? = null
