/*
 * Runs the challenge-quiz network calls: submitting answers, loading today's or tomorrow's
 * challenges, one challenge's details, and its answer questions. Each public method hands
 * runWithCallbacks four lambdas. The first gets the access token, checks connectivity and queues a
 * background task. That task checks the token, reads the locale tag, makes a blocking Retrofit
 * call and passes the response to a ResponseHandler. Every failure in the shown branches,
 * including offline, a rejected task, an empty token and request exceptions, reaches the caller
 * only through the callback's onError.
 */
package com.valrenix.api.services.challenges

import android.content.Context
import android.text.TextUtils
import app.models.auth.AccessToken
import app.async.ResultHandler
import app.challenge.Challenge
import app.challenge.ChallengeDetails
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.net.api.ResponseHandler
import com.dalrovia.commons.net.connectivity.ConnectivityChecker
import com.valrenix.api.dependency.UserAwareAction
import com.valrenix.api.managers.accessToken.AccessTokenEmptyException
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.models.content.Question
import com.valrenix.api.services.quizes.AnswersRequest
import app.quiz.model.QuizProgress
import app.quiz.QuestionAnswerDto
import retrofit2.Response
import java.io.IOException
import java.util.UUID
import java.util.concurrent.RejectedExecutionException

/**
 * The context is used only for the connectivity check. apiService supplies the Retrofit calls, and
 * connectivity decides whether any background work is queued.
 */
class ChallengesServiceImpl(

    private val ctx: Context,
    private val apiService: ChallengesService,
    private val connectivity: ConnectivityChecker

) : UserAwareAction(), ChallengesService.Actions {

    /**
     * The only method that logs each stage and wraps the callback in ResponseCallback, so the
     * outcome is logged with the HTTP code before it is forwarded.
     */
    override fun submitAnswers(

        challengeId: UUID,
        answers: List<QuestionAnswerDto>,
        callback: ResultHandler<QuizProgress>

    ) {
        // This prefix starts every log line here and is passed to ResponseCallback, so all lines
        // for one submission can be found together.
        val tag = "Challenge Quiz :: Manager :: Submit answers :: API ::"

        Console.log("$tag START")

        // The first lambda receives the token. The other three forward whatever they receive to
        // onError unchanged, so the caller sees one error path whatever runWithCallbacks reports.
        runWithCallbacks(
            { accessToken ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    Console.log("$tag Online")

                    try {
                        // The lambda given to execSafe routes errors that execSafe itself reports
                        // to the callback, as a second net beside the inner try.
                        AsyncExecutor.execSafe({ e -> callback.onError(e) }) {

                            try {
                                // TextUtils.isEmpty is true for both null and "". The check runs
                                // inside the background task, so no request is built with an empty
                                // bearer value.
                                if (TextUtils.isEmpty(

                                        accessToken.accessToken
                                    )
                                ) {
                                    callback.onError(
                                        AccessTokenEmptyException()
                                    )
                                } else {

                                    // Unlike the other methods, a failure reading the locale tag
                                    // is not caught separately here. It falls to the Throwable
                                    // catch below, which logs it before reporting it.
                                    val locale = LocaleManager.FACTORY.obtain().getLanguageTag()

                                    val ans = AnswersRequest(answers)

                                    // The request is logged through AnswersRequest's own toString,
                                    // so what appears depends on that class.
                                    Console.log("$tag Sending request :: Request='$ans'")

                                    // execute() blocks until the HTTP exchange ends, which is why
                                    // it sits on the background task. Example: token "abc" becomes
                                    // the header "Bearer abc", and the UUID becomes its
                                    // 36-character hyphenated string.
                                    val response = apiService.submitAnswer(

                                        authorization = "Bearer " + accessToken.accessToken,
                                        challengeId = challengeId.toString(),
                                        language = locale,
                                        request = ans

                                    ).execute()

                                    val client = ResponseHandler<QuizProgress>()

                                    // The wrapper keeps the raw response so that failures can be
                                    // logged with its code and error body even though
                                    // ResponseHandler reports only an error.
                                    val wrapper = ResponseCallback(

                                        tag = tag,
                                        response = response,
                                        callback = callback

                                    )

                                    client.handle(response, wrapper)
                                }

                            } catch (error: Throwable) {
                                // Throwable is caught, so network errors, parse errors and
                                // unchecked errors from the handler are all logged and sent to the
                                // callback instead of leaving the task.
                                Console.error("$tag Failed :: Error = '${error.message}'")
                                callback.onError(error)
                            }
                        }

                    } catch (e: RejectedExecutionException) {
                        // RejectedExecutionException is thrown on the calling thread when the
                        // executor will not take the task, so it needs this catch outside the
                        // task.
                        callback.onError(e)
                    }

                } else {

                    // With no network nothing is queued, and the callback gets OfflineException
                    // straight away on the caller's thread.
                    callback.onError(

                        OfflineException()
                    )
                }
            },
            {
                callback.onError(

                    it
                )
            },
            {
                callback.onError(

                    it
                )
            },
            {
                callback.onError(

                    it
                )
            }
        )
    }

    /**
     * Does not check the token or locale itself; all of that happens inside fetchAllBody once the
     * task runs.
     */
    override fun getChallengesToday2(callback: ResultHandler<List<Challenge>>) {

        runWithCallbacks(
            { accessToken ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    try {
                        // Uses plain exec with no error lambda; fetchAllBody catches its own
                        // failures and reports them.
                        AsyncExecutor.exec { fetchAllBody(accessToken, callback) }

                    } catch (e: RejectedExecutionException) {
                        callback.onError(e)
                    }

                } else {

                    callback.onError(

                        OfflineException()
                    )
                }

            },
            {
                callback.onError(

                    it
                )
            },
            {
                callback.onError(

                    it
                )
            },
            {
                callback.onError(

                    it
                )
            }
        )
    }

    /**
     * Passes the callback straight to ResponseHandler with no logging wrapper, so unlike
     * submitAnswers the outcome is not logged.
     */
    override fun getChallenge2(challengeId: UUID, callback: ResultHandler<ChallengeDetails>) {
        runWithCallbacks(
            { accessToken ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    try {
                        AsyncExecutor.exec {

                            if (TextUtils.isEmpty(

                                    accessToken.accessToken
                                )
                            ) {
                                callback.onError(
                                    AccessTokenEmptyException()
                                )
                            } else {

                                // Declared before the try so that it is usable after it;
                                // return@exec below ensures it is assigned whenever the request
                                // runs.
                                var localeTag: String

                                try {
                                    // An IOException from reading the locale is reported on its
                                    // own, before any request is attempted.
                                    localeTag = LocaleManager.FACTORY.obtain().getLanguageTag()

                                } catch (e: IOException) {

                                    callback.onError(

                                        e
                                    )

                                    // Ends only this task lambda, skipping the request;
                                    // runWithCallbacks and the queued executor are not affected.
                                    return@exec
                                }

                                try {
                                    // Example: for an id and token "abc" the call is sent with
                                    // authorization "Bearer abc", the id's string form and the
                                    // current language tag.
                                    val res = apiService.getChallenge(

                                        authorization = "Bearer " + accessToken.accessToken,
                                        challengeId = challengeId.toString(),
                                        language = localeTag

                                    ).execute()

                                    val client = ResponseHandler<ChallengeDetails>()

                                    client.handle(res, callback)

                                } catch (e: Exception) {
                                    // Only Exception is caught here, so Errors thrown by the
                                    // request or handler leave the task, unlike in submitAnswers.
                                    callback.onError(

                                        e
                                    )
                                }
                            }
                        }

                    } catch (e: RejectedExecutionException) {
                        callback.onError(e)
                    }

                } else {

                    callback.onError(

                        OfflineException()
                    )
                }
            },
            {
                callback.onError(

                    it
                )
            },
            {
                callback.onError(

                    it
                )
            },
            {
                callback.onError(

                    it
                )
            }
        )

    }

    /**
     * Follows the same sequence as getChallenge2 (connectivity, queue, token, locale, call,
     * handle); only the endpoint and the result type differ.
     */
    override fun getAnswers2(challengeId: UUID, callback: ResultHandler<List<Question>>) {

        runWithCallbacks(
            { accessToken ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    try {
                        AsyncExecutor.exec {

                            if (TextUtils.isEmpty(

                                    accessToken.accessToken
                                )
                            ) {
                                callback.onError(
                                    AccessTokenEmptyException()
                                )
                            } else {

                                var localeTag: String

                                try {
                                    localeTag = LocaleManager.FACTORY.obtain().getLanguageTag()

                                } catch (e: IOException) {

                                    callback.onError(

                                        e
                                    )

                                    return@exec
                                }

                                try {
                                    val res = apiService.getAnswers(

                                        authorization = "Bearer " + accessToken.accessToken,
                                        challengeId = challengeId.toString(),
                                        language = localeTag

                                    ).execute()

                                    val client = ResponseHandler<List<Question>>()

                                    client.handle(res, callback)

                                } catch (e: Exception) {
                                    callback.onError(

                                        e
                                    )
                                }
                            }
                        }

                    } catch (e: RejectedExecutionException) {
                        callback.onError(e)
                    }

                } else {

                    callback.onError(

                        OfflineException()
                    )
                }
            },
            {
                callback.onError(

                    it
                )
            },
            {
                callback.onError(

                    it
                )
            },
            {
                callback.onError(

                    it
                )
            }
        )
    }

    /**
     * Same sequence as getChallenge2, but the endpoint takes no challenge id, only the header and
     * the language tag.
     */
    override fun getChallengesTomorrow2(callback: ResultHandler<List<Challenge>>) {

        runWithCallbacks(
            { accessToken ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    try {
                        AsyncExecutor.exec {

                            if (TextUtils.isEmpty(

                                    accessToken.accessToken
                                )
                            ) {
                                callback.onError(
                                    AccessTokenEmptyException()
                                )
                            } else {

                                var localeTag: String

                                try {
                                    localeTag = LocaleManager.FACTORY.obtain().getLanguageTag()

                                } catch (e: IOException) {

                                    callback.onError(

                                        e
                                    )

                                    return@exec
                                }

                                try {
                                    // Synchronous call on the background thread; response and
                                    // parse problems are left to ResponseHandler, and thrown
                                    // exceptions go to the catch below.
                                    val response = apiService.getChallengesTomorrow(

                                        authorization = "Bearer " + accessToken.accessToken,
                                        language = localeTag

                                    ).execute()

                                    val client = ResponseHandler<List<Challenge>>()

                                    client.handle(response, callback)

                                } catch (e: Exception) {
                                    callback.onError(

                                        e
                                    )
                                }
                            }
                        }

                    } catch (e: RejectedExecutionException) {
                        callback.onError(e)
                    }

                } else {

                    callback.onError(

                        OfflineException()
                    )
                }
            },
            {
                callback.onError(

                    it
                )
            },
            {
                callback.onError(

                    it
                )
            },
            {
                callback.onError(

                    it
                )
            }
        )
    }

    /**
     * Runs on whatever thread calls it. getChallengesToday2 calls it only from inside an
     * AsyncExecutor task, so the blocking execute() below stays off the caller's thread.
     */
    private fun fetchAllBody(

        accessToken: AccessToken,
        callback: ResultHandler<List<Challenge>>

    ) {

        if (TextUtils.isEmpty(

                accessToken.accessToken
            )
        ) {
            callback.onError(
                AccessTokenEmptyException()
            )
        } else {

            var localeTag: String

            try {
                localeTag = LocaleManager.FACTORY.obtain().getLanguageTag()

            } catch (e: IOException) {

                callback.onError(

                    e
                )

                // Leaves the function after reporting the locale failure, so the today request is
                // never made without a language tag.
                return
            }

            try {
                val response = apiService.getChallengesToday(

                    authorization = "Bearer " + accessToken.accessToken,
                    language = localeTag

                ).execute()

                val client = ResponseHandler<List<Challenge>>()

                // ResponseHandler decides between onSuccess and onError for this response; this
                // method adds no logging of its own.
                client.handle(

                    response = response,
                    callback = callback
                )

            } catch (e: Exception) {

                callback.onError(

                    e
                )
            }
        }
    }

    // Logs the outcome of the response before forwarding it to the wrapped callback.
    class ResponseCallback<T>(

        private val tag: String,
        private val response: Response<T>,
        private val callback: ResultHandler<T>

    ) : ResultHandler<T> {

        /**
         * The logging sits in its own try so that a throw from response.errorBody(), Console or
         * recordException cannot stop the error from being forwarded below.
         */
        override fun onError(error: Throwable) {

            try {

                Console.log("$tag Got response :: FAILURE :: Code='${response.code()}', API_Error='${response.errorBody()}', Error='${error.message}'")

                // The original error is recorded as well as logged. If logging or recording
                // throws, that second exception is recorded instead in the catch.
                AsyncExecutor.recordException(error)

            } catch (e: Throwable) {

                Console.debug("$tag Got response :: Unexpected error :: Error='${e.message}'")

                AsyncExecutor.recordException(e)
            }

            // Runs after the try/catch, so the wrapped callback receives the original error
            // whether or not the logging above succeeded.
            callback.onError(

                error
            )
        }

        /**
         * data is nullable and is passed on as received. This logging is not guarded, so a throw
         * from it would stop the forwarding.
         */
        override fun onSuccess(data: T?) {

            Console.debug("$tag Got response :: Response='$data', Code='${response.code()}'")

            callback.onSuccess(

                data
            )
        }
    }
}
