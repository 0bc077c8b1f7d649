/*
 * Declares the Retrofit HTTP endpoints for challenges, a callback-style Actions interface over
 * them, and a companion factory that builds a client implementing both. createClient builds the
 * private client. The client builds its service proxy once, through map, from the base class's
 * retrofitParams(). Each Actions call then builds a new ChallengesServiceImpl from the application
 * context, that shared proxy and the current connectivity check, and passes the caller's
 * ResultHandler to it.
 */
package com.valrenix.api.services.challenges

import android.content.Context
import app.async.Mapper
import app.async.ResultHandler
import app.challenge.Challenge
import app.challenge.ChallengeDetails
import app.quiz.QuestionAnswerDto
import app.quiz.model.QuizProgress
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.net.api.ApiClient
import com.dalrovia.commons.net.connectivity.ConnectionBlockState
import com.dalrovia.commons.net.connectivity.ConnectivityHandler
import com.dalrovia.commons.net.retrofit.RetrofitParam
import com.dalrovia.commons.net.retrofit.RetrofitProvider
import com.valrenix.api.models.content.Question
import com.valrenix.api.services.quizes.AnswersRequest
import java.util.UUID
import resources.R
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface ChallengesService
{
    // In every endpoint, X-Request-ID gets a new random UUID per call, Client-Os defaults to
    // android and Client-Version comes from BaseApplication, unless the caller overrides them.
    // Authorization and Content-Language have no default and must be supplied.
    @GET("/api/v5/me/challenges/{challengeId}/answered-questions")
    fun getAnswers(
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Authorization") authorization: String,
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.getVersion(),
        @Header("Content-Language") language: String,
        @Path("challengeId") challengeId: String
    ): Call<List<Question>>

    @GET("/api/v5/challenges/{challengeId}")
    fun getChallenge(
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Authorization") authorization: String,
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.getVersion(),
        @Header("Content-Language") language: String,
        @Path("challengeId") challengeId: String
    ): Call<ChallengeDetails>

    // Here Authorization is declared before X-Request-ID, unlike getAnswers, getChallenge and
    // submitAnswer, so positional argument order differs between these methods and named arguments
    // are the consistent way to call them.
    @GET("/api/v5/me/challenges/today")
    fun getChallengesToday(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.getVersion(),
        @Header("Content-Language") language: String
    ): Call<List<Challenge>>

    @GET("/api/v5/me/challenges/tomorrow")
    fun getChallengesTomorrow(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.getVersion(),
        @Header("Content-Language") language: String
    ): Call<List<Challenge>>

    // challengeId fills the path segment, and the AnswersRequest body is serialized by the
    // converter of the Retrofit instance this proxy was created from.
    @POST("/api/v5/me/challenges/{challengeId}/progress")
    fun submitAnswer(
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Authorization") authorization: String,
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.getVersion(),
        @Header("Content-Language") language: String,
        @Path("challengeId") challengeId: String,
        @Body request: AnswersRequest
    ): Call<QuizProgress>

    // Callback counterparts of the endpoints that take challenge IDs as UUID instead of String and
    // take answers as a QuestionAnswerDto list instead of an AnswersRequest.
    interface Actions
    {
        fun getAnswers2(challengeId: UUID, callback: ResultHandler<List<Question>>)

        fun getChallengesToday2(callback: ResultHandler<List<Challenge>>)

        fun getChallengesTomorrow2(callback: ResultHandler<List<Challenge>>)

        fun submitAnswers(
            challengeId: UUID, answers: List<QuestionAnswerDto>, callback: ResultHandler<QuizProgress>
        )

        fun getChallenge2(challengeId: UUID, callback: ResultHandler<ChallengeDetails>)
    }

    // The companion is itself the Mapper from RetrofitParam to ChallengesService, so
    // ChallengesService.map(...) and ChallengesServiceFactory.map(...) are the same call.
    companion object ChallengesServiceFactory : Mapper<ChallengesService, RetrofitParam>
    {
        /**
         * isDebug is true when either the api_debug or the debug boolean resource is set. The
         * connectivity handler is obtained for the application context with the given block state,
         * which defaults to DO_NOT_BLOCK.
         */
        fun createClient(
            ctx: Context,
            defaultConnectionBlockState: ConnectionBlockState = ConnectionBlockState.DO_NOT_BLOCK
        ): ApiClient<ChallengesService> =
            ChallengesServiceClient(
                context = ctx,
                attempts = R.integer.recovery_attempts,
                isDebug = (ctx.resources.getBoolean(R.bool.api_debug)
                        || ctx.resources.getBoolean(R.bool.debug)),
                appContext = ctx.applicationContext,
                connectivityChecker = ConnectivityHandler.obtain(ctx.applicationContext, defaultConnectionBlockState),
                tag = ChallengesService::class.java.simpleName,
            )

        override fun map(param: RetrofitParam): ChallengesService
        {
            // Each call asks RetrofitProvider for a Retrofit instance and creates a new proxy, so
            // callers that need one shared proxy must cache it, as the client below does.
            val retrofit = RetrofitProvider.provide(param)
            return retrofit.create(ChallengesService::class.java)
        }

        /**
         * Keeps the caller's Context for building handlers, while the base class receives the
         * application context.
         */
        private class ChallengesServiceClient(

            private val context: Context,
            attempts: Int,
            isDebug: Boolean,
            appContext: Context,
            connectivityChecker: ConnectivityHandler,
            tag: String

        ) : ApiClient<ChallengesService>(
            attempts,
            tag,
            isDebug,
            context = appContext,
            connectivityHandler = connectivityChecker
        ), Actions
        {
            // Runs after the ApiClient constructor has finished, so retrofitParams() must already
            // work by then. Every handler created below shares this one proxy.
            private val service = ChallengesServiceFactory.map(retrofitParams())

            // Every call gets a fresh handler bound to the current service and connectivity check.
            private fun createCallbackHandler() =
                ChallengesServiceImpl(context.applicationContext, provideService(), connectivityCheck())

            // Returns the cached proxy instead of calling map again.
            override fun provideService(): ChallengesService
            {
                return service
            }

            // This and the other Actions overrides only delegate and return Unit; because each
            // call creates its own handler, no handler instance is reused between requests.
            override fun submitAnswers(challengeId: UUID, answers: List<QuestionAnswerDto>, callback: ResultHandler<QuizProgress>)
            {
                return createCallbackHandler().submitAnswers(challengeId, answers, callback)
            }

            override fun getChallengesToday2(callback: ResultHandler<List<Challenge>>)
            {
                return createCallbackHandler().getChallengesToday2(callback)
            }

            override fun getChallenge2(challengeId: UUID, callback: ResultHandler<ChallengeDetails>)
            {
                return createCallbackHandler().getChallenge2(challengeId, callback)
            }

            override fun getAnswers2(challengeId: UUID, callback: ResultHandler<List<Question>>)
            {
                return createCallbackHandler().getAnswers2(challengeId, callback)
            }

            override fun getChallengesTomorrow2(callback: ResultHandler<List<Challenge>>)
            {
                return createCallbackHandler().getChallengesTomorrow2(callback)
            }
        }
    }
}
