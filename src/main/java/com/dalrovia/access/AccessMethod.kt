package com.dalrovia.access

import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import app.callback.InstallCallback
import capability.CapabilityCallback
import com.dalrovia.commons.logging.Console
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * A way to authenticate the user, e.g. biometrics. Methods are ordered by priority, the lowest
 * value first; the outcome of an authentication is kept as [getResult].
 */
abstract class AccessMethod(

    private val priority: Int,
    private val activity: AppCompatActivity

) : Comparable<AccessMethod> {

    fun interface ResultCallback {

        fun onResult(success: Boolean, message: String)
    }

    companion object {

        private val worker: Executor = Executors.newSingleThreadExecutor()
    }

    private var capabilityCallback: CapabilityCallback? = null

    private var installCallback: InstallCallback? = null

    @Volatile
    private var result: Pair<Boolean, String>? = null

    private val resultCallback = ResultCallback { success, message ->

        Console.log("Access :: ${javaClass.simpleName} :: success=$success, $message")

        result = success to message
    }

    private val authenticationCallback = object : BiometricPrompt.AuthenticationCallback() {

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {

            resultCallback.onResult(true, "Succeeded")
        }

        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {

            resultCallback.onResult(false, errString.toString())
        }
    }

    abstract fun cancel()

    abstract fun startAuthentication()

    open fun checkCapabilities(callback: CapabilityCallback) {

        capabilityCallback = callback
    }

    open fun checkInstalled(callback: InstallCallback) {

        installCallback = callback
    }

    fun capabilityCallback(): CapabilityCallback = checkNotNull(capabilityCallback) { "No capability check" }

    fun installCallback(): InstallCallback = checkNotNull(installCallback) { "No installation check" }

    fun resultCallback() = resultCallback

    fun callback(): BiometricPrompt.AuthenticationCallback = authenticationCallback

    /**
     * Runs the checks off the main thread.
     */
    fun handler() = worker

    fun activity() = activity

    /**
     * The outcome of the last authentication, null before one ended.
     */
    fun getResult() = result

    override fun compareTo(other: AccessMethod) = priority.compareTo(other.priority)
}
