/*
 * Base for biometric access methods: it checks device support through BiometricManager and shows a
 * BiometricPrompt. Subclasses supply isHardwareAvailable and may override getAuthenticators. Each
 * check first passes its callback to the superclass, then reports through capabilityCallback() or
 * installCallback(); the installation check runs on handler(). Authentication combines the
 * authenticator flags, builds the prompt info and shows the prompt on the UI thread. Builder
 * failures go to resultCallback() instead of being thrown.
 */
package com.dalrovia.access

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import capability.CapabilityCallback
import com.dalrovia.commons.logging.Console
import app.callback.InstallCallback
import java.util.concurrent.Executor

abstract class BiometricAccessMethod(

    priority: Int,
    ctx: AppCompatActivity

) : AccessMethod(priority, ctx) {

    companion object {

        /**
         * Installed needs both BIOMETRIC_SUCCESS and available hardware, so a device with hardware
         * but nothing enrolled reports false.
         */
        private fun reportInstallation(method: BiometricAccessMethod) {

            val hardwareAvailable = method.isHardwareAvailable()
            val result = method.biometricManager.canAuthenticate(method.allowedAuthenticators)

            val installed = result == BiometricManager.BIOMETRIC_SUCCESS && hardwareAvailable

            if (!installed) {

                val detail = "success=${result == BiometricManager.BIOMETRIC_SUCCESS}, available=$hardwareAvailable"
                Console.warning("Not installed ($detail): $method")
            }

            method.installCallback().onInstallationChecked(installed)
        }

        private fun showPrompt(method: BiometricAccessMethod, from: String, prompt: BiometricPrompt.PromptInfo) {

            Console.log("Authenticate: ${method.biometricPrompt}, from: $from")

            method.biometricPrompt.authenticate(prompt)
        }
    }

    private val biometricManager = BiometricManager.from(ctx)
    private val executor: Executor = ContextCompat.getMainExecutor(ctx)
    private val allowedAuthenticators = BIOMETRIC_STRONG or BIOMETRIC_WEAK
    private val biometricPrompt = BiometricPrompt(ctx, executor, callback())
    /**
     * Empty by default, so authenticate leaves the allowed authenticators unset unless a subclass
     * overrides getAuthenticators.
     */
    private val authenticatorList = listOf<Int>()

    protected abstract fun isHardwareAvailable(): Boolean

    protected open fun getAuthenticators() = authenticatorList

    private val packageManager = ctx.packageManager

    protected fun getPackageManager2() = packageManager

    /**
     * Looser than the installation check: only missing or unavailable hardware fails here, so a
     * result such as none enrolled still counts as capable.
     */
    private fun checkCapability(): Boolean {

        val result = biometricManager.canAuthenticate(allowedAuthenticators)

        return result != BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE &&
                result != BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE
    }

    override fun checkCapabilities(callback: CapabilityCallback) {

        super.checkCapabilities(callback)

        val method = this
        val capability = checkCapability()
        val hardwareAvailable = isHardwareAvailable()

        val capable = if (capability && hardwareAvailable) true else false

        if (!capable) {

            val detail = "capable=$capability, available=$hardwareAvailable"
            Console.warning("Not capable ($detail): $this")
        }

        method.capabilityCallback().onCapabilityChecked(capable)
    }

    override fun cancel() {

        biometricPrompt.cancelAuthentication()
    }

    override fun checkInstalled(callback: InstallCallback) {

        super.checkInstalled(callback)

        val method = this

        handler().execute {

            reportInstallation(method)
        }
    }

    private fun authenticate(authenticators: List<Int>, from: String) {

        try {

            val builder = BiometricPrompt.PromptInfo.Builder()
                .setTitle(activity().getString(R.string.authentication_title))
                .setSubtitle(activity().getString(R.string.authentication_subtitle))
                .setNegativeButtonText(activity().getString(android.R.string.cancel))
                .setConfirmationRequired(false)

            Console.log("Authenticators: $authenticators")

            // -1 marks "nothing combined yet"; for example, STRONG (15) then WEAK (255) gives 15,
            // then 15 or 255 = 255.
            var allowed = -1

            authenticators.forEach {

                allowed = if (allowed == -1) it else allowed or it
            }

            // An empty list keeps -1, so the builder's default authenticators apply.
            if (allowed > -1) {

                builder.setAllowedAuthenticators(allowed)
            }

            val prompt = builder.build()

            // BiometricPrompt.authenticate must run on the main thread, so the prompt is shown
            // from runOnUiThread.
            activity().runOnUiThread {

                showPrompt(this, from, prompt)
            }

        } catch (e: IllegalArgumentException) {

            // The builder rejects invalid combinations, such as a negative button together with
            // device credential; this ends the attempt with a false result.
            Console.error(e)
            resultCallback().onResult(false, "IllegalArgumentException")
        }
    }

    override fun startAuthentication() {

        // toString() is used only as the caller label in the prompt log.
        authenticate(getAuthenticators(), toString())
    }

    /**
     * Checks only the system feature flag, not whether anything is enrolled.
     */
    protected fun hasFingerprintFeature(): Boolean {

        return packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
    }
}
