/*
 * Checks a device identifier and an FCM token, then passes register and unregister requests to an
 * api object that FcmDeviceService.createApi builds from the held application, and reports every
 * outcome through a Callback. register reads the token and identifier from DeviceInfo inside an
 * AsyncExecutor task and turns thrown exceptions into callback errors. registerSync pairs a
 * LatchCallback with a CountDownLatch, so a caller can block on the private overload and get a
 * Boolean result. Instances come from the ResettableInstance companion.
 */
package com.valrenix.api.managers.fcm

import android.annotation.SuppressLint
import app.async.Callback
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.lifecycle.exception.InitializingException
import com.dalrovia.commons.lifecycle.exception.NotInitializedException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.user.UserUnavailableException
import com.valrenix.api.services.fcm.FcmDeviceService
import app.context.ApplicationHolder
import device.DeviceInfo
import app.factories.Loadable
import app.factories.ResettableInstance
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

@SuppressLint("StaticFieldLeak")
class FcmDeviceManager private constructor() : ApplicationHolder<Unit>(), Loadable, FcmDeviceService.Actions {

    /**
     * Returned as the cache name; it is the only field the class declares.
     */
    private val deviceName = "device"

    override fun getLogTag(): String {

        // Adding hashCode() lets log lines from different instances be told apart.
        return "FcmDeviceManager :: ${hashCode()} ::"
    }

    override fun getCacheName(): String {

        return deviceName
    }

    @Throws(InitializingException::class, NotInitializedException::class, IllegalArgumentException::class)
    override fun registerDevice(deviceIdentifier: String, fcmToken: String, callback: Callback<Unit>) {

        // Both arguments are checked before any api is created. An empty value reaches the
        // callback as an IllegalArgumentException, no request is sent, and the method returns
        // normally.
        if (fcmToken.isNullOrEmpty()) {

            callback.onError(IllegalArgumentException("FCM token is null or empty"))
            return
        }

        if (deviceIdentifier.isNullOrEmpty()) {

            callback.onError(IllegalArgumentException("Device Identifier is null or empty"))
            return
        }

        // A new api object is created on each call; nothing is kept between requests.
        val application = getApplication()
        val api = FcmDeviceService.createApi(application) as FcmDeviceService.Actions
        api.registerDevice(deviceIdentifier, fcmToken, callback)
    }

    override fun unregisterDevice(deviceIdentifier: String, callback: Callback<Unit>) {

        if (deviceIdentifier.isNullOrEmpty()) {

            callback.onError(IllegalArgumentException("FCM token is null or empty"))
            return
        }

        val application = getApplication()
        val api = FcmDeviceService.createApi(application) as FcmDeviceService.Actions
        api.unregisterDevice(deviceIdentifier, callback)
    }

    @Throws(
        InitializingException::class,
        NotInitializedException::class,
        IllegalArgumentException::class,
        IllegalStateException::class
    )
    fun register(callback: Callback<Unit>) {

        // register returns at once and reports later. The first lambda forwards any Throwable it
        // is given to the callback.
        AsyncExecutor.execute({ callback.onError(it) }, {

            val application = getApplication()
            val fcmToken = DeviceInfo.getFcmToken()

            val api = FcmDeviceService.createApi(application) as FcmDeviceService.Actions

            // The api is created before this check. A null or empty token from DeviceInfo gives
            // the callback an IllegalArgumentException, and no request is made.
            if (fcmToken.isNullOrEmpty()) {

                callback.onError(IllegalArgumentException("FCM token is null or empty"))
            } else {

                // All three catch branches forward to the callback; the Exception branch also
                // covers other failures from getDeviceIdentifier or the api call.
                try {

                    // fcmToken!! cannot throw here, because the else branch runs only for a
                    // non-empty token.
                    api.registerDevice(DeviceInfo.getDeviceIdentifier(application), fcmToken!!, callback)

                } catch (e: UserUnavailableException) {

                    callback.onError(e)

                } catch (e: IllegalArgumentException) {

                    callback.onError(e)

                } catch (e: Exception) {

                    callback.onError(e)
                }
            }
        })
    }

    private fun registerDevice(callback: Callback<Unit>) {

        // Only IllegalStateException and IllegalArgumentException are turned into callback errors;
        // any other exception propagates to the caller.
        try {

            val deviceId = DeviceInfo.getDeviceIdentifier(getApplication())
            unregisterDevice(deviceId, callback)

        } catch (e: IllegalStateException) {

            callback.onError(e)

        } catch (e: IllegalArgumentException) {

            callback.onError(e)
        }
    }

    // Blocks until the callback reports; false if it reported an error
    fun registerSync(): Boolean {

        val result = Ref.BooleanRef()
        // The flag starts true, so only an onError call can turn the result false.
        result.element = true

        val latch = CountDownLatch(1)

        registerDevice(LatchCallback(latch, result))

        // Waits with no timeout until LatchCallback counts down.
        latch.await()

        return result.element
    }

    /**
     * Each outcome counts down once. onError logs the error and clears the shared flag before
     * releasing the latch, so registerSync reads the flag after it is written.
     */
    private class LatchCallback(

        private val latch: CountDownLatch,
        private val result: Ref.BooleanRef

    ) : Callback<Unit> {

        override fun onSuccess(value: Unit?) {

            latch.countDown()
        }

        override fun onError(error: Throwable) {

            Console.error(error)
            result.element = false
            latch.countDown()
        }
    }

    /**
     * Supplies instances to ResettableInstance through the private constructor.
     */
    companion object : ResettableInstance<FcmDeviceManager>() {

        override fun create(vararg params: Any): FcmDeviceManager {

            return FcmDeviceManager()
        }
    }

}
