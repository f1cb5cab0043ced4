package com.elvivia.android.app

import android.app.Application
import android.app.KeyguardManager
import android.net.ConnectivityManager
import android.net.Network
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.elvivia.android.machines.KeystoreSealer
import com.elvivia.android.machines.MachineStore
import com.elvivia.android.machines.Saved
import java.io.File
import kotlinx.coroutines.MainScope

/// The application object: plain process-wide wiring, no dependency-injection framework.
///
/// It owns the single [AppModel] and observes the process lifecycle (ON_START/ON_STOP)
/// to feed [AppModel.foreground].
class App : Application() {
    lateinit var model: AppModel
        private set

    override fun onCreate() {
        super.onCreate()
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // Reads model directly, so start() must have run before the process first reaches
                // ON_START.
                model.foreground(true)
            }

            override fun onStop(owner: LifecycleOwner) {
                model.foreground(false)
            }
        })
    }

    /// Build the model exactly once per process. [launch] is `null` for the real app (open
    /// onto the saved machine list) or a [SceneLaunch] for a scene run (persist the given
    /// key and machine).
    ///
    /// Idempotent: a later call while the model already exists is ignored, so the
    /// launching Activity can call this unconditionally.
    fun start(launch: SceneLaunch?): AppModel {
        // A later call with a different launch still returns the existing model; that launch is
        // ignored.
        if (::model.isInitialized) return model
        // Passed as a lambda, so the lock state is read whenever the sealer asks rather than fixed
        // here.
        val sealer = KeystoreSealer { getSystemService(KeyguardManager::class.java)?.isDeviceSecure == true }
        val store =
            if (launch == null) {
                MachineStore(dir = filesDir, sealer = sealer)
            } else {
                // Scenes live in their own directory and never touch the real app's saved
                // machines: each scene opens a self-contained store holding only its own
                // machine. It is still persisted under the same Keystore seal as the real
                // app's store.
                val scenes = MachineStore(File(filesDir, "scenes"), sealer)
                scenes.keep(launch.key)
                // shown points at the only machine, so the scene opens on it.
                scenes.save(Saved(machines = listOf(launch.machine), shown = launch.machine.id))
                scenes
            }
        // MainScope is never cancelled here and lives as long as the process.
        val owned = AppModel(store = store, scope = MainScope(), haptics = Haptics(vibrator(this)))
        model = owned
        // Tell the model whenever a default network becomes available.
        getSystemService(ConnectivityManager::class.java)
            ?.registerDefaultNetworkCallback(
                object : ConnectivityManager.NetworkCallback() {
                    // Also fires right after registration if a default network already exists. It
                    // arrives on a connectivity thread, not the main thread.
                    override fun onAvailable(network: Network) {
                        owned.networkBack()
                    }
                },
            )
        return owned
    }
}
