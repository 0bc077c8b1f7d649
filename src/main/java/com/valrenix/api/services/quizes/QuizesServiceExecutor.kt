/*
 * Runs the four quiz requests in the background and reports each outcome through a ResultHandler.
 * Each public method gives runWithCallbacks an action and three error handlers. The action runs a
 * guard in the companion that checks the network, then queues a blocking function that builds the
 * headers, executes the Retrofit call synchronously and dispatches the response. Companion
 * functions take the executor as a parameter to reach its context, service and connectivity
 * checker. The story and quiz flows differ only in the endpoint they call, and fetch and submit
 * differ only in the body and the result type.
 */
package com.valrenix.api.services.quizes

import android.content.Context
import android.text.TextUtils
import app.async.ResultHandler
import app.models.auth.AccessToken
import app.quiz.QuestionAnswerDto
import app.quiz.model.QuizProgress
import com.dalrovia.commons.authentification.exception.CredentialsInvalidException
import com.dalrovia.commons.authentification.exception.CredentialsUnavailableException
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.net.api.ResponseHandler
import com.dalrovia.commons.net.api.dispatch
import com.dalrovia.commons.net.connectivity.ConnectivityChecker
import com.valrenix.api.dependency.UserAwareAction
import com.valrenix.api.managers.accessToken.AccessTokenEmptyException
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.models.content.Question
import java.io.IOException
import java.util.UUID
import java.util.concurrent.RejectedExecutionException

/**
 * Runs each quiz request in four steps: obtain the access token through runWithCallbacks, check connectivity,
 * queue the work with exec, then execute the call and dispatch the response. Every failure,
 * including credential failures, reaches the caller through callback.onError.
 */
class QuizesServiceExecutor(

    private val ctx: Context,

    private val apiService: QuizesService,

    private val connectivity: ConnectivityChecker

) : UserAwareAction(), QuizesService.QuizesAsyncApi {

    /**
     * Reads the answered questions of a story's quiz and delivers them as a List<Question>.
     */
    override fun fetchStoryAnswers(storyId: UUID, callback: ResultHandler<List<Question>>) {

        // runWithCallbacks takes one handler per failure kind, and the action receives the access token. Each
        // handler only forwards the exception to callback.
        runWithCallbacks(onFail = { e -> propagateStoryFetchError(callback, e) },
            onCredentialsInvalid = { e -> propagateStoryInvalidCredentials(callback, e) },
            doWhat = { accessToken -> guardFetchStoryAnswers(this, callback, storyId, accessToken) },
            onCredentialsUnavailable = { e -> propagateStoryUnavailableCredentials(callback, e) })
    }

    /**
     * Same flow as fetchStoryAnswers, but it ends at getQuizAnswers with the quiz id.
     */
    override fun fetchQuizAnswers(quizId: UUID, callback: ResultHandler<List<Question>>) {

        runWithCallbacks(onFail = { e -> propagateQuizFetchError(callback, e) },
            onCredentialsInvalid = { e -> propagateQuizInvalidCredentials(callback, e) },
            doWhat = { accessToken -> guardFetchQuizAnswers(this, callback, quizId, accessToken) },
            onCredentialsUnavailable = { e -> propagateQuizUnavailableCredentials(callback, e) })
    }

    /**
     * Submits answers for a quiz; the lambda captures the answers list, and only the blocking step
     * wraps it in AnswersRequest.
     */
    override fun sendQuizAnswers(quizId: UUID, answers: List<QuestionAnswerDto>, callback: ResultHandler<QuizProgress>) {

        runWithCallbacks(onFail = { e -> propagateSubmitError(callback, e) },
            onCredentialsInvalid = { e -> propagateSubmitInvalidCredentials(callback, e) },
            doWhat = { accessToken -> guardSubmitQuizAnswers(this, callback, quizId, answers, accessToken) },
            onCredentialsUnavailable = { e -> propagateSubmitUnavailableCredentials(callback, e) })
    }

    override fun sendStoryAnswers(

        storyId: UUID,
        answers: List<QuestionAnswerDto>,
        callback: ResultHandler<QuizProgress>
    ) {

        // Named arguments let onCredentialsUnavailable come last; their order in the call does not
        // matter.
        runWithCallbacks(onFail = { e -> propagateStorySubmitError(callback, e) },
            onCredentialsInvalid = { e -> propagateStorySubmitInvalidCredentials(callback, e) },
            doWhat = { accessToken -> guardSubmitStoryAnswers(this, callback, storyId, answers, accessToken) },
            onCredentialsUnavailable = { e -> propagateStorySubmitUnavailableCredentials(callback, e) })
    }

    /**
     * Companion named Executor; its functions are private and stateless and take the executor
     * explicitly, because companion members have no instance of the class.
     */
    companion object Executor {

        private fun guardFetchStoryAnswers(

            executor: QuizesServiceExecutor,
            callback: ResultHandler<List<Question>>,
            id: UUID,
            accessToken: AccessToken
        ) {
            // Connectivity is checked on the calling thread before queuing, so an offline device
            // gets OfflineException at once and no task is submitted.
            if (executor.connectivity.isNetworkAvailable(executor.ctx)) {

                try {
                    // Retrofit's execute() blocks until the response arrives, so the blocking call
                    // runs inside the block queued by exec rather than here.
                    exec {

                        fetchStoryAnswersBlocking(
                            id = id,
                            executor = executor,
                            callback = callback,
                            accessToken = accessToken
                        )

                    }

                } catch (ree: RejectedExecutionException) {
                    // A RejectedExecutionException means the executor refused the task, for
                    // example after shutdown or with a full queue; it is reported instead of
                    // escaping to the caller.
                    callback.onError(ree)
                }
            } else {
                callback.onError(OfflineException())
            }
        }

        /**
         * Runs inside the queued task, and one try wraps everything it does, dispatch included, so
         * any exception ends in callback.onError.
         */
        private fun fetchStoryAnswersBlocking(

            id: UUID,
            accessToken: AccessToken,
            executor: QuizesServiceExecutor,
            callback: ResultHandler<List<Question>>
        ) {
            try {
                // TextUtils.isEmpty treats null and an empty string alike; either one yields
                // AccessTokenEmptyException without contacting the server.
                if (!TextUtils.isEmpty(accessToken.accessToken)) {

                    // The locale is read per request, so a locale change applies to the next call;
                    // the tag goes into Content-Language.
                    val language = LocaleManager.FACTORY.obtain().languageTag
                    // UUID.toString() gives lowercase hex, so 1b4e28ba-2fa1-11d2-883f-0016d3cca427
                    // goes into the path as 1B4E28BA-2FA1-11D2-883F-0016D3CCA427, and the token is
                    // sent as Bearer followed by the token.
                    val response = executor
                        .apiService
                        .getStoryQuizAnswers(

                            authorization = "Bearer " + accessToken.accessToken,
                            contentLanguage = language,
                            id = id.toString()
                                .uppercase(),
                        )
                        .execute()

                    // The response, successful or not, goes to ResponseHandler.dispatch together
                    // with callback; this function does not check status codes itself.
                    ResponseHandler<List<Question>>().dispatch(response, callback)

                } else {

                    callback.onError(AccessTokenEmptyException())
                }

            } catch (e: IOException) {
                // Network and I/O failures from execute(), such as a timeout, arrive here.
                callback.onError(e)

            } catch (e: Exception) {
                // Any other exception, including one thrown while dispatching, is reported the
                // same way.
                callback.onError(e)
            }
        }

        /**
         * Receives failures from runWithCallbacks that are not specific to credentials.
         */
        private fun propagateStoryFetchError(
            callback: ResultHandler<List<Question>>,
            e: Exception
        ) {
            callback.onError(e)
        }

        /**
         * Credential exceptions keep their types, so a caller can tell invalid credentials from
         * unavailable ones by checking the exception in onError.
         */
        private fun propagateStoryInvalidCredentials(
            callback: ResultHandler<List<Question>>,
            e: CredentialsInvalidException
        ) {
            callback.onError(e)
        }

        private fun propagateStoryUnavailableCredentials(
            callback: ResultHandler<List<Question>>,
            e: CredentialsUnavailableException
        ) {
            callback.onError(e)
        }

        /**
         * Same guard as for stories, with the same OfflineException and RejectedExecutionException
         * paths.
         */
        private fun guardFetchQuizAnswers(

            executor: QuizesServiceExecutor,
            callback: ResultHandler<List<Question>>,
            id: UUID,
            accessToken: AccessToken
        ) {
            if (executor.connectivity.isNetworkAvailable(executor.ctx)) {

                try {
                    exec {

                        fetchQuizAnswersBlocking(
                            id = id,
                            executor = executor,
                            callback = callback,
                            accessToken = accessToken
                        )

                    }

                } catch (ree: RejectedExecutionException) {
                    callback.onError(ree)
                }
            } else {
                callback.onError(OfflineException())
            }
        }

        /**
         * Mirrors fetchStoryAnswersBlocking except that it calls the getQuizAnswers endpoint.
         */
        private fun fetchQuizAnswersBlocking(

            id: UUID,
            accessToken: AccessToken,
            executor: QuizesServiceExecutor,
            callback: ResultHandler<List<Question>>
        ) {
            try {
                if (!TextUtils.isEmpty(accessToken.accessToken)) {

                    // The language and the id format match the story fetch, so both endpoints see
                    // the same header and path shapes.
                    val language = LocaleManager.FACTORY.obtain().languageTag
                    val response = executor
                        .apiService
                        .getQuizAnswers(

                            authorization = "Bearer " + accessToken.accessToken,
                            contentLanguage = language,
                            id = id.toString()
                                .uppercase(),
                        )
                        .execute()

                    ResponseHandler<List<Question>>().dispatch(response, callback)

                } else {

                    // No request is made with an empty token; the caller sees
                    // AccessTokenEmptyException rather than a server error.
                    callback.onError(AccessTokenEmptyException())
                }

            } catch (e: IOException) {
                callback.onError(e)

            } catch (e: Exception) {
                callback.onError(e)
            }
        }

        /**
         * These fetch forwarders keep the List<Question> callback type; the submit forwarders
         * below use QuizProgress.
         */
        private fun propagateQuizFetchError(
            callback: ResultHandler<List<Question>>,
            e: Exception
        ) {
            callback.onError(e)
        }

        private fun propagateQuizInvalidCredentials(
            callback: ResultHandler<List<Question>>,
            e: CredentialsInvalidException
        ) {
            callback.onError(e)
        }

        private fun propagateQuizUnavailableCredentials(
            callback: ResultHandler<List<Question>>,
            e: CredentialsUnavailableException
        ) {
            callback.onError(e)
        }

        /**
         * Guard for quiz submission; the answers list passes unchanged into the queued task.
         */
        private fun guardSubmitQuizAnswers(

            executor: QuizesServiceExecutor,
            callback: ResultHandler<QuizProgress>,
            id: UUID,
            answers: List<QuestionAnswerDto>,
            accessToken: AccessToken
        ) {
            if (executor.connectivity.isNetworkAvailable(executor.ctx)) {

                try {
                    // Only the reference to answers is captured, so if the caller changes the list
                    // after this point, the task sees the change.
                    exec {

                        submitQuizAnswersBlocking(
                            id = id,
                            answers = answers,
                            executor = executor,
                            callback = callback,
                            accessToken = accessToken
                        )

                    }

                } catch (ree: RejectedExecutionException) {
                    callback.onError(ree)
                }
            } else {
                callback.onError(OfflineException())
            }
        }

        /**
         * Wraps answers in AnswersRequest, which is serialized under answeredQuestions, and
         * expects QuizProgress back.
         */
        private fun submitQuizAnswersBlocking(

            id: UUID,
            answers: List<QuestionAnswerDto>,
            accessToken: AccessToken,
            executor: QuizesServiceExecutor,
            callback: ResultHandler<QuizProgress>
        ) {
            try {
                if (!TextUtils.isEmpty(accessToken.accessToken)) {

                    val language = LocaleManager.FACTORY.obtain().languageTag
                    // An empty answers list still produces a request, with an empty
                    // answeredQuestions array.
                    val response = executor
                        .apiService
                        .submitQuizAnswers(

                            authorization = "Bearer " + accessToken.accessToken,
                            contentLanguage = language,
                            id = id.toString()
                                .uppercase(),
                            request = AnswersRequest(answers)
                        ).execute()

                    // QuizProgress results go through the same dispatch path as the question
                    // lists.
                    ResponseHandler<QuizProgress>().dispatch(response, callback)

                } else {

                    callback.onError(AccessTokenEmptyException())
                }

            } catch (e: IOException) {
                callback.onError(e)

            } catch (e: Exception) {
                callback.onError(e)
            }
        }

        /**
         * Also receives the fallback errors from runWithCallbacks for quiz submission.
         */
        private fun propagateSubmitError(
            callback: ResultHandler<QuizProgress>,
            e: Exception
        ) {
            callback.onError(e)
        }

        private fun propagateSubmitInvalidCredentials(
            callback: ResultHandler<QuizProgress>,
            e: CredentialsInvalidException
        ) {
            callback.onError(e)
        }

        private fun propagateSubmitUnavailableCredentials(
            callback: ResultHandler<QuizProgress>,
            e: CredentialsUnavailableException
        ) {
            callback.onError(e)
        }

        /**
         * Story submission guard, with the same checks and the story id in place of the quiz id.
         */
        private fun guardSubmitStoryAnswers(

            executor: QuizesServiceExecutor,
            callback: ResultHandler<QuizProgress>,
            id: UUID,
            answers: List<QuestionAnswerDto>,
            accessToken: AccessToken
        ) {
            if (executor.connectivity.isNetworkAvailable(executor.ctx)) {

                try {
                    // Queues the story submission; callers get its result only through callback.
                    exec {

                        submitStoryAnswersBlocking(
                            id = id,
                            answers = answers,
                            executor = executor,
                            callback = callback,
                            accessToken = accessToken
                        )

                    }

                } catch (ree: RejectedExecutionException) {
                    callback.onError(ree)
                }
            } else {
                callback.onError(OfflineException())
            }
        }

        /**
         * Builds the body and headers the same way as submitQuizAnswersBlocking, but posts to
         * submitStoryQuizAnswers.
         */
        private fun submitStoryAnswersBlocking(

            id: UUID,
            answers: List<QuestionAnswerDto>,
            accessToken: AccessToken,
            executor: QuizesServiceExecutor,
            callback: ResultHandler<QuizProgress>
        ) {
            try {
                if (!TextUtils.isEmpty(accessToken.accessToken)) {

                    // The language is looked up inside the queued task, not when sendStoryAnswers
                    // was called.
                    val language = LocaleManager.FACTORY.obtain().languageTag
                    val response = executor
                        .apiService
                        .submitStoryQuizAnswers(

                            authorization = "Bearer " + accessToken.accessToken,
                            contentLanguage = language,
                            id = id.toString()
                                .uppercase(),
                            request = AnswersRequest(answers)
                        ).execute()

                    ResponseHandler<QuizProgress>().dispatch(response, callback)

                } else {

                    // An empty token stops the submission before any body is built.
                    callback.onError(AccessTokenEmptyException())
                }

            } catch (e: IOException) {
                callback.onError(e)

            } catch (e: Exception) {
                // Covers everything the IOException branch does not, so no exception leaves the
                // queued task from here.
                callback.onError(e)
            }
        }

        /**
         * These three forwarders mirror the quiz submission ones but belong to the story flow,
         * which keeps each flow's handlers separate.
         */
        private fun propagateStorySubmitError(
            callback: ResultHandler<QuizProgress>,
            e: Exception
        ) {
            callback.onError(e)
        }

        private fun propagateStorySubmitInvalidCredentials(
            callback: ResultHandler<QuizProgress>,
            e: CredentialsInvalidException
        ) {
            callback.onError(e)
        }

        /**
         * Unavailable credentials reach the caller as CredentialsUnavailableException, distinct
         * from the invalid case above.
         */
        private fun propagateStorySubmitUnavailableCredentials(
            callback: ResultHandler<QuizProgress>,
            e: CredentialsUnavailableException
        ) {
            callback.onError(e)
        }
    }
}
