/*
 * Installs the Cronet provider through Google Play services and, once that succeeds, builds the
 * CronetEngine that supply hands out. initialize only starts the asynchronous installation and
 * sets the flag at once. So isInitialized can be true while supply still returns null, and it
 * stays null if installation fails. A synchronous exception while requesting the install resets
 * the flag to false.
 */
package app.cronet

import android.content.Context
import app.async.Supplier
import com.google.android.gms.net.CronetProviderInstaller
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.lifecycle.ParamInitialization
import com.dalrovia.commons.logging.Console
import java.util.concurrent.atomic.AtomicBoolean
import org.chromium.net.CronetEngine

object CronetEngineProvider : ParamInitialization<Boolean, Context>, Supplier<CronetEngine> {

    private val logTag = "Cronet ::"
    private val initialized = AtomicBoolean(false)

    private var engine: CronetEngine? = null

    override fun isInitialized(): Boolean = initialized.get()

    override fun isNotInitialized(): Boolean = !isInitialized()

    override fun initialize(param: Context): Boolean {

        val tag = "$logTag INIT ::"
        val startTime = System.currentTimeMillis()
        Console.log("$tag START")

        try {

            CronetProviderInstaller.installProvider(param).addOnCompleteListener { task ->

                val time = System.currentTimeMillis() - startTime
                Console.log("$tag Provider installation task completed after $time ms")

                if (task.isSuccessful) {

                    Console.log("$tag Provider has been installed")
                    // Runs inside the completion listener, so engine is assigned after initialize
                    // has already returned; until then supply yields null.
                    engine = CronetEngine.Builder(param).build()

                } else {

                    Console.error("$tag Provider was not installed")
                }

                initialized.set(true)
            }

            // Counts as initialized as soon as the installation has been requested
            initialized.set(true)

        } catch (e: Exception) {

            Console.error("$tag ERROR: ${e.message}")
            AsyncExecutor.recordException(e)

            initialized.set(false)
        }

        // True means the installation was requested, not that an engine exists yet.
        return initialized.get()
    }

    override fun onError(e: Exception?) {

        AsyncExecutor.recordException(Exception(e))
    }

    override fun supply(): CronetEngine? = engine
}
