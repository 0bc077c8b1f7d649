/*
 * Declares the Retrofit endpoints for subscription verification and free refill, plus a factory
 * that builds a client exposing them as Actions. createApi reads two flag resources, obtains a
 * DefaultConnectivity and constructs SubscriptionsServiceClient. That client builds its Retrofit
 * service once through the companion's map. On each verify or refill call, the client creates a
 * fresh SubscriptionsRemoteDataSource from the application context, the cached service and its
 * connectivity, then delegates to it.
 */
package com.valrenix.api.services.subscriptions

import android.content.Context
import app.async.Mapper
import app.async.ResultHandler
import billing.Subscription
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.net.api.BaseApiService
import com.dalrovia.commons.net.connectivity.ConnectionBlockState
import com.dalrovia.commons.net.connectivity.DefaultConnectivity
import com.dalrovia.commons.net.retrofit.RetrofitParameters
import com.dalrovia.commons.net.retrofit.RetrofitProvider
import resources.QuizStringResources
import java.util.UUID
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SubscriptionsService {

    /**
     * Because the path is relative, Retrofit appends it to the base URL's path. Callers usually
     * pass only authorization, language and body, and each call without an explicit requestId gets
     * a new random UUID.
     */
    @POST("api/me/verify-subscription")
    fun verifySubscription(

        @Header("Authorization")
        authorization: String,

        @Header("X-Request-ID")
        requestId: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        clientOs: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        @Header("Content-Language")
        contentLanguage: String,

        @Body subscription: Subscription

    ): Call<Unit>

    /**
     * The leading slash makes Retrofit resolve this path from the host root of the base URL,
     * dropping any path that the base URL carries.
     */
    @POST("/api/v3/me/refill")
    fun refillFree(

        @Header("Authorization")
        authorization: String,

        @Header("X-Request-ID")
        requestId: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        clientOs: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        @Header("Content-Language")
        contentLanguage: String

    ): Call<Unit>

    /**
     * Because it acts as the Mapper, the client can turn its RetrofitParameters into a service by
     * calling map.
     */
    companion object SubscriptionsServiceFactory :

        Mapper<SubscriptionsService, RetrofitParameters> {

        // Adapts BaseApiService to Actions. The first ctx is kept only to reach applicationContext
        // when building data sources.
        class SubscriptionsServiceClient(

            private val ctx: Context,
            headerName: Int,
            googlePlay: Boolean,
            ctx2: Context,
            checker: DefaultConnectivity,
            s: String

        ) : BaseApiService<SubscriptionsService>(
            // The fourth constructor argument keeps its default value
            headerName, s, googlePlay, context = ctx2, connectivityHandler = checker
        ), Actions {

            /**
             * Initialised once per client, so every data source built by this client shares one
             * Retrofit service instance.
             */
            private val service = SubscriptionsServiceFactory.map(retrofitParameters())

            private fun remoteSource(): SubscriptionsRemoteDataSource {

                // The constructor only stores references, so building a new data source per call
                // adds no setup work. connectivity() is inherited from BaseApiService.
                return SubscriptionsRemoteDataSource(ctx.applicationContext, provideService(), connectivity())
            }

            override fun verify(subscription: Subscription, callback: ResultHandler<Unit>) {

                remoteSource().verify(subscription, callback)
            }

            override fun provideService(): SubscriptionsService {

                return service
            }

            override fun refill(callback: ResultHandler<Unit>) {

                remoteSource().refill(callback)
            }
        }

        override fun map(param: RetrofitParameters): SubscriptionsService {

            // RetrofitProvider builds a Retrofit instance from the parameters, and create()
            // returns a proxy that implements this interface's annotated methods.
            return RetrofitProvider.instantiate(param).create(SubscriptionsService::class.java)
        }

        fun createApi(

            ctx: Context,
            defaultConnectionBlockState: ConnectionBlockState = ConnectionBlockState.DO_NOT_BLOCK

        ): BaseApiService<SubscriptionsService> {

            val headerName = QuizStringResources.QuizStringKeys.DEFAULT_KEY
            // googlePlay is true when either flag resource is true, and false only when both are
            // false.
            val googlePlay = ctx.resources.getBoolean(QuizStringResources.Flags.PRIMARY) ||
                    ctx.resources.getBoolean(QuizStringResources.Flags.SECONDARY)
            val c = DefaultConnectivity.obtain(ctx.applicationContext, defaultConnectionBlockState)
            val cls = SubscriptionsService::class.java
            // cls.simpleName, which is "SubscriptionsService", is passed as the last argument s.
            return SubscriptionsServiceClient(

                ctx,
                headerName, googlePlay, ctx.applicationContext, c,
                cls.simpleName
            )
        }
    }

    /**
     * Implemented by both the client and the remote data source, so the client can forward each
     * call with the same signature.
     */
    interface Actions {

        fun verify(subscription: Subscription, callback: ResultHandler<Unit>)

        fun refill(callback: ResultHandler<Unit>)
    }
}
