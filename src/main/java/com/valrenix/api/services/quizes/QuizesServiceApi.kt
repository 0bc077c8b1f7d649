/*
 * Adapts QuizesService to the callback-based QuizesAsyncApi on top of ApiClient. It builds the
 * Retrofit service once, at construction. For each request it creates a fresh
 * QuizesServiceExecutor around that shared service and the base class's connectivity checker, then
 * delegates to it.
 */
package com.valrenix.api.services.quizes

import android.content.Context
import app.async.ResultHandler
import app.quiz.QuestionAnswerDto
import app.quiz.model.QuizProgress
import com.dalrovia.commons.net.api.ApiClient
import com.dalrovia.commons.net.connectivity.DefaultConnectivityHandler
import com.valrenix.api.models.content.Question
import java.util.UUID

class QuizesServiceApi(

    private val context: Context,

    key: Int,

    logging: Boolean,

    applicationContext: Context,

    connectivityChecker: DefaultConnectivityHandler,

    tag: String

) : ApiClient<QuizesService>(

    key, tag, logging, false, applicationContext, connectivityChecker

), QuizesService.QuizesAsyncApi {

    /**
     * Built in the property initializer, which runs after the ApiClient constructor, from the
     * parameters the base class provides.
     */
    private val service = QuizesService.map(provideRetrofitParameters())

    /**
     * Each new executor shares the cached service and receives the application context, not the
     * context given to this client.
     */
    private fun createExecutor(): QuizesServiceExecutor {

        return QuizesServiceExecutor(context.applicationContext, provideService(), provideConnectivity())
    }

    override fun provideService(): QuizesService {

        return service
    }

    override fun fetchStoryAnswers(storyId: UUID, callback: ResultHandler<List<Question>>) {

        val executor = createExecutor()
        executor.fetchStoryAnswers(storyId, callback)
    }

    override fun fetchQuizAnswers(quizId: UUID, callback: ResultHandler<List<Question>>) {

        val executor = createExecutor()
        executor.fetchQuizAnswers(quizId, callback)
    }

    override fun sendQuizAnswers(quizId: UUID, answers: List<QuestionAnswerDto>, callback: ResultHandler<QuizProgress>) {

        val executor = createExecutor()
        executor.sendQuizAnswers(quizId, answers, callback)
    }

    override fun sendStoryAnswers(storyId: UUID, answers: List<QuestionAnswerDto>, callback: ResultHandler<QuizProgress>) {

        val executor = createExecutor()
        executor.sendStoryAnswers(storyId, answers, callback)
    }
}
