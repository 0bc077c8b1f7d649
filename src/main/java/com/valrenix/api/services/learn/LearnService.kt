/*
 * Declares the Retrofit endpoints for the review-question flow (questions, per-bucket counts,
 * progress, submitting answers and cancelling progress) and an api object that exposes them
 * through callbacks. The LearnServiceFactory companion turns RetrofitParams into the Retrofit
 * proxy. Its create method builds a LearnServiceApi with an enabled flag taken from two auth
 * resources and a ConnectivityHandler on the application context. The api keeps one proxy. For
 * each call it builds a new LearnServiceImpl with that proxy and the connectivity checker, then
 * forwards the arguments and callback unchanged.
 */
package com.valrenix.api.services.learn

import android.content.Context
import app.async.Callback
import app.async.Mapper
import app.quiz.QuestionAnswerDto
import com.valrenix.api.models.content.BucketData
import app.quiz.model.QuizProgress
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.net.api.BaseApi
import com.dalrovia.commons.net.connectivity.ConnectionBlockState
import com.dalrovia.commons.net.connectivity.ConnectivityHandler
import com.dalrovia.commons.net.retrofit.RetrofitParams
import com.dalrovia.commons.net.retrofit.RetrofitProvider
import com.valrenix.api.R
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.api.services.quizes.AnswersRequest
import java.util.UUID
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

interface LearnService {

    /**
     * Every endpoint shares the same header set. The Bearer authorization and the content language
     * must be passed, while the request id, client OS and version come from defaults that are
     * evaluated on each call.
     */
    @GET("/api/v4/me/questions/review")
    fun getQuestions(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version,
        @Header("Content-Language") contentLanguage: String
    ): Call<List<QuizQuestions>>

    @GET("/api/v4/me/questions/review/count")
    fun getNumberOfQuestionsPerBucket(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version,
        @Header("Content-Language") contentLanguage: String
    ): Call<BucketData>

    @GET("/api/v4/me/questions/review/progress")
    fun getProgress(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version,
        @Header("Content-Language") contentLanguage: String
    ): Call<QuizProgress>

    /**
     * Same path as getProgress but sent as POST, with the AnswersRequest as the request body; the
     * response is the resulting QuizProgress.
     */
    @POST("/api/v4/me/questions/review/progress")
    fun submitAnswers(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version,
        @Header("Content-Language") contentLanguage: String,
        @Body answersRequest: AnswersRequest
    ): Call<QuizProgress>

    /**
     * Unlike the other endpoints, this one sits under v3, and its result is typed Unit, so callers
     * get no payload.
     */
    @POST("/api/v3/me/questions/review/cancel-progress")
    fun cancelProgress(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.version,
        @Header("Content-Language") contentLanguage: String
    ): Call<Unit>

    /**
     * Callback contract implemented by the api object. The counts and progress callbacks take
     * nullable values, while the question list callback does not.
     */
    interface LearnServiceCallbacks {

        fun fetchQuestionCounts(callback: Callback<BucketData?>)

        fun fetchQuestions(callback: Callback<List<QuizQuestions>>)

        fun fetchProgress(callback: Callback<QuizProgress?>)

        // Takes a list of QuestionAnswerDto, while the submitAnswers endpoint expects an
        // AnswersRequest body.
        fun submitAnswers2(

            answers: List<QuestionAnswerDto>, callback: Callback<QuizProgress?>
        )

        fun cancelProgress2(callback: Callback<Unit>)
    }

    companion object LearnServiceFactory : Mapper<LearnService, RetrofitParams> {

        override fun map(param: RetrofitParams): LearnService {

            val provider = RetrofitProvider

            return provider.provide(param).create(LearnService::class.java)
        }

        fun create(

            ctx: Context,
            defaultConnectionBlockState: ConnectionBlockState = ConnectionBlockState.DO_NOT_BLOCK

        ): BaseApi<LearnService> {

            // The endpoint is given as a string resource id, and enabled is true when either
            // auth-token boolean resource is set. The connectivity handler is built on the
            // application context with the requested block state, which defaults to DO_NOT_BLOCK.
            return LearnServiceApi(
                ctx,
                R.string.api_endpoint,
                ctx.resources.getBoolean(
                    R.bool.get_auth_access_token
                ) || ctx.resources.getBoolean(R.bool.refresh_auth_access_token),
                ctx.applicationContext,
                ConnectivityHandler.create(ctx.applicationContext,
                    defaultConnectionBlockState)
            )
        }

        class LearnServiceApi(

            private val context: Context,
            resourceId: Int,
            enabled: Boolean,
            applicationContext: Context,
            connectivityHandler: ConnectivityHandler

        ) : BaseApi<LearnService>(
            resourceId,
            LearnService::class.java.simpleName,
            enabled,
            context = applicationContext,
            connectivityHandler = connectivityHandler
        ), LearnServiceCallbacks {

            /**
             * One proxy per api object. It is built after the base constructor has run, so
             * retrofitParam() can be called here.
             */
            private val service: LearnService =

                LearnServiceFactory.map(retrofitParam())

            /**
             * A new LearnServiceImpl per call means no handler state is shared between requests;
             * only the proxy is reused.
             */
            private fun createHandler(): LearnServiceImpl {

                return LearnServiceImpl(
                    context.applicationContext, currentService(), connectivityChecker()
                )
            }

            override fun fetchQuestions(callback: Callback<List<QuizQuestions>>) {

                return createHandler().fetchQuestions(callback)
            }

            override fun fetchQuestionCounts(callback: Callback<BucketData?>) {

                return createHandler().fetchQuestionCounts(callback)
            }

            override fun fetchProgress(callback: Callback<QuizProgress?>) {

                return createHandler().fetchProgress(callback)
            }

            /**
             * Forwards the answer list and callback as given; an empty list is passed on
             * unchanged.
             */
            override fun submitAnswers2(

                answers: List<QuestionAnswerDto>,
                callback: Callback<QuizProgress?>

            ) {
                return createHandler().submitAnswers2(answers, callback)
            }

            override fun cancelProgress2(callback: Callback<Unit>) {

                return createHandler().cancelProgress2(callback)
            }

            /**
             * Returns the proxy built at construction, the same instance handed to every handler.
             */
            override fun currentService(): LearnService {

                return service
            }
        }
    }
}
