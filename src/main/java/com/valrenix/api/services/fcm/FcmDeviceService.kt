/*
 * Declares the two Retrofit endpoints for adding and deleting a push device, the Actions contract
 * that callers use, and a factory that wires them into an ApiClient. createApi reads the logging
 * flags and retry count from resources, builds a connectivity monitor on the application context
 * and returns a private client. That client creates the Retrofit service once from its own
 * retrofitParam. For each action call it builds a fresh FcmDeviceRegistrar around that service and
 * its connectivity checker, so no per-call state is kept between calls.
 */
package com.valrenix.api.services.fcm

import app.async.Mapper
import app.async.ResultHandler
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.net.api.ApiClient
import com.dalrovia.commons.net.connectivity.ConnectionBlockState
import com.dalrovia.commons.net.connectivity.ConnectivityMonitor
import com.dalrovia.commons.net.retrofit.RetrofitParam
import com.dalrovia.commons.net.retrofit.RetrofitProvider
import resources.QuizStringResources
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.UUID

/**
 * FCM device registration endpoints:
 * - POST   /api/me/devices        (auth)
 * - DELETE /api/devices/{token}   (auth)
 */
interface FcmDeviceService {

    /**
     * Kotlin fills the defaulted headers at each call. A caller naming only authorization and body
     * therefore still sends a new random X-Request-ID, Client-Os android and the app version every
     * time.
     */
    @POST("/api/me/devices")
    fun fcmRegister(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") xRequestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version,
        @Body body: RegisterFcmDeviceRequest
    ): Call<Unit>

    /**
     * The {token} segment is filled from the token argument, which Retrofit encodes as a path
     * value.
     */
    @DELETE("/api/devices/{token}")
    fun fcmUnregister(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") xRequestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version,
        @Path("token") token: String
    ): Call<Unit>

    interface Actions {

        fun registerDevice(
            deviceIdentifier: String,
            fcmToken: String,
            callback: ResultHandler<Unit>
        )

        fun unregisterDevice(
            deviceIdentifier: String,
            callback: ResultHandler<Unit>
        )
    }

    /**
     * As a Mapper, the companion turns a RetrofitParam into a service instance, and
     * FcmDeviceServiceApi uses map to build its own service.
     */
    companion object : Mapper<FcmDeviceService, RetrofitParam> {

        override fun map(param: RetrofitParam): FcmDeviceService =
            RetrofitProvider.forParam(param).create(FcmDeviceService::class.java)

        fun createApi(
            ctx: android.content.Context,
            defaultConnectionBlockState: ConnectionBlockState = ConnectionBlockState.DO_NOT_BLOCK
        ): ApiClient<FcmDeviceService> {

            // Logging is on if either the API logging flag or the debug flag is set.
            val isDebug = ctx.resources.getBoolean(QuizStringResources.BooleanFlags.API_LOGGING)
                ||
                ctx.resources.getBoolean(QuizStringResources.BooleanFlags.DEBUG)

            return FcmDeviceServiceApi(
                ctx = ctx,
                logEnabled = isDebug,
                retryCount = QuizStringResources.QuizStringKeys.API_RETRY_COUNT,
                appCtx = ctx.applicationContext,
                connectivity = ConnectivityMonitor.create(
                    ctx.applicationContext,
                    defaultConnectionBlockState
                ),
                logCategory = FcmDeviceService::class.java.simpleName
            )
        }

        private class FcmDeviceServiceApi(
            private val ctx: android.content.Context,
            logEnabled: Boolean,
            retryCount: Int,
            appCtx: android.content.Context,
            connectivity: ConnectivityMonitor,
            logCategory: String
        ) : ApiClient<FcmDeviceService>(
            retryCount,
            logCategory,
            logEnabled,
            context = appCtx,
            connectivityHandler = connectivity
        ), FcmDeviceService.Actions {

            /**
             * Built once during construction, after ApiClient's constructor has run, since
             * retrofitParam comes from the base class. provideService returns this same instance
             * every time.
             */
            private val svc: FcmDeviceService = map(retrofitParam())

            override fun provideService(): FcmDeviceService = svc

            /**
             * Each call gets a new registrar that shares svc, the base class's connectivity
             * checker and the application context, so a registrar holds nothing beyond these.
             */
            private fun createRegistrar(): FcmDeviceRegistrar =
                FcmDeviceRegistrar(
                    context = ctx.applicationContext,
                    service = provideService(),
                    connectivity = connectivityChecker()
                )

            override fun registerDevice(
                deviceIdentifier: String,
                fcmToken: String,
                callback: ResultHandler<Unit>
            ) {
                createRegistrar()
                    .registerDevice(deviceIdentifier, fcmToken, callback)
            }

            override fun unregisterDevice(
                deviceIdentifier: String,
                callback: ResultHandler<Unit>
            ) {
                createRegistrar()
                    .unregisterDevice(deviceIdentifier, callback)
            }
        }
    }
}
