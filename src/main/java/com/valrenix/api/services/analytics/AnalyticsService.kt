/*
 * Declares the Retrofit interface for posting onboarding answers and analytics events, plus the
 * factory that builds it. Callers get an AnalyticsServiceWrapper from createServiceWrapper. Its
 * constructor maps the inherited API parameters into a Retrofit proxy once. Each AnalyticsActions
 * call then hands that proxy and the connectivity checker to a fresh AnalyticsServiceClient, which
 * performs the request. Every endpoint sends the same header set, with a new X-Request-ID per call
 * and an optional bearer token.
 */
package com.valrenix.api.services.analytics

import android.content.Context
import app.annotations.ApiEndpoint
import app.async.Mapper
import app.async.ResultHandler
import app.res.R
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.net.api.BaseApiServiceWrapper
import com.dalrovia.commons.net.connectivity.ConnectionBlockingBehavior
import com.dalrovia.commons.net.connectivity.ConnectivityBlocker
import com.dalrovia.commons.net.retrofit.RetrofitApiParameters
import com.dalrovia.commons.net.retrofit.RetrofitProvider
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import java.util.UUID

interface AnalyticsService {

    /**
     * Operations that both the wrapper and the client expose; results go to the ResultHandler
     * instead of being returned.
     */
    interface AnalyticsActions {

        fun fireEvent(type: String, value: String, callback: ResultHandler<Unit>)

        fun onboarding(data: Pair<String, String>, callback: ResultHandler<Unit>)

        fun onboardingMultiple(data: Pair<String, List<String>>, callback: ResultHandler<Unit>)
    }

    /**
     * Sends one answer as a single-entry map; the client builds it from a Pair, so ("goal", "run")
     * becomes {"goal":"run"}. Retrofit leaves out a header whose value is null, so the default
     * token sends no Authorization header. The UUID default is evaluated on each call.
     */
    @POST("/api/v5/me/onboarding")
    @ApiEndpoint
    fun onboarding(
        @Header("Authorization") token: String? = null,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version,
        @Header("Content-Language") contentLanguage: String,
        @Body body: Map<String, String>
    ): Call<Unit>

    @POST("/api/v5/me/onboarding")
    @ApiEndpoint
    fun onboardingMultiple(
        @Header("Authorization") token: String? = null,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version,
        @Header("Content-Language") contentLanguage: String,
        @Body body: Map<String, @JvmSuppressWildcards List<String>>
    ): Call<Unit>

    /**
     * Posts an AnalyticsRequest to the events endpoint; the client calls it both with and without
     * a token.
     */
    @POST("/api/events/fire")
    @ApiEndpoint
    fun default(
        @Header("Authorization") token: String? = null,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version,
        @Header("Content-Language") contentLanguage: String,
        @Body body: AnalyticsRequest
    ): Call<Unit>

    companion object AnalyticsServiceFactory : Mapper<AnalyticsService, RetrofitApiParameters> {

        // Builds the wrapper only from the application context, so the passed Context is not kept
        // alive. isTablet is true if either tablet resource flag is set. The connectivity blocker
        // starts as DO_NOT_BLOCK unless the caller passes another state.
        fun createServiceWrapper(

            ctx: Context,

            defaultConnectionBlockState: ConnectionBlockingBehavior =
                ConnectionBlockingBehavior.DO_NOT_BLOCK

        ): BaseApiServiceWrapper<AnalyticsService> {

            return AnalyticsServiceWrapper(

                context = ctx.applicationContext,

                keyId = R.string.analytics_key,

                isTablet = ctx
                    .resources.getBoolean(R.bool.is_tablet) ||
                        ctx.resources.getBoolean(
                            R.bool.is_large_tablet
                        ),

                applicationContext = ctx.applicationContext,

                connectivityBlocker = ConnectivityBlocker.obtain(
                    context = ctx.applicationContext,
                    defaultBlockingState = defaultConnectionBlockState
                ),

                tag = AnalyticsService::class.java.simpleName
            )
        }

        // Creates the Retrofit proxy for this interface from the given parameters.
        override fun map(input: RetrofitApiParameters): AnalyticsService {

            return RetrofitProvider
                .obtain(input).create(AnalyticsService::class.java)
        }

        class AnalyticsServiceWrapper(

            private val context: Context,

            keyId: Int,

            isTablet: Boolean,

            applicationContext: Context,

            connectivityBlocker: ConnectivityBlocker,

            tag: String

        ) : BaseApiServiceWrapper<AnalyticsService>(
            keyId,
            tag,
            isTablet,
            false,
            applicationContext,
            connectivityBlocker
        ), AnalyticsActions {

            /**
             * Built during construction from the base class's parameters and reused by every
             * action on this wrapper.
             */
            private val service: AnalyticsService = AnalyticsServiceFactory.map(getApiParameters())

            override fun getService(): AnalyticsService {

                return service
            }

            /**
             * Each action makes a new client around the shared proxy, so no client carries state
             * from an earlier call.
             */
            override fun onboarding(data: Pair<String, String>, callback: ResultHandler<Unit>) {

                AnalyticsServiceClient(context.applicationContext, getService(), getConnectivity())
                    .onboarding(data, callback)
            }

            override fun fireEvent(type: String, value: String, callback: ResultHandler<Unit>) {

                AnalyticsServiceClient(context.applicationContext, getService(), getConnectivity())
                    .fireEvent(type, value, callback)
            }

            override fun onboardingMultiple(
                data: Pair<String, List<String>>, callback: ResultHandler<Unit>
            ) {

                AnalyticsServiceClient(context.applicationContext, getService(), getConnectivity())
                    .onboardingMultiple(data, callback)
            }
        }
    }
}
