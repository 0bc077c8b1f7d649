/*
 * Declares the Retrofit endpoints that read and submit quiz answers, either for a standalone quiz
 * or for the quiz attached to a story, plus the callback contract that wraps them. The companion
 * builds a working service from RetrofitApiParameters through RetrofitProvider, and createApi
 * assembles a QuizesServiceApi client around it. Callers use QuizesAsyncApi, and
 * QuizesServiceExecutor supplies the token, language and upper-cased id to the blocking Call
 * methods.
 */
package com.valrenix.api.services.quizes

import android.content.Context
import app.async.Mapper
import app.async.ResultHandler
import app.quiz.QuestionAnswerDto
import app.quiz.model.QuizProgress
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.net.api.ApiClient
import com.dalrovia.commons.net.connectivity.ConnectionBlockState
import com.dalrovia.commons.net.connectivity.DefaultConnectivityHandler
import com.dalrovia.commons.net.retrofit.RetrofitApiParameters
import com.dalrovia.commons.net.retrofit.RetrofitProvider
import com.valrenix.api.models.content.Question
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import java.util.UUID
import resources.R

interface QuizesService {

    /**
     * Unless the caller passes them, X-Request-ID gets a new random UUID, Client-Os gets android
     * and Client-Version comes from BaseApplication.getVersion(). Kotlin evaluates these defaults
     * on every call, so each call gets its own request id.
     */
    @GET(value = "/api/v4/me/quizzes/{id}/answered-questions")
    fun getQuizAnswers(

        @Header(value = "Authorization")
        authorization: String,

        @Header(value = "X-Request-ID")
        xRequestId: UUID = UUID.randomUUID(),

        @Header(value = "Client-Os")
        clientOs: String = "android",

        @Header(value = "Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        @Header(value = "Content-Language")
        contentLanguage: String,

        @Path("id")
        id: String

    ): Call<List<Question>>

    /**
     * Same headers as getQuizAnswers, but the path targets the quiz of the story with this id.
     */
    @GET(value = "/api/v4/me/stories/{id}/quiz/answered-questions")
    fun getStoryQuizAnswers(

        @Header(value = "Authorization")
        authorization: String,

        @Header(value = "X-Request-ID")
        xRequestId: UUID = UUID.randomUUID(),

        @Header(value = "Client-Os")
        clientOs: String = "android",

        @Header(value = "Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        @Header(value = "Content-Language")
        contentLanguage: String,

        @Path("id")
        id: String

    ): Call<List<Question>>

    /**
     * Sends the answers as an AnswersRequest JSON body and expects a QuizProgress back.
     */
    @POST(value = "/api/v4/me/quizzes/{id}/progress")
    fun submitQuizAnswers(

        @Header(value = "Authorization")
        authorization: String,

        @Header(value = "X-Request-ID")
        xRequestId: UUID = UUID.randomUUID(),

        @Header(value = "Client-Os")
        clientOs: String = "android",

        @Header(value = "Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        @Header(value = "Content-Language")
        contentLanguage: String,

        @Path("id")
        id: String,

        @Body
        request: AnswersRequest

    ): Call<QuizProgress>

    @POST(value = "api/v4/me/stories/{id}/quiz/progress")
    fun submitStoryQuizAnswers(

        @Header(value = "Authorization")
        authorization: String,

        @Header(value = "X-Request-ID")
        xRequestId: UUID = UUID.randomUUID(),

        @Header(value = "Client-Os")
        clientOs: String = "android",

        @Header(value = "Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        @Header(value = "Content-Language")
        contentLanguage: String,

        @Path("id")
        id: String,

        @Body
        request: AnswersRequest

    ): Call<QuizProgress>

    /**
     * Callback form of the endpoints: callers pass plain UUIDs and answers, and results or errors
     * arrive on a ResultHandler instead of a returned Call.
     */
    interface QuizesAsyncApi {

        fun fetchStoryAnswers(storyId: UUID, callback: ResultHandler<List<Question>>)

        fun fetchQuizAnswers(quizId: UUID, callback: ResultHandler<List<Question>>)

        fun sendQuizAnswers(quizId: UUID, answers: List<QuestionAnswerDto>, callback: ResultHandler<QuizProgress>)

        fun sendStoryAnswers(storyId: UUID, answers: List<QuestionAnswerDto>, callback: ResultHandler<QuizProgress>)
    }

    /**
     * Because the companion is named ServiceFactory, QuizesService.map(...) builds the Retrofit
     * proxy from parameters the client provides.
     */
    companion object ServiceFactory : Mapper<QuizesService, RetrofitApiParameters> {

        fun createApi(
            ctx: Context,
            defaultConnectionBlockState: ConnectionBlockState = ConnectionBlockState.DO_NOT_BLOCK
        ): ApiClient<QuizesService> {

            // The string resource id itself, not its text, is handed to the client as its key.
            val key: Int = R.string.api_network_key

            // Logging is on if either the normal or the verbose logging flag is set in resources.
            val logging: Boolean =
                ctx.resources.getBoolean(R.bool.api_logging_enabled) ||
                    ctx.resources.getBoolean(R.bool.api_verbose_logging_enabled)

            val applicationContext: Context = ctx.applicationContext

            // The connectivity handler starts in the given block state, DO_NOT_BLOCK by default.
            val connectivityChecker = DefaultConnectivityHandler.obtain(ctx.applicationContext, defaultConnectionBlockState)

            val tag: String = QuizesService::class.java.simpleName

            return QuizesServiceApi(ctx, key, logging, applicationContext, connectivityChecker, tag)
        }

        /**
         * Each call obtains a Retrofit instance for the given parameters and creates a new proxy;
         * QuizesServiceApi calls this once and keeps the result.
         */
        override fun map(param: RetrofitApiParameters): QuizesService =

            RetrofitProvider
                .obtain(param)
                .create(QuizesService::class.java)
    }
}
