/*
 * Declares the Retrofit endpoints for the league list and the caller's current league, and builds
 * an api object around them. The factory companion turns RetrofitParams into the Retrofit proxy,
 * and create assembles a LeaderboardsServiceApi from resource values and a ConnectivityHandler.
 * Each fetch on that api builds a fresh LeaderboardsServiceHandler around the single proxy and the
 * api's connectivity checker, then forwards the callback to it.
 */
package com.valrenix.api.services.leaderboards

import android.content.Context
import app.async.Callback
import app.async.Mapper
import app.league.CurrentLeague
import app.league.League
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.net.api.BaseApi
import com.dalrovia.commons.net.connectivity.ConnectionBlockState
import com.dalrovia.commons.net.connectivity.ConnectivityHandler
import com.dalrovia.commons.net.retrofit.RetrofitParams
import com.dalrovia.commons.net.retrofit.RetrofitProvider
import com.valrenix.api.R
import java.util.UUID
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

interface LeaderboardsService {

    /**
     * Default values are evaluated on each call, so every request gets a fresh random
     * X-Request-ID. Content-Language has no default, so callers must pass it, by name because it
     * follows the defaulted parameters.
     */
    @GET("/api/v5/leagues")
    fun getLeagues(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version,
        @Header("Content-Language") contentLanguage: String
    ): Call<List<League>>

    @GET("/api/v5/me/league")
    fun getCurrentLeague(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version,
        @Header("Content-Language") contentLanguage: String
    ): Call<CurrentLeague>

    /**
     * Callback-based operations that both the api object and the handler implement, so the api can
     * forward each call unchanged.
     */
    interface Actions {

        fun fetchLeagues(callback: Callback<List<League>>)

        fun fetchCurrentLeague(callback: Callback<CurrentLeague>)
    }

    companion object LeaderboardsServiceFactory : Mapper<LeaderboardsService, RetrofitParams> {

        /**
         * Builds the Retrofit proxy for this interface from the given params; the api object calls
         * this once, when it is constructed.
         */
        override fun map(param: RetrofitParams): LeaderboardsService {

            val provider = RetrofitProvider

            return provider.provide(param).create(LeaderboardsService::class.java)
        }

        fun create(

            ctx: Context,
            defaultConnectionBlockState: ConnectionBlockState = ConnectionBlockState.DO_NOT_BLOCK

        ): BaseApi<LeaderboardsService> {

            // The endpoint is passed as a string resource id, not a resolved URL. The enabled flag
            // is true when either of the two auth-token boolean resources is set.
            return LeaderboardsServiceApi(

                ctx, R.string.api_endpoint,
                ctx.resources.getBoolean(R.bool.get_auth_access_token) ||
                        ctx.resources.getBoolean(R.bool.refresh_auth_access_token),
                ctx.applicationContext, ConnectivityHandler.create(

                    ctx.applicationContext, defaultConnectionBlockState
                )
            )
        }

        class LeaderboardsServiceApi(

            private val context: Context,
            resourceId: Int,
            enabled: Boolean,
            applicationContext: Context,
            connectivityHandler: ConnectivityHandler

        ) : BaseApi<LeaderboardsService>(
            resourceId,
            LeaderboardsService::class.java.simpleName,
            enabled,
            context = applicationContext,
            connectivityHandler = connectivityHandler
        ), Actions {

            /**
             * Created once per api object. Kotlin runs the base constructor before this
             * initializer, so retrofitParam() is called on a fully constructed base.
             */
            private val service: LeaderboardsService =

                LeaderboardsServiceFactory.map(retrofitParam())

            /**
             * A new handler is built for every fetch, so no handler state carries between calls;
             * only the proxy is shared.
             */
            private fun createHandler(): LeaderboardsServiceHandler {

                return LeaderboardsServiceHandler(
                    context.applicationContext, currentService(), connectivityChecker()
                )
            }

            override fun currentService(): LeaderboardsService {

                return service
            }

            override fun fetchLeagues(callback: Callback<List<League>>) {

                return createHandler().fetchLeagues(callback)
            }

            override fun fetchCurrentLeague(callback: Callback<CurrentLeague>) {

                return createHandler().fetchCurrentLeague(callback)
            }
        }
    }
}
