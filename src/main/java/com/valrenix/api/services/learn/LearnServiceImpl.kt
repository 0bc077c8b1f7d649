/*
 * Runs the user's learn-quiz requests (cancel progress, question counts per bucket, progress,
 * questions, answer submission) and reports each result through a ResultHandler. Every public
 * method follows one path. It builds a success lambda that takes an AccessToken and an error
 * lambda that forwards to the callback, then hands both to runWithCallbacks from UserAwareAction.
 * The success lambda checks connectivity on the calling thread and moves the blocking execute()
 * onto AsyncExecutor. It then passes the response to ResponseHandler.dispatch. No state is kept
 * between calls beyond the injected context, API service and connectivity checker.
 */
package com.valrenix.api.services.learn

import app.models.auth.AccessToken
import android.content.Context
import android.text.TextUtils
import app.quiz.QuestionAnswerDto
import app.async.ResultHandler
import com.valrenix.api.models.content.BucketData
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.net.api.ResponseHandler
import com.dalrovia.commons.net.api.dispatch
import com.dalrovia.commons.net.connectivity.ConnectivityChecker
import com.valrenix.api.dependency.UserAwareAction
import com.valrenix.api.managers.accessToken.AccessTokenEmptyException
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.api.services.quizes.AnswersRequest
import app.quiz.model.QuizProgress
import java.io.IOException
import java.util.concurrent.RejectedExecutionException

/**
 * Adapts the blocking calls of a LearnService endpoint interface to callback style; the context is
 * used only for the connectivity check.
 */
class LearnServiceImpl(

    private val context: Context,
    private val apiService: LearnService,
    private val connectivity: ConnectivityChecker

) : UserAwareAction(), LearnService.LearnServiceCallbacks {


    /**
     * Asks the server to cancel the user's progress; the result type is Unit, so the callback
     * learns only success or failure.
     */
    override fun cancelProgress2(callback: ResultHandler<Unit>) {

        // Receives the access token; connectivity is checked here, before any hand-off to the
        // executor, so an offline device gets OfflineException without queuing work.
        val success = { token: AccessToken ->

            if (connectivity.isNetworkAvailable(context)) {

                // This outer try covers only submission: AsyncExecutor may refuse the task with
                // RejectedExecutionException, which would otherwise escape to whoever invoked the
                // success lambda.
                try {

                    // The block below runs wherever AsyncExecutor schedules it, so callback
                    // methods may be invoked on a thread other than the caller's.
                    AsyncExecutor.execute {

                        try {

                            // TextUtils.isEmpty is true for null or "", which would give a bare
                            // "Bearer " value, so the request is skipped and
                            // AccessTokenEmptyException reported instead.
                            if (TextUtils.isEmpty(token.accessToken)) {

                                callback.onError(
                                    AccessTokenEmptyException()
                                )

                            } else {

                                // The language tag is read on every request rather than stored in
                                // this class.
                                val lang = LocaleManager
                                    .FACTORY.obtain().languageTag

                                // execute() blocks until the HTTP exchange finishes, which is why
                                // it stays inside the executor block; the token goes out with the
                                // "Bearer " prefix.
                                val response = apiService.cancelProgress(
                                    "Bearer ${token.accessToken}",
                                    contentLanguage = lang
                                ).execute()

                                // dispatch chooses between success and error from the response;
                                // any exception it throws falls into the catches below.
                                ResponseHandler<Unit>().dispatch(
                                    response, callback
                                )
                            }

                        } catch (e: IOException) {

                            // Transport failures from execute(), such as a dropped connection, are
                            // passed on unchanged.
                            callback.onError(e)

                        } catch (e: Exception) {

                            // Any other exception on the worker, including one thrown inside
                            // dispatch, is forwarded as well.
                            callback.onError(e)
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
        }

        // Forwards whatever exception it is given unchanged; the same lambda fills the last three
        // slots of runWithCallbacks.
        val error = { error: Exception ->

            callback.onError(error)
        }

        // When and whether success or error is invoked is decided by
        // UserAwareAction.runWithCallbacks; this method returns right after the hand-off.
        runWithCallbacks(success, error, error, error)
    }


    /**
     * Fetches the number of questions per bucket; the result type is nullable BucketData, so a
     * successful result may carry null.
     */
    override fun fetchQuestionCounts(callback: ResultHandler<BucketData?>) {

        val success = { token: AccessToken ->

            if (connectivity.isNetworkAvailable(context)) {

                try {

                    AsyncExecutor.execute {

                        try {

                            if (TextUtils.isEmpty(token.accessToken)) {

                                callback.onError(
                                    AccessTokenEmptyException()
                                )

                            } else {

                                val lang = LocaleManager
                                    .FACTORY.obtain().languageTag

                                // Same guards and thread path as cancelProgress2; only the
                                // endpoint and the result type differ.
                                val response = apiService.getNumberOfQuestionsPerBucket(
                                    "Bearer ${token.accessToken}",
                                    contentLanguage = lang
                                ).execute()

                                ResponseHandler<BucketData?>().dispatch(
                                    response, callback
                                )
                            }

                        } catch (e: IOException) {

                            callback.onError(e)

                        } catch (e: Exception) {

                            callback.onError(e)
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
        }

        val error = { error: Exception ->

            callback.onError(error)
        }

        runWithCallbacks(success, error, error, error)
    }


    /**
     * Fetches the user's quiz progress; as with the bucket counts, the nullable QuizProgress type
     * allows a success with no value.
     */
    override fun fetchProgress(callback: ResultHandler<QuizProgress?>) {

        val success = { token: AccessToken ->

            if (connectivity.isNetworkAvailable(context)) {

                try {

                    AsyncExecutor.execute {

                        try {

                            if (TextUtils.isEmpty(token.accessToken)) {

                                callback.onError(
                                    AccessTokenEmptyException()
                                )

                            } else {

                                val lang = LocaleManager
                                    .FACTORY.obtain().languageTag

                                val response = apiService.getProgress(
                                    "Bearer ${token.accessToken}",
                                    contentLanguage = lang
                                ).execute()

                                ResponseHandler<QuizProgress?>().dispatch(
                                    response, callback
                                )
                            }

                        } catch (e: IOException) {

                            callback.onError(e)

                        } catch (e: Exception) {

                            callback.onError(e)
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
        }

        val error = { error: Exception ->

            callback.onError(error)
        }

        runWithCallbacks(success, error, error, error)
    }


    /**
     * Loads the quiz questions; unlike the other fetches, the declared result is a non-null
     * List<QuizQuestions>.
     */
    override fun fetchQuestions(callback: ResultHandler<List<QuizQuestions>>) {

        val success = { token: AccessToken ->

            if (connectivity.isNetworkAvailable(context)) {

                try {

                    AsyncExecutor.execute {

                        try {

                            if (TextUtils.isEmpty(token.accessToken)) {

                                callback.onError(
                                    AccessTokenEmptyException()
                                )

                            } else {

                                val lang = LocaleManager
                                    .FACTORY.obtain().languageTag

                                val response = apiService.getQuestions(
                                    "Bearer ${token.accessToken}",
                                    contentLanguage = lang
                                ).execute()

                                ResponseHandler<List<QuizQuestions>>().dispatch(
                                    response, callback
                                )
                            }

                        } catch (e: IOException) {

                            callback.onError(e)

                        } catch (e: Exception) {

                            callback.onError(e)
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
        }

        val error = { error: Exception ->

            callback.onError(error)
        }

        runWithCallbacks(success, error, error, error)
    }


    /**
     * Sends the given answers and receives a QuizProgress from the same call, through the same
     * guards as the fetches.
     */
    override fun submitAnswers2(

        answers: List<QuestionAnswerDto>,
        callback: ResultHandler<QuizProgress?>

    ) {

        val success = { token: AccessToken ->

            if (connectivity.isNetworkAvailable(context)) {

                try {

                    AsyncExecutor.execute {

                        try {

                            if (TextUtils.isEmpty(token.accessToken)) {

                                callback.onError(
                                    AccessTokenEmptyException()
                                )

                            } else {

                                val lang = LocaleManager
                                    .FACTORY.obtain().languageTag

                                // answers is captured by the lambda and read only when the task
                                // runs, so the caller should leave the list unchanged until the
                                // callback fires.
                                val response = apiService.submitAnswers(
                                    "Bearer ${token.accessToken}",
                                    contentLanguage = lang,
                                    answersRequest = AnswersRequest(answers)
                                ).execute()

                                ResponseHandler<QuizProgress?>().dispatch(
                                    response, callback
                                )
                            }

                        } catch (e: IOException) {

                            callback.onError(e)

                        } catch (e: Exception) {

                            callback.onError(e)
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
        }

        val error = { error: Exception ->

            callback.onError(error)
        }

        runWithCallbacks(success, error, error, error)
    }
}
