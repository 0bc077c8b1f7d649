/*
 * Declares the Retrofit endpoints for daily missions, monthly missions and badges. A factory
 * builds the interface from RetrofitParams and wraps it in an ApiClient that also implements
 * MissionsCallback. Each fetch on that client builds a new AchievementsFetcher from the
 * application context, the client's service and its connectivity checker, then delegates to it.
 * Results reach callers through ResultHandler, not through the Call objects declared here.
 */
package com.valrenix.api.services.achievements

import android.content.Context
import app.async.Mapper
import app.async.ResultHandler
import app.missions.Badge
import app.missions.MonthlyMissions
import app.missions.Missions
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.net.api.ApiClient
import com.dalrovia.commons.net.connectivity.ConnectionBlockState
import com.dalrovia.commons.net.connectivity.ConnectivityProvider
import com.dalrovia.commons.net.retrofit.ResourceIds
import com.dalrovia.commons.net.retrofit.RetrofitParams
import resources.QuizStringResources
import java.util.UUID
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

interface AchievementsService {

    /**
     * Implementing Mapper lets this companion turn RetrofitParams into the Retrofit-generated
     * implementation of this interface.
     */
    companion object AchievementsServiceFactory : Mapper<AchievementsService, RetrofitParams> {

        override fun map(param: RetrofitParams): AchievementsService =

            ResourceIds.build(param).create(AchievementsService::class.java)

        /**
         * Debug mode is on if either the api_debug or the app_debug resource boolean is true. The
         * connection block state defaults to DO_NOT_BLOCK unless a caller passes another.
         */
        fun createClient(
            ctx: Context,
            defaultConnectionBlockState: ConnectionBlockState =
                ConnectionBlockState.DO_NOT_BLOCK
        ): ApiClient<AchievementsService> {

            return object : ApiClient<AchievementsService>(

                QuizStringResources.QuizStringKeys.service_endpoint,
                debug = ctx.resources.getBoolean(QuizStringResources.Booleans.api_debug) ||
                        ctx.resources.getBoolean(QuizStringResources.Booleans.app_debug),
                context = ctx.applicationContext,
                connectivityHandler = ConnectivityProvider.create(ctx.applicationContext, defaultConnectionBlockState),
                loggerTag = AchievementsService::class.java.simpleName

            ), MissionsCallback {

                /**
                 * Built once, when the client object is constructed, from the base client's
                 * retrofitParam(). Every fetcher created below reuses this one service.
                 */
                private val service = AchievementsServiceFactory.map(retrofitParam())

                override fun apiService() = service

                /**
                 * A new fetcher is made per call. Only the service and the connectivity checker
                 * are shared between calls.
                 */
                override fun fetchDailyMissions(callback: ResultHandler<Missions>) = createFetcher()

                    .fetchDailyMissions(callback)

                override fun fetchMonthlyMissions(callback: ResultHandler<MonthlyMissions>) = createFetcher()

                    .fetchMonthlyMissions(callback)

                override fun fetchBadges(callback: ResultHandler<List<Badge>>) = createFetcher()

                    .fetchBadges(callback)

                private fun createFetcher(): AchievementsFetcher {

                    return AchievementsFetcher(
                        ctx.applicationContext, apiService(),
                        connectivity()
                    )
                }
            }
        }
    }

    // Missions
    @GET("/api/v5/me/missions/daily")
    fun getDailyMissions(
        @Header("Authorization") token: String,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Content-Language") languageTag: String,
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version
    ): Call<Missions>

    /**
     * Kotlin evaluates default arguments on each call, so every request gets a fresh X-Request-ID.
     * Callers pass languageTag by name because it follows a defaulted parameter.
     */
    @GET("/api/v5/me/missions/monthly")
    fun getMonthlyMissions(
        @Header("Authorization") token: String,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Content-Language") languageTag: String,
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version
    ): Call<MonthlyMissions>

    // Achievements
    @GET("/api/v5/me/missions/badges")
    fun getBadges(
        @Header("Authorization") token: String,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Content-Language") languageTag: String,
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version
    ): Call<List<Badge>>

    /**
     * Both AchievementsFetcher and the client object implement this interface. The client forwards
     * each method unchanged to a fetcher.
     */
    interface MissionsCallback {

        fun fetchDailyMissions(callback: ResultHandler<Missions>)

        fun fetchMonthlyMissions(callback: ResultHandler<MonthlyMissions>)

        fun fetchBadges(callback: ResultHandler<List<Badge>>)

    }
}
