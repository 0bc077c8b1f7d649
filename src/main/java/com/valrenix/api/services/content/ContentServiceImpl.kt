/*
 * Implements the asynchronous content API, covering reads and writes of playlists, stories,
 * quizzes and progress on the server, with each outcome reported through a ResultHandler instead
 * of a return value. Every public method passes runWithCallbacks from UserAwareAction four
 * lambdas: a doWhat that receives an AccessToken, and three failure lambdas for general,
 * invalid-credential and unavailable-credential errors. doWhat calls a guarded method, which
 * checks connectivity on the calling thread and then schedules an execute method through exec. The
 * execute method rejects an empty token, sends one synchronous request with a Bearer header and
 * the current language tag, and hands the response to ResponseHandler. The only shared state is
 * the three constructor-supplied fields, which are never reassigned, and every failure forwarder
 * in the class ends in callback.onError with the exception passed through unchanged.
 */
package com.valrenix.api.services.content

import android.content.Context
import android.text.TextUtils
import app.async.ResultHandler
import app.models.auth.AccessToken
import app.playlist.PlaylistStatus
import com.dalrovia.commons.authentification.exception.CredentialsInvalidException
import com.dalrovia.commons.authentification.exception.CredentialsUnavailableException
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.exec
import com.dalrovia.commons.extensions.execWithErrorHandler
import com.dalrovia.commons.extensions.isEmptyValue
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.net.api.ResponseHandler
import com.dalrovia.commons.net.connectivity.ConnectivityChecker
import com.valrenix.api.dependency.UserAwareAction
import com.valrenix.api.managers.accessToken.AccessTokenEmptyException
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.models.content.CurrentPlaylist
import com.valrenix.api.models.content.PlaylistDetails
import com.valrenix.api.models.content.Progress
import com.valrenix.api.models.content.Quiz
import com.valrenix.api.models.content.QuizStatus
import com.valrenix.api.models.content.StoryStatus
import java.io.IOException
import java.util.UUID
import java.util.concurrent.RejectedExecutionException

/**
 * Each public override reaches exactly one guarded method, and only from inside its doWhat lambda,
 * so no request is attempted before runWithCallbacks has produced an AccessToken. The private
 * methods come in guarded/execute pairs, plus a set of per-operation forwarders that route
 * failures to the caller's callback.
 */
internal class ContentServiceImpl(

    ctx: Context,
    apiService: ContentService,
    connectivity: ConnectivityChecker

) : UserAwareAction(),

    ContentService.ContentServiceAsync {

    /**
     * Read in only one place: as the argument to connectivity.isNetworkAvailable in the guarded
     * methods.
     */
    private val context = ctx

    /**
     * Request interface used by every execute method. Each of its calls returns an object whose
     * execute() is synchronous and yields the response directly, so these calls run inside exec
     * blocks rather than in the public methods.
     */
    private val contentService = apiService

    /**
     * Consulted once per request, before anything is scheduled. When it reports no network, the
     * request is never sent and the callback receives OfflineException.
     */
    private val connectivity = connectivity

    /**
     * Guard for the quiz request made through getPlaylistQuiz; it is reached from
     * loadPlaylistQuiz. Every caller passes this as impl, so impl's fields are this instance's
     * fields.
     */
    private fun guardedGetStoryDetails(

        impl: ContentServiceImpl,
        callback: ResultHandler<Quiz>,
        id: UUID,
        accessToken: AccessToken

    ) {

        // The check runs on the thread that invoked doWhat, before exec. An offline device
        // therefore gets OfflineException at once and no task is queued.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                // Everything inside this block, including the token check and the request, runs
                // wherever exec places it. Work that must happen before scheduling belongs above
                // this line.
                exec {

                    executeGetStoryDetails(accessToken, callback, impl, id)
                }

            } catch (e: RejectedExecutionException) {

                // Only a RejectedExecutionException thrown by exec itself is caught here; in that
                // case the task body never ran, so no request was sent. Any other exception thrown
                // by exec propagates out of doWhat to runWithCallbacks.
                callback.onError(e)
            }

        } else {

            // A new OfflineException is created per call, and the request body is skipped
            // entirely.
            callback.onError(OfflineException())
        }
    }

    /**
     * Performs the quiz request for a playlist id and reports through the callback. Every path
     * inside ends in a ResultHandler call: on an empty token, on a response, or on an exception.
     */
    private fun executeGetStoryDetails(

        accessToken: AccessToken,
        callback: ResultHandler<Quiz>,
        impl: ContentServiceImpl,
        id: UUID

    ) {

        try {

            // TextUtils.isEmpty is true for both null and "", so a missing token produces
            // AccessTokenEmptyException without touching the network.
            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // The header is built by concatenation, so a token "abc" is sent as "Bearer abc".
                // The language tag is read from LocaleManager on every call, so a locale change
                // applies to the next request without rebuilding this object.
                val response = impl.contentService.getPlaylistQuiz(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag,
                    id = id

                ).execute()

                // A fresh ResponseHandler is created per call with the result type Quiz, and it
                // decides whether the callback sees a value or an error.
                ResponseHandler<Quiz>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            // I/O failures of execute() arrive here and are forwarded unchanged.
            onGetStoryDetailsFailed(callback, e)

        } catch (e: Exception) {

            // Any other Exception thrown in the try block, including one raised inside
            // handleResponse, is forwarded through the same handler as an I/O failure.
            onGetStoryDetailsFailed(callback, e)

        }
    }

    /**
     * Guard for the unfiltered playlist-status list, reached from loadTrackedPlaylistStatuses. Its
     * offline and rejected-task handling matches the other guards.
     */
    private fun guardedGetAllStories(

        impl: ContentServiceImpl,
        callback: ResultHandler<List<PlaylistStatus>>,
        accessToken: AccessToken

    ) {

        // Connectivity is tested before exec, so the offline path never touches the executor.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeGetAllStories(accessToken, callback, impl)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Requests the full list of tracked playlist statuses, with no newerThan filter.
     */
    private fun executeGetAllStories(

        accessToken: AccessToken,
        callback: ResultHandler<List<PlaylistStatus>>,
        impl: ContentServiceImpl

    ) {

        try {

            // A null or empty token stops the request here; the callback gets
            // AccessTokenEmptyException.
            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // This is the same trackPlaylistStatus call used at the since-variant, but without
                // the newerThan argument, so the server receives no timestamp filter.
                val response = impl.contentService.trackPlaylistStatus(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag

                ).execute()

                // The typed handler parses into List<PlaylistStatus>; an empty list from the
                // server is passed on as it is.
                ResponseHandler<List<PlaylistStatus>>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            // Network I/O errors and all other exceptions both end in onGetAllStoriesFailed, which
            // forwards them unchanged.
            onGetAllStoriesFailed(callback, e)

        } catch (e: Exception) {

            onGetAllStoriesFailed(callback, e)

        }
    }

    /**
     * Guard for the single-playlist status request made through fetchPlaylistStatus. It is reached
     * from loadPlaylistStatus, not from loadPlaylistDetails.
     */
    private fun guardedGetPlaylistDetails(

        impl: ContentServiceImpl,
        callback: ResultHandler<PlaylistStatus>,
        id: UUID,
        accessToken: AccessToken

    ) {

        // The request is only scheduled when the device reports a network; otherwise the callback
        // gets OfflineException synchronously.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeGetPlaylistDetails(accessToken, callback, impl, id)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Fetches the PlaylistStatus of one playlist id with the caller's token and language.
     */
    private fun executeGetPlaylistDetails(

        accessToken: AccessToken,
        callback: ResultHandler<PlaylistStatus>,
        impl: ContentServiceImpl,
        id: UUID

    ) {

        try {

            // Token validation happens inside the scheduled task, so even this error reaches the
            // callback from the exec context.
            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // The playlist UUID is passed as id, and the language tag is re-read for this
                // request.
                val response = impl.contentService.fetchPlaylistStatus(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag,
                    id = id

                ).execute()

                // ResponseHandler is typed to PlaylistStatus to match the callback.
                ResponseHandler<PlaylistStatus>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            onGetPlaylistDetailsFailed(callback, e)

        } catch (e: Exception) {

            onGetPlaylistDetailsFailed(callback, e)

        }
    }

    /**
     * Guard for playlist statuses filtered by newerThan, reached from
     * loadTrackedPlaylistStatusesSince.
     */
    private fun guardedGetAllStoriesSince(

        impl: ContentServiceImpl,
        callback: ResultHandler<List<PlaylistStatus>>,
        newerThan: String,
        accessToken: AccessToken

    ) {

        // With no network, OfflineException is raised before newerThan is ever used.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeGetAllStoriesSince(accessToken, callback, impl, newerThan)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Sends the newerThan string to trackPlaylistStatus.
     */
    private fun executeGetAllStoriesSince(

        accessToken: AccessToken,
        callback: ResultHandler<List<PlaylistStatus>>,
        impl: ContentServiceImpl,
        newerThan: String

    ) {

        try {

            // An empty token yields AccessTokenEmptyException, whatever newerThan holds.
            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // Unlike the status loaders that branch on isEmptyValue, this call always passes
                // newerThan as given.
                val response = impl.contentService.trackPlaylistStatus(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag,
                    newerThan = newerThan

                ).execute()

                // The result type matches executeGetAllStories, so both variants deliver
                // List<PlaylistStatus> to their callbacks.
                ResponseHandler<List<PlaylistStatus>>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            onGetAllStoriesSinceFailed(callback, e)

        } catch (e: Exception) {

            onGetAllStoriesSinceFailed(callback, e)

        }
    }

    /**
     * Guard for the story-quiz status list, reached from loadStoryQuizStatuses.
     */
    private fun guardedGetStoryStatuses(

        impl: ContentServiceImpl,
        callback: ResultHandler<List<QuizStatus>>,
        newerThan: String,
        accessToken: AccessToken

    ) {

        // The offline check precedes scheduling, as in every guard here.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeGetStoryStatuses(accessToken, callback, newerThan, impl)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Loads quiz statuses through getStoryQuizStatuses, choosing between two forms of the call
     * based on newerThan.
     */
    private fun executeGetStoryStatuses(

        accessToken: AccessToken,
        callback: ResultHandler<List<QuizStatus>>,
        newerThan: String,
        impl: ContentServiceImpl

    ) {

        try {

            // The token is validated before the newerThan branch, so an empty token never reaches
            // either request.
            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // Without a timestamp all statuses are requested
                val response = if (newerThan.isEmptyValue()) {

                    // When isEmptyValue() reports true, newerThan is omitted from the call
                    // entirely rather than sent as an empty value.
                    impl.contentService.getStoryQuizStatuses(

                        authorization = "Bearer " + accessToken.accessToken,
                        lang = LocaleManager.FACTORY.localeSource.languageTag

                    ).execute()

                } else {

                    // Otherwise the string is forwarded unchanged; its format is whatever the
                    // caller supplied.
                    impl.contentService.getStoryQuizStatuses(

                        authorization = "Bearer " + accessToken.accessToken,
                        lang = LocaleManager.FACTORY.localeSource.languageTag,
                        newerThan = newerThan

                    ).execute()
                }

                // Both branches produce a response of the same type, so one handler serves either
                // case.
                ResponseHandler<List<QuizStatus>>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            // Failures from either branch are forwarded through the same handler.
            onGetStoryStatusesFailed(callback, e)

        } catch (e: Exception) {

            onGetStoryStatusesFailed(callback, e)

        }
    }

    /**
     * Guard for the StoryStatus list, reached from loadStoryStatuses.
     */
    private fun guardedGetNewerStories(

        impl: ContentServiceImpl,
        callback: ResultHandler<List<StoryStatus>>,
        newerThan: String,
        accessToken: AccessToken

    ) {

        // An offline device gets OfflineException immediately, without a task.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeGetNewerStories(accessToken, callback, newerThan, impl)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Loads story statuses through getStoryStatuses; it branches on newerThan the same way the
     * quiz-status loaders do.
     */
    private fun executeGetNewerStories(

        accessToken: AccessToken,
        callback: ResultHandler<List<StoryStatus>>,
        newerThan: String,
        impl: ContentServiceImpl

    ) {

        try {

            // A null or empty token ends the task with AccessTokenEmptyException.
            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // Without a timestamp all statuses are requested
                val response = if (newerThan.isEmptyValue()) {

                    // When newerThan is empty by isEmptyValue(), this form without the filter is
                    // used.
                    impl.contentService.getStoryStatuses(

                        authorization = "Bearer " + accessToken.accessToken,
                        lang = LocaleManager.FACTORY.localeSource.languageTag

                    ).execute()

                } else {

                    // With a non-empty newerThan, the string is passed through to the server.
                    impl.contentService.getStoryStatuses(

                        authorization = "Bearer " + accessToken.accessToken,
                        lang = LocaleManager.FACTORY.localeSource.languageTag,
                        newerThan = newerThan

                    ).execute()
                }

                // Parses into List<StoryStatus> and delivers the result to the callback.
                ResponseHandler<List<StoryStatus>>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            onGetNewerStoriesFailed(callback, e)

        } catch (e: Exception) {

            onGetNewerStoriesFailed(callback, e)

        }
    }

    /**
     * Guard for the request made through setCurrentPlaylist, reached from setCurrentPlaylist2.
     */
    private fun guardedSetCurrentPlaylist(

        impl: ContentServiceImpl,
        callback: ResultHandler<CurrentPlaylist>,
        id: UUID,
        accessToken: AccessToken

    ) {

        // The connectivity check is done before the write is scheduled.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeSetCurrentPlaylist(accessToken, callback, impl, id)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Sends the chosen playlist id to setCurrentPlaylist and reports back the CurrentPlaylist that
     * the response carries.
     */
    private fun executeSetCurrentPlaylist(

        accessToken: AccessToken,
        callback: ResultHandler<CurrentPlaylist>,
        impl: ContentServiceImpl,
        id: UUID

    ) {

        try {

            // A write with an empty token is refused locally with AccessTokenEmptyException.
            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // The method's id parameter is sent under the name playlistId.
                val response = impl.contentService.setCurrentPlaylist(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag,
                    playlistId = id

                ).execute()

                // Unlike the other writes, this one expects a body, typed as CurrentPlaylist.
                ResponseHandler<CurrentPlaylist>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            onSetCurrentPlaylistFailed(callback, e)

        } catch (e: Exception) {

            onSetCurrentPlaylistFailed(callback, e)

        }
    }

    /**
     * Guard for the updateCurrentStory request, reached from updateCurrentStory2. It carries two
     * UUIDs of the same type, so their order matters.
     */
    private fun guardedAddStoryToPlaylist(

        impl: ContentServiceImpl,
        callback: ResultHandler<Unit>,
        playlistId: UUID,
        storyId: UUID,
        accessToken: AccessToken

    ) {

        // The offline check comes first; neither id is examined before it.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    // The arguments are positional, with playlistId before storyId. Swapping the
                    // two would still compile, since both are UUID.
                    executeAddStoryToPlaylist(accessToken, callback, impl, playlistId, storyId)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Sends a playlist id and a story id to updateCurrentStory and expects no body in the result.
     */
    private fun executeAddStoryToPlaylist(

        accessToken: AccessToken,
        callback: ResultHandler<Unit>,
        impl: ContentServiceImpl,
        playlistId: UUID,
        storyId: UUID

    ) {

        try {

            // An empty token stops the request before any id is sent.
            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // Both ids are passed by name, so each one lands in its matching parameter of
                // updateCurrentStory.
                val response = impl.contentService.updateCurrentStory(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag,
                    playlistId = playlistId,
                    storyId = storyId

                ).execute()

                // The third argument true is passed here, in executeLikePlaylist and in
                // executeFinishPlaylist; its effect is defined by ResponseHandler.
                ResponseHandler<Unit>().handleResponse(response, callback, true)
            }

        } catch (e: IOException) {

            onAddStoryToPlaylistFailed(callback, e)

        } catch (e: Exception) {

            onAddStoryToPlaylistFailed(callback, e)

        }
    }

    /**
     * Guard for setStoryProgress, reached from updateStoryProgress. Here id is the story's id and
     * playlistId the playlist's id.
     */
    private fun guardedSetStoryProgress(

        impl: ContentServiceImpl,
        callback: ResultHandler<Unit>,
        id: UUID,
        playlistId: UUID,
        isFinished: Boolean,
        progress: Float,
        accessToken: AccessToken

    ) {

        // With no network, the progress update is not queued and the callback gets
        // OfflineException.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    // These are positional arguments in executeSetStoryProgress's own order:
                    // playlistId, isFinished, progress, impl and then id. isFinished and progress
                    // differ in type, so a swap of those fails to compile, but playlistId and id
                    // are both UUID and would not.
                    executeSetStoryProgress(

                        accessToken,
                        callback,
                        playlistId,
                        isFinished,
                        progress,
                        impl,
                        id
                    )
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Sends a story's progress, with the story id as id and the other values in a
     * StoryProgressRequest body.
     */
    private fun executeSetStoryProgress(

        accessToken: AccessToken,
        callback: ResultHandler<Unit>,
        playlistId: UUID,
        isFinished: Boolean,
        progress: Float,
        impl: ContentServiceImpl,
        id: UUID

    ) {

        try {

            // A null or empty token yields AccessTokenEmptyException and sends no progress.
            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // The locale source is read once into lc here, rather than inline as in the other
                // execute methods; only its languageTag is used.
                val lc = LocaleManager.FACTORY.localeSource
                // The body combines playlistId, isFinished and progress, while the story id
                // travels separately as id.
                val spr = StoryProgressRequest(playlistId, isFinished, progress)

                // Body and identifiers are all passed by name, so the argument order in this call
                // does not matter.
                val response = impl.contentService.setStoryProgress(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = lc.languageTag,
                    id = id,
                    requestBody = spr

                ).execute()

                // Unlike updateCurrentStory, likePlaylist and playlistFinished, this Unit call is
                // handled without the third argument.
                ResponseHandler<Unit>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            onSetStoryProgressFailed(callback, e)

        } catch (e: Exception) {

            onSetStoryProgressFailed(callback, e)

        }
    }

    /**
     * Guard for getProgress, reached from loadProgress. It is the only guard that uses
     * execWithErrorHandler instead of exec.
     */
    private fun guardedGetProgress(

        impl: ContentServiceImpl,
        callback: ResultHandler<Progress>,
        from: String,
        accessToken: AccessToken

    ) {

        // The offline path still returns OfflineException synchronously; the error handler is
        // never installed.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                // The first lambda receives a Throwable, which is then routed to
                // onGetProgressError; the second lambda is the task body.
                execWithErrorHandler(

                    { e ->

                        onGetProgressError(callback, e)
                    }
                ) {

                    executeGetProgress(accessToken, callback, impl, from)
                }

            } catch (e: RejectedExecutionException) {

                // A refusal to schedule still surfaces as RejectedExecutionException on the
                // callback.
                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Fetches progress through getProgress. The from string is used only in the log line here and
     * is not sent to the server.
     */
    private fun executeGetProgress(

        accessToken: AccessToken,
        callback: ResultHandler<Progress>,
        impl: ContentServiceImpl,
        from: String

    ) {

        try {

            // An empty token ends the task before the END log line, so that line only appears once
            // execute() has returned.
            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // Only the token and the language tag are sent; the request has no id or
                // timestamp.
                val response = impl.contentService.getProgress(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag

                ).execute()

                // This pairs with the START line logged in loadProgress, and carries the same from
                // value so the two can be matched.
                Console.log("Get progress :: API :: From='$from' :: END")

                // The response is parsed into Progress for the callback.
                ResponseHandler<Progress>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            // I/O and other exceptions both end in onGetProgressFailed; only Throwables caught by
            // execWithErrorHandler go to onGetProgressError.
            onGetProgressFailed(callback, e)

        } catch (e: Exception) {

            onGetProgressFailed(callback, e)

        }
    }

    /**
     * Guard for likePlaylist, reached from likePlaylist2.
     */
    private fun guardedLikePlaylist(

        impl: ContentServiceImpl,
        callback: ResultHandler<Unit>,
        id: UUID,
        accessToken: AccessToken

    ) {

        // Network availability is checked on the calling thread before exec.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeLikePlaylist(accessToken, callback, impl, id)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Sends the playlist id to likePlaylist and expects no result body.
     */
    private fun executeLikePlaylist(

        accessToken: AccessToken,
        callback: ResultHandler<Unit>,
        impl: ContentServiceImpl,
        id: UUID

    ) {

        try {

            // An empty token blocks the request with AccessTokenEmptyException.
            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // The method's id parameter is sent as playlistId.
                val response = impl.contentService.likePlaylist(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag,
                    playlistId = id

                ).execute()

                // Passes true as the third argument to handleResponse, as the other Unit writes at
                // updateCurrentStory and playlistFinished do.
                ResponseHandler<Unit>().handleResponse(response, callback, true)
            }

        } catch (e: IOException) {

            onLikePlaylistFailed(callback, e)

        } catch (e: Exception) {

            onLikePlaylistFailed(callback, e)

        }
    }

    /**
     * Loads a Quiz by id through getPlaylistQuiz. runWithCallbacks supplies the token, and each
     * failure lambda forwards to the matching onGetStoryDetails handler.
     */
    override fun loadPlaylistQuiz(id: UUID, callback: ResultHandler<Quiz>) {

        // doWhat receives the AccessToken from runWithCallbacks. The three other lambdas cover
        // failures that happen before or around doWhat, and each forwards to the same callback.
        runWithCallbacks(

            doWhat = { accessToken ->

                guardedGetStoryDetails(this, callback, id, accessToken)

            },
            onFail = { e ->

                onGetStoryDetailsFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onGetStoryDetailsInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onGetStoryDetailsCredentialsUnavailable(callback, e)
            }
        )
    }

    /**
     * Loads a Quiz by story id through getStoryQuiz, with the onGetStory handlers covering
     * failures.
     */
    override fun loadStoryQuiz(id: UUID, callback: ResultHandler<Quiz>) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedGetStory(this, callback, id, accessToken)

            },
            onFail = { e ->

                onGetStoryFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onGetStoryInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onGetStoryCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Loads the List<QuizStatus> for one playlist through getPlaylistQuizStatus. The work runs in
     * guardedGetPlaylistStories and executeGetPlaylistStories.
     */
    override fun loadPlaylistQuizStatus(

        playlistId: UUID,
        callback: ResultHandler<List<QuizStatus>>

    ) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedGetPlaylistStories(this, callback, playlistId, accessToken)

            },
            onFail = { e ->

                onGetPlaylistStoriesFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onGetPlaylistStoriesInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onGetPlaylistStoriesCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Loads the CurrentPlaylist through getCurrentPlaylist; it takes no id, only the token.
     */
    override fun loadCurrentPlaylist(callback: ResultHandler<CurrentPlaylist>) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedGetCurrentContent(this, callback, accessToken)

            },
            onFail = { e ->

                onGetCurrentContentFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onGetCurrentContentInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onGetCurrentContentCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Loads PlaylistDetails by id through getPlaylistDetails, via the guardedGetStoryMetadata and
     * executeGetStoryMetadata pair.
     */
    override fun loadPlaylistDetails(id: UUID, callback: ResultHandler<PlaylistDetails>) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedGetStoryMetadata(this, callback, id, accessToken)

            },
            onFail = { e ->

                onGetStoryMetadataFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onGetStoryMetadataInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onGetStoryMetadataCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Loads one PlaylistStatus through fetchPlaylistStatus, via the guardedGetPlaylistDetails
     * pair.
     */
    override fun loadPlaylistStatus(

        playlistId: UUID,
        callback: ResultHandler<PlaylistStatus>

    ) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedGetPlaylistDetails(this, callback, playlistId, accessToken)

            },
            onFail = { e ->

                onGetPlaylistDetailsFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onGetPlaylistDetailsInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onGetPlaylistDetailsCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Loads every tracked PlaylistStatus with no timestamp filter. Compare
     * loadTrackedPlaylistStatusesSince, which sends newerThan.
     */
    override fun loadTrackedPlaylistStatuses(callback: ResultHandler<List<PlaylistStatus>>) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedGetAllStories(this, callback, accessToken)

            },
            onFail = { e ->

                onGetAllStoriesFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onGetAllStoriesInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onGetAllStoriesCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Loads quiz statuses through getStoryQuizStatuses; newerThan is omitted from the request when
     * isEmptyValue() reports it empty.
     */
    override fun loadStoryQuizStatuses(newerThan: String, callback: ResultHandler<List<QuizStatus>>) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedGetStoryStatuses(this, callback, newerThan, accessToken)

            },
            onFail = { e ->

                onGetStoryStatusesFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onGetStoryStatusesInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onGetStoryStatusesCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Loads quiz statuses through getQuizesStatuses. The newerThan handling is the same as in
     * loadStoryQuizStatuses, but the endpoint differs.
     */
    override fun loadQuizStatuses(

        newerThan: String,
        callback: ResultHandler<List<QuizStatus>>

    ) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedGetNewerQuizStatuses(this, callback, newerThan, accessToken)

            },
            onFail = { e ->

                onGetNewerQuizStatusesFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onGetNewerQuizStatusesInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onGetNewerQuizStatusesCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Loads tracked playlist statuses newer than the given string. newerThan is always sent, with
     * no empty check.
     */
    override fun loadTrackedPlaylistStatusesSince(

        newerThan: String,
        callback: ResultHandler<List<PlaylistStatus>>

    ) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedGetAllStoriesSince(this, callback, newerThan, accessToken)

            },
            onFail = { e ->

                onGetAllStoriesSinceFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onGetAllStoriesSinceInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onGetAllStoriesSinceCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Loads List<StoryStatus> through getStoryStatuses; an empty newerThan by isEmptyValue()
     * requests the list without a filter.
     */
    override fun loadStoryStatuses(newerThan: String, callback: ResultHandler<List<StoryStatus>>) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedGetNewerStories(this, callback, newerThan, accessToken)

            },
            onFail = { e ->

                onGetNewerStoriesFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onGetNewerStoriesInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onGetNewerStoriesCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Sets the current playlist by id through setCurrentPlaylist and delivers the resulting
     * CurrentPlaylist.
     */
    override fun setCurrentPlaylist2(id: UUID, callback: ResultHandler<CurrentPlaylist>) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedSetCurrentPlaylist(this, callback, id, accessToken)

            },
            onFail = { e ->

                onSetCurrentPlaylistFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onSetCurrentPlaylistInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onSetCurrentPlaylistCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Loads a Quiz by id through getQuiz, via the guardedGetStoryStatus pair and the
     * onGetStoryStatus handlers.
     */
    override fun loadQuiz(id: UUID, callback: ResultHandler<Quiz>) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedGetStoryStatus(this, callback, id, accessToken)

            },
            onFail = { e ->

                onGetStoryStatusFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onGetStoryStatusInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onGetStoryStatusCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Sends playlistId and storyId to updateCurrentStory. The positional order of the two ids is
     * kept through guardedAddStoryToPlaylist and executeAddStoryToPlaylist.
     */
    override fun updateCurrentStory2(playlistId: UUID, storyId: UUID, callback: ResultHandler<Unit>) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedAddStoryToPlaylist(this, callback, playlistId, storyId, accessToken)

            },
            onFail = { e ->

                onAddStoryToPlaylistFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onAddStoryToPlaylistInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onAddStoryToPlaylistCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Reports a story's progress. The public parameter order (storyId, playlistId, progress,
     * isFinished) differs from that of the private methods.
     */
    override fun updateStoryProgress(

        storyId: UUID,
        playlistId: UUID,
        progress: Float,
        isFinished: Boolean,
        callback: ResultHandler<Unit>

    ) {

        // Named arguments map storyId to id and keep progress and isFinished in their places
        // despite the different parameter orders.
        runWithCallbacks(

            doWhat = { accessToken ->

                guardedSetStoryProgress(
                    impl = this,
                    callback = callback,
                    id = storyId,
                    playlistId = playlistId,
                    isFinished = isFinished,
                    progress = progress,
                    accessToken = accessToken
                )

            },
            onFail = { e ->

                onSetStoryProgressFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onSetStoryProgressInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onSetStoryProgressCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Loads Progress through getProgress; from only labels the START and END log lines.
     */
    override fun loadProgress(

        from: String,
        callback: ResultHandler<Progress>,
        refresh: Boolean

    ) {

        // Logged on the calling thread before the token is obtained. A START with no matching END
        // means the request failed, was refused, or never got past the token or network checks.
        Console.debug("Get progress :: API :: From='$from' :: START")

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedGetProgress(this, callback, from, accessToken)

            },
            onFail = { e ->

                onGetProgressFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onGetProgressInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onGetProgressCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Likes a playlist through likePlaylist, with the onLikePlaylist handlers covering failures.
     */
    override fun likePlaylist2(playlistId: UUID, callback: ResultHandler<Unit>) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedLikePlaylist(this, callback, playlistId, accessToken)

            },
            onFail = { e ->

                onLikePlaylistFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onLikePlaylistInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onLikePlaylistCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Marks a playlist through playlistFinished and expects no result body.
     */
    override fun finishPlaylist(playlistId: UUID, callback: ResultHandler<Unit>) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedFinishPlaylist(this, callback, playlistId, accessToken)

            },
            onFail = { e ->

                onFinishPlaylistFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onFinishPlaylistInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onFinishPlaylistCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Sends the dislikePlaylist request through the guardedUpdatePlaylistProgress and
     * executeUpdatePlaylistProgress pair, whose handlers are the onUpdatePlaylistProgress set.
     */
    override fun dislikePlaylist2(playlistId: UUID, callback: ResultHandler<Unit>) {

        runWithCallbacks(

            doWhat = { accessToken ->

                guardedUpdatePlaylistProgress(this, callback, playlistId, accessToken)

            },
            onFail = { e ->

                onUpdatePlaylistProgressFailed(callback, e)

            },
            onCredentialsInvalid = { e ->

                onUpdatePlaylistProgressInvalidCredentials(callback, e)

            },
            onCredentialsUnavailable = { e ->

                onUpdatePlaylistProgressCredentialsUnavailable(callback, e)
            })
    }

    /**
     * Each forwarder in this class takes ResultHandler<*>, so one forwarder serves any result
     * type, and each passes its exception to onError unchanged. This one also receives the
     * exceptions caught in executeGetStoryDetails.
     */
    private fun onGetStoryDetailsFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    /**
     * Used only by loadPlaylistQuiz's onCredentialsInvalid lambda.
     */
    private fun onGetStoryDetailsInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException

    ) {

        callback.onError(e)
    }

    /**
     * Used only by loadPlaylistQuiz's onCredentialsUnavailable lambda.
     */
    private fun onGetStoryDetailsCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    /**
     * Shared by loadTrackedPlaylistStatuses' onFail and by the catch blocks of
     * executeGetAllStories.
     */
    private fun onGetAllStoriesFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onGetAllStoriesInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException

    ) {

        callback.onError(e)
    }

    private fun onGetAllStoriesCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    /**
     * Called from loadPlaylistStatus and from the catch blocks of executeGetPlaylistDetails.
     */
    private fun onGetPlaylistDetailsFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onGetPlaylistDetailsInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException

    ) {

        callback.onError(e)
    }

    private fun onGetPlaylistDetailsCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    /**
     * Receives failures of the newerThan variant of trackPlaylistStatus, from both
     * runWithCallbacks and the execute catches.
     */
    private fun onGetAllStoriesSinceFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onGetAllStoriesSinceInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException

    ) {

        callback.onError(e)
    }

    private fun onGetAllStoriesSinceCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    /**
     * Receives failures of both getStoryQuizStatuses branches as well as loadStoryQuizStatuses'
     * onFail.
     */
    private fun onGetStoryStatusesFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onGetStoryStatusesInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException

    ) {

        callback.onError(e)
    }

    private fun onGetStoryStatusesCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    /**
     * Despite its name, it receives failures of the getQuiz request reached from loadQuiz.
     */
    private fun onGetStoryStatusFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onGetStoryStatusInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException

    ) {

        callback.onError(e)
    }

    private fun onGetStoryStatusCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    /**
     * Receives failures of the setCurrentPlaylist write.
     */
    private fun onSetCurrentPlaylistFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onSetCurrentPlaylistInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException

    ) {

        callback.onError(e)
    }

    private fun onSetCurrentPlaylistCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    /**
     * Receives failures of the getStoryStatuses request from loadStoryStatuses.
     */
    private fun onGetNewerStoriesFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onGetNewerStoriesInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException

    ) {

        callback.onError(e)
    }

    private fun onGetNewerStoriesCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    /**
     * Guard for playlistFinished, reached from finishPlaylist.
     */
    private fun guardedFinishPlaylist(

        impl: ContentServiceImpl,
        callback: ResultHandler<Unit>,
        playlistId: UUID,
        accessToken: AccessToken

    ) {

        // An offline device gets OfflineException and the playlist is not marked.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeFinishPlaylist(accessToken, callback, impl, playlistId)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Sends the playlist id to playlistFinished with the caller's token and language.
     */
    private fun executeFinishPlaylist(

        accessToken: AccessToken,
        callback: ResultHandler<Unit>,
        impl: ContentServiceImpl,
        playlistId: UUID

    ) {

        try {

            // A null or empty token yields AccessTokenEmptyException.
            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // The language tag is sent with this write as well, as with every request here.
                val response = impl.contentService.playlistFinished(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag,
                    playlistId = playlistId

                ).execute()

                // Handled with the third argument true, as the other Unit writes likePlaylist and
                // updateCurrentStory are.
                ResponseHandler<Unit>().handleResponse(response, callback, true)
            }

        } catch (e: IOException) {

            onFinishPlaylistFailed(callback, e)

        } catch (e: Exception) {

            onFinishPlaylistFailed(callback, e)

        }
    }

    /**
     * Guard for getStoryQuiz, reached from loadStoryQuiz.
     */
    private fun guardedGetStory(

        impl: ContentServiceImpl,
        callback: ResultHandler<Quiz>,
        id: UUID,
        accessToken: AccessToken

    ) {

        // The network check precedes exec, as elsewhere.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeGetStory(accessToken, callback, impl, id)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Loads the Quiz of one story, with the id sent under the name storyId.
     */
    private fun executeGetStory(

        accessToken: AccessToken,
        callback: ResultHandler<Quiz>,
        impl: ContentServiceImpl,
        id: UUID

    ) {

        try {

            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // This is the only quiz call here that names its id parameter storyId;
                // getPlaylistQuiz and getQuiz use id.
                val response = impl.contentService.getStoryQuiz(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag,
                    storyId = id

                ).execute()

                ResponseHandler<Quiz>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            onGetStoryFailed(callback, e)

        } catch (e: Exception) {

            onGetStoryFailed(callback, e)

        }
    }

    /**
     * Guard for getQuiz, reached from loadQuiz.
     */
    private fun guardedGetStoryStatus(

        impl: ContentServiceImpl,
        callback: ResultHandler<Quiz>,
        id: UUID,
        accessToken: AccessToken

    ) {

        // With no network, OfflineException is delivered at once.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeGetStoryStatus(accessToken, callback, impl, id)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Loads a Quiz by id through getQuiz. Its result type is the same as that of
     * executeGetStoryDetails and executeGetStory.
     */
    private fun executeGetStoryStatus(

        accessToken: AccessToken,
        callback: ResultHandler<Quiz>,
        impl: ContentServiceImpl,
        id: UUID

    ) {

        try {

            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // The id is passed as id, with the current token and language tag.
                val response = impl.contentService.getQuiz(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag,
                    id = id

                ).execute()

                ResponseHandler<Quiz>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            onGetStoryStatusFailed(callback, e)

        } catch (e: Exception) {

            onGetStoryStatusFailed(callback, e)

        }
    }

    /**
     * Guard for getCurrentPlaylist, reached from loadCurrentPlaylist.
     */
    private fun guardedGetCurrentContent(

        impl: ContentServiceImpl,
        callback: ResultHandler<CurrentPlaylist>,
        accessToken: AccessToken

    ) {

        // The offline path skips scheduling.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeGetCurrentContent(accessToken, callback, impl)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Loads the CurrentPlaylist, using only the token and the language.
     */
    private fun executeGetCurrentContent(

        accessToken: AccessToken,
        callback: ResultHandler<CurrentPlaylist>,
        impl: ContentServiceImpl

    ) {

        try {

            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // The request carries no identifier; which playlist is current is decided by the
                // server.
                val response = impl.contentService.getCurrentPlaylist(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag

                ).execute()

                ResponseHandler<CurrentPlaylist>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            onGetCurrentContentFailed(callback, e)

        } catch (e: Exception) {

            onGetCurrentContentFailed(callback, e)

        }
    }

    /**
     * Guard for getPlaylistDetails, reached from loadPlaylistDetails.
     */
    private fun guardedGetStoryMetadata(

        impl: ContentServiceImpl,
        callback: ResultHandler<PlaylistDetails>,
        id: UUID,
        accessToken: AccessToken

    ) {

        // With no network, OfflineException goes straight to the callback.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeGetStoryMetadata(accessToken, callback, impl, id)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Loads PlaylistDetails by id through getPlaylistDetails.
     */
    private fun executeGetStoryMetadata(

        accessToken: AccessToken,
        callback: ResultHandler<PlaylistDetails>,
        impl: ContentServiceImpl,
        id: UUID

    ) {

        try {

            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // The id is sent as id, and the response type is PlaylistDetails, not
                // PlaylistStatus.
                val response = impl.contentService.getPlaylistDetails(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag,
                    id = id

                ).execute()

                ResponseHandler<PlaylistDetails>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            onGetStoryMetadataFailed(callback, e)

        } catch (e: Exception) {

            onGetStoryMetadataFailed(callback, e)

        }
    }

    /**
     * Guard for getPlaylistQuizStatus, reached from loadPlaylistQuizStatus.
     */
    private fun guardedGetPlaylistStories(

        impl: ContentServiceImpl,
        callback: ResultHandler<List<QuizStatus>>,
        playlistId: UUID,
        accessToken: AccessToken

    ) {

        // The connectivity check comes before exec.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeGetPlaylistStories(accessToken, callback, impl, playlistId)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Loads the quiz statuses of one playlist, with the playlist id sent as id.
     */
    private fun executeGetPlaylistStories(

        accessToken: AccessToken,
        callback: ResultHandler<List<QuizStatus>>,
        impl: ContentServiceImpl,
        playlistId: UUID

    ) {

        try {

            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // Unlike the newerThan loaders, this request is scoped by playlist id and has no
                // timestamp branch.
                val response = impl.contentService.getPlaylistQuizStatus(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag,
                    id = playlistId

                ).execute()

                ResponseHandler<List<QuizStatus>>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            onGetPlaylistStoriesFailed(callback, e)

        } catch (e: Exception) {

            onGetPlaylistStoriesFailed(callback, e)

        }
    }

    /**
     * Guard for getQuizesStatuses, reached from loadQuizStatuses.
     */
    private fun guardedGetNewerQuizStatuses(

        impl: ContentServiceImpl,
        callback: ResultHandler<List<QuizStatus>>,
        newerThan: String,
        accessToken: AccessToken

    ) {

        // With no network, the callback gets OfflineException and nothing is scheduled.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeGetNewerQuizStatuses(accessToken, callback, newerThan, impl)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Loads quiz statuses through getQuizesStatuses, omitting newerThan when isEmptyValue()
     * reports it empty.
     */
    private fun executeGetNewerQuizStatuses(

        accessToken: AccessToken,
        callback: ResultHandler<List<QuizStatus>>,
        newerThan: String,
        impl: ContentServiceImpl

    ) {

        try {

            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // Without a timestamp all statuses are requested
                val response = if (newerThan.isEmptyValue()) {

                    // This is the form without the filter; a non-empty newerThan takes the other
                    // branch.
                    impl.contentService.getQuizesStatuses(

                        authorization = "Bearer " + accessToken.accessToken,
                        lang = LocaleManager.FACTORY.localeSource.languageTag

                    ).execute()

                } else {

                    impl.contentService.getQuizesStatuses(

                        authorization = "Bearer " + accessToken.accessToken,
                        lang = LocaleManager.FACTORY.localeSource.languageTag,
                        newerThan = newerThan

                    ).execute()
                }

                ResponseHandler<List<QuizStatus>>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            onGetNewerQuizStatusesFailed(callback, e)

        } catch (e: Exception) {

            onGetNewerQuizStatusesFailed(callback, e)

        }
    }

    /**
     * Guard for the dislikePlaylist request, reached from dislikePlaylist2.
     */
    private fun guardedUpdatePlaylistProgress(

        impl: ContentServiceImpl,
        callback: ResultHandler<Unit>,
        playlistId: UUID,
        accessToken: AccessToken

    ) {

        // An offline device gets OfflineException and no request is made.
        if (impl.connectivity.isNetworkAvailable(impl.context)) {

            try {

                exec {

                    executeUpdatePlaylistProgress(accessToken, callback, impl, playlistId)
                }

            } catch (e: RejectedExecutionException) {

                callback.onError(e)
            }

        } else {

            callback.onError(OfflineException())
        }
    }

    /**
     * Sends the playlist id to dislikePlaylist and delivers the response as Unit.
     */
    private fun executeUpdatePlaylistProgress(

        accessToken: AccessToken,
        callback: ResultHandler<Unit>,
        impl: ContentServiceImpl,
        playlistId: UUID

    ) {

        try {

            if (TextUtils.isEmpty(accessToken.accessToken)) {

                callback.onError(AccessTokenEmptyException())

            } else {

                // Only the token, the language and the playlist id are sent.
                val response = impl.contentService.dislikePlaylist(

                    authorization = "Bearer " + accessToken.accessToken,
                    lang = LocaleManager.FACTORY.localeSource.languageTag,
                    playlistId = playlistId

                ).execute()

                // Handled without the third argument, unlike likePlaylist.
                ResponseHandler<Unit>().handleResponse(response, callback)
            }

        } catch (e: IOException) {

            onUpdatePlaylistProgressFailed(callback, e)

        } catch (e: Exception) {

            onUpdatePlaylistProgressFailed(callback, e)

        }
    }

    /**
     * Receives failures from likePlaylist2 and from executeLikePlaylist's catches.
     */
    private fun onLikePlaylistFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onLikePlaylistInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException

    ) {

        callback.onError(e)
    }

    private fun onLikePlaylistCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    /**
     * Receives failures from finishPlaylist and from executeFinishPlaylist's catches.
     */
    private fun onFinishPlaylistFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onFinishPlaylistInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException

    ) {

        callback.onError(e)
    }

    private fun onFinishPlaylistCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    /**
     * Receives failures of the getPlaylistDetails request.
     */
    private fun onGetStoryMetadataFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onGetStoryMetadataInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException

    ) {

        callback.onError(e)
    }

    private fun onGetStoryMetadataCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    /**
     * Receives failures of the getCurrentPlaylist request.
     */
    private fun onGetCurrentContentFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onGetCurrentContentInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException
    ) {

        callback.onError(e)
    }

    private fun onGetCurrentContentCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException
    ) {

        callback.onError(e)
    }

    /**
     * Receives failures of the dislikePlaylist request, from both runWithCallbacks and the execute
     * catches.
     */
    private fun onUpdatePlaylistProgressFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onUpdatePlaylistProgressInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException
    ) {

        callback.onError(e)
    }

    private fun onUpdatePlaylistProgressCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException
    ) {

        callback.onError(e)
    }

    /**
     * Receives failures of getQuizesStatuses in either branch.
     */
    private fun onGetNewerQuizStatusesFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onGetNewerQuizStatusesInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException
    ) {

        callback.onError(e)
    }

    private fun onGetNewerQuizStatusesCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException
    ) {

        callback.onError(e)
    }

    /**
     * Receives failures of getPlaylistQuizStatus.
     */
    private fun onGetPlaylistStoriesFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onGetPlaylistStoriesInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException
    ) {

        callback.onError(e)
    }

    private fun onGetPlaylistStoriesCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    /**
     * Receives failures of getStoryQuiz.
     */
    private fun onGetStoryFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onGetStoryInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException
    ) {

        callback.onError(e)
    }

    private fun onGetStoryCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    /**
     * Receives failures of updateCurrentStory.
     */
    private fun onAddStoryToPlaylistFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onAddStoryToPlaylistInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException
    ) {

        callback.onError(e)
    }

    private fun onAddStoryToPlaylistCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

    /**
     * Receives failures of setStoryProgress.
     */
    private fun onSetStoryProgressFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onSetStoryProgressInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException
    ) {

        callback.onError(e)
    }

    private fun onSetStoryProgressCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException
    ) {

        callback.onError(e)
    }

    /**
     * The only forwarder typed to Throwable. It is installed as execWithErrorHandler's handler in
     * guardedGetProgress and passes the Throwable to onError unchanged.
     */
    private fun onGetProgressError(callback: ResultHandler<*>, t: Throwable) {

        callback.onError(t)
    }

    /**
     * Receives loadProgress' onFail failures and the exceptions caught in executeGetProgress.
     */
    private fun onGetProgressFailed(callback: ResultHandler<*>, e: Exception) {

        callback.onError(e)
    }

    private fun onGetProgressInvalidCredentials(

        callback: ResultHandler<*>,
        e: CredentialsInvalidException
    ) {

        callback.onError(e)
    }

    private fun onGetProgressCredentialsUnavailable(

        callback: ResultHandler<*>,
        e: CredentialsUnavailableException

    ) {

        callback.onError(e)
    }

}
