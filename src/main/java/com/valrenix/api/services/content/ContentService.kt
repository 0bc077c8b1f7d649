/*
 * Declares the content API for playlists, stories, quizzes and progress in two forms: a Retrofit
 * interface whose methods each return an unsent Call, and the nested callback interface
 * ContentServiceAsync. The companion factory turns RetrofitApiParameters into a Retrofit proxy of
 * the interface. createService wraps that proxy in a private BaseApi subclass, built from the
 * context's size flags, the content endpoint and a connectivity handler. That subclass creates its
 * proxy once at construction. It forwards each of the nineteen async methods, arguments unchanged,
 * to the package-level ContentServiceImpl, which it builds anew per call from the application
 * context, the proxy and the connectivity handler. The import alias ContentServiceAsyncImpl lets
 * that delegate and the nested private class share the name ContentServiceImpl without clashing.
 */
package com.valrenix.api.services.content

import android.content.Context
import app.async.Mapper
import app.async.ResultHandler
import app.playlist.PlaylistStatus
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.net.api.BaseApi
import com.dalrovia.commons.net.connectivity.ConnectionBlockingBehavior
import com.dalrovia.commons.net.connectivity.DefaultConnectivityHandler
import com.dalrovia.commons.net.retrofit.RetrofitApiParameters
import com.dalrovia.commons.net.retrofit.RetrofitProvider
import com.valrenix.api.models.content.CurrentPlaylist
import com.valrenix.api.models.content.PlaylistDetails
import com.valrenix.api.models.content.Progress
import com.valrenix.api.models.content.Quiz
import com.valrenix.api.models.content.QuizStatus
import com.valrenix.api.models.content.StoryStatus
import com.valrenix.api.services.content.ContentServiceImpl as ContentServiceAsyncImpl
import java.util.UUID
import resources.QuizStringResources
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Content service covering playlists, stories and progress endpoints. The Retrofit interface exposes the calls
 * while [ContentServiceAsync] offers the same contract through result callbacks.
 */
interface ContentService {

    /**
     * Gets the current playlist
     *
     * @param authorization - authorization - Authorization header
     * @param uuid - uuid - UUID for keeping track of the request/transaction/execution
     * @param os - os - Operation system
     * @param version - version - App version
     * @param lang - lang - Currently selected language
     * @return The current playlist for user
     */
    @GET("/api/v4/me/playlists/current")
    fun getCurrentPlaylist(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String
    ): Call<CurrentPlaylist>

    /**
     * Sets the current playlist
     *
     * @param authorization - authorization - Authorization header
     * @param uuid - uuid - UUID for keeping track of the request/transaction/execution
     * @param os - os - Operation system
     * @param version - version - App version
     * @param lang - lang - Currently selected language
     * @param playlistId - playlistId - Playlist ID
     * @return The current playlist for user
     */
    @POST("/api/v3/me/playlists/current/{id}")
    fun setCurrentPlaylist(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Path("id") playlistId: UUID
    ): Call<CurrentPlaylist>

    /**
     * The execution of getting the details for a playlist
     *
     * @param authorization - authorization - Authorization header
     * @param uuid - uuid - UUID for keeping track of the request/transaction/execution
     * @param os - os - Operation system
     * @param version - version - App version
     * @param lang - lang - Currently selected language
     * @return Playlist details
     */
    @GET("/api/v3/playlists/{id}")
    fun getPlaylistDetails(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Path("id") id: UUID
    ): Call<PlaylistDetails>

    /**
     * Marks the playlist finished on the v5 path; the Call<Unit> result reports only success or
     * failure, and like every Call here nothing is sent until it is executed or enqueued. In every
     * method, uuid defaults to a fresh UUID.randomUUID() per invocation, so each request carries
     * its own X-Request-ID unless one is passed. Because lang has no default yet follows the
     * defaulted headers, Kotlin callers relying on those defaults must pass lang and the path
     * value by name.
     */
    @POST("/api/v5/me/playlists/{playlistId}/finished")
    fun playlistFinished(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Path("playlistId") playlistId: UUID
    ): Call<Unit>

    /**
     * Likes the playlist
     *
     * @param authorization - authorization - Authorization header
     * @param uuid - uuid - UUID for keeping track of the request/transaction/execution
     * @param os - os - Operation system
     * @param version - version - App version
     * @param lang - lang - Currently selected language
     * @param playlistId - playlistId - Playlist ID
     * @return The playlist liked result
     */
    @POST("/api/v3/me/playlists/{playlistId}/like")
    fun likePlaylist(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Path("playlistId") playlistId: UUID
    ): Call<Unit>

    /**
     * Dislikes the playlist
     *
     * @param authorization - authorization - Authorization header
     * @param uuid - uuid - UUID for keeping track of the request/transaction/execution
     * @param os - os - Operation system
     * @param version - version - App version
     * @param lang - lang - Currently selected language
     * @param playlistId - playlistId - Playlist ID
     * @return The playlist disliked result
     */
    @POST("/api/v3/me/playlists/{playlistId}/dislike")
    fun dislikePlaylist(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Path("playlistId") playlistId: UUID
    ): Call<Unit>

    /**
     * Updates the current story
     *
     * @param authorization - authorization - Authorization header
     * @param uuid - uuid - UUID for keeping track of the request/transaction/execution
     * @param os - os - Operation system
     * @param version - version - App version
     * @param lang - lang - Currently selected language
     */
    @POST("/api/v3/me/playlists/{playlistId}/current-story/{storyId}")
    fun updateCurrentStory(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Path("playlistId") playlistId: UUID,
        @Path("storyId") storyId: UUID
    ): Call<Unit>

    /**
     * Posts a story's listened progress to the v5 path, with requestBody serialized by the
     * Retrofit converter as the request body. Only the story id appears in the URL; unlike
     * updateCurrentStory, no playlist segment is present.
     */
    @POST("/api/v5/me/stories/{id}/listened-progress")
    fun setStoryProgress(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Path("id") id: UUID,
        @Body requestBody: StoryProgressRequest
    ): Call<Unit>

    /**
     * Fetches the statuses of all tracked playlists without a query string. The overload below
     * hits the same GET with newerThan added, and Kotlin chooses between them only by whether
     * newerThan is supplied, because it has no default.
     */
    @GET("/api/v3/me/playlists/status")
    fun trackPlaylistStatus(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String
    ): Call<List<PlaylistStatus>>

    /**
     * Retrofit adds newerThan as a query parameter, so newerThan = "x" requests
     * /api/v3/me/playlists/status?newerThan=x. Any filtering by that value is left to the server,
     * since this interface fixes no format for it.
     */
    @GET("/api/v3/me/playlists/status")
    fun trackPlaylistStatus(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Query("newerThan") newerThan: String
    ): Call<List<PlaylistStatus>>

    /**
     * Fetches the status of one playlist, with its id placed in the path, and returns a single
     * PlaylistStatus rather than a list.
     */
    @GET("/api/v3/me/playlists/{id}/status")
    fun fetchPlaylistStatus(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Path("id") id: UUID
    ): Call<PlaylistStatus>

    /**
     * Uses the same quizzes/{id} URL template as getQuiz, so the id passed here fills the quiz
     * segment directly; both calls decode the response as Quiz.
     */
    @GET("/api/v4/quizzes/{id}")
    fun getPlaylistQuiz(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Path("id") id: UUID
    ): Call<Quiz>

    /**
     * Fetches the quiz tied to a story under the user-scoped path, with the story id rather than a
     * quiz id in the URL.
     */
    @GET("/api/v4/me/stories/{storyId}/quiz")
    fun getStoryQuiz(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Path("storyId") storyId: UUID
    ): Call<Quiz>

    /**
     * Returns every quiz status for one playlist as a list, so an empty list is a valid successful
     * result.
     */
    @GET("api/v4/me/playlists/{id}/quiz/status")
    fun getPlaylistQuizStatus(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Path("id") id: UUID
    ): Call<List<QuizStatus>>

    /**
     * Query-less overload returning all quiz statuses; pair it with the next declaration when only
     * changes newer than a known value are wanted.
     */
    @GET("/api/v4/me/quizzes/status")
    fun getQuizesStatuses(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String
    ): Call<List<QuizStatus>>

    /**
     * Same endpoint as the overload above, with newerThan sent as a query parameter; the two
     * differ only in that parameter.
     */
    @GET("/api/v4/me/quizzes/status")
    fun getQuizesStatuses(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Query("newerThan") newerThan: String
    ): Call<List<QuizStatus>>

    /**
     * Returns statuses of story quizzes, which use a separate path from the playlist quiz statuses
     * above.
     */
    @GET("/api/v4/me/stories/quizzes/status")
    fun getStoryQuizStatuses(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String
    ): Call<List<QuizStatus>>

    /**
     * newerThan-filtered variant of the story quiz status call; omitting the argument selects the
     * unfiltered overload.
     */
    @GET("/api/v4/me/stories/quizzes/status")
    fun getStoryQuizStatuses(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Query("newerThan") newerThan: String
    ): Call<List<QuizStatus>>

    /**
     * Returns listening statuses for all of the user's stories without a filter.
     */
    @GET("/api/v4/me/stories/status")
    fun getStoryStatuses(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String
    ): Call<List<StoryStatus>>

    /**
     * Story statuses newer than the given value, sent as the newerThan query parameter.
     */
    @GET("/api/v4/me/stories/status")
    fun getStoryStatuses(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Query("newerThan") newerThan: String
    ): Call<List<StoryStatus>>

    /**
     * Fetches a quiz by id; it shares its endpoint and return type with getPlaylistQuiz.
     */
    @GET("/api/v4/quizzes/{id}")
    fun getQuiz(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String,
        @Path("id") id: UUID
    ): Call<Quiz>

    /**
     * Fetches the user's progress with no query parameters; the from and consolidated arguments of
     * loadProgress have no counterpart in this signature.
     */
    @GET("/api/v3/me/progress")
    fun getProgress(
        @Header("Authorization") authorization: String,
        @Header("X-Request-ID") uuid: UUID = UUID.randomUUID(),
        @Header("Client-Os") os: String = "android",
        @Header("Client-Version") version: String = BaseApplication.version,
        @Header("Content-Language") lang: String
    ): Call<Progress>

    /**
     * Callback form of the content calls, where results reach a ResultHandler instead of a
     * returned Call. createService declares its result as BaseApi<ContentService>, so callers
     * reach these methods only by casting to ContentService.ContentServiceAsync.
     */
    interface ContentServiceAsync {

        fun loadPlaylistStatus(playlistId: UUID, callback: ResultHandler<PlaylistStatus>)

        fun loadQuizStatuses(newerThan: String, callback: ResultHandler<List<QuizStatus>>)

        fun loadPlaylistQuiz(id: UUID, callback: ResultHandler<Quiz>)

        // The callback sits between from and consolidated, unlike the other methods where it comes
        // last, so positional calls must keep that order.
        fun loadProgress(from: String, callback: ResultHandler<Progress>, consolidated: Boolean)

        fun loadQuiz(id: UUID, callback: ResultHandler<Quiz>)

        fun loadTrackedPlaylistStatuses(callback: ResultHandler<List<PlaylistStatus>>)

        // Pairs with loadTrackedPlaylistStatuses the way the two trackPlaylistStatus overloads
        // pair: this one carries the newerThan value.
        fun loadTrackedPlaylistStatusesSince(
            newerThan: String,
            callback: ResultHandler<List<PlaylistStatus>>
        )

        fun loadStoryQuizStatuses(newerThan: String, callback: ResultHandler<List<QuizStatus>>)

        fun loadStoryStatuses(newerThan: String, callback: ResultHandler<List<StoryStatus>>)

        fun loadStoryQuiz(id: UUID, callback: ResultHandler<Quiz>)

        fun loadPlaylistQuizStatus(playlistId: UUID, callback: ResultHandler<List<QuizStatus>>)

        fun finishPlaylist(playlistId: UUID, callback: ResultHandler<Unit>)

        fun updateCurrentStory2(playlistId: UUID, storyId: UUID, callback: ResultHandler<Unit>)

        // Takes storyId before playlistId, the reverse of updateCurrentStory2. Both are UUIDs, so
        // swapped arguments compile silently; naming them at the call site avoids that.
        fun updateStoryProgress(storyId: UUID, playlistId: UUID, progress: Float, finished: Boolean, callback: ResultHandler<Unit>)

        fun setCurrentPlaylist2(id: UUID, callback: ResultHandler<CurrentPlaylist>)

        fun loadPlaylistDetails(id: UUID, callback: ResultHandler<PlaylistDetails>)

        fun dislikePlaylist2(playlistId: UUID, callback: ResultHandler<Unit>)

        // Takes no id, because the current playlist is resolved for the user behind the request.
        fun loadCurrentPlaylist(callback: ResultHandler<CurrentPlaylist>)

        fun likePlaylist2(playlistId: UUID, callback: ResultHandler<Unit>)
    }

    /**
     * Being the companion object, its members are callable as ContentService.map and
     * ContentService.createService. The nested class below also refers to it by name to build its
     * proxy.
     */
    companion object ContentServiceFactory : Mapper<ContentService, RetrofitApiParameters> {

        /**
         * Implements Mapper so the parameters-to-service conversion can be passed around as a
         * mapper, not only called directly.
         */
        override fun map(param: RetrofitApiParameters): ContentService {

            // Retrofit's create builds a dynamic proxy from the annotations above, so each
            // interface method's HTTP verb, path, headers and query come from those annotations
            // alone.
            return RetrofitProvider.obtain(param).create(ContentService::class.java)
        }

        /**
         * Builds the full service from a Context. By default the connectivity handler is created
         * with DO_NOT_BLOCK; callers wanting another behaviour pass a different
         * ConnectionBlockingBehavior.
         */
        fun createService(
            ctx: Context,
            defaultConnectionBlockState: ConnectionBlockingBehavior = ConnectionBlockingBehavior.DO_NOT_BLOCK

        ): BaseApi<ContentService> {

            // The tablet flag is true if either boolean resource is true; for example, IS_TABLET
            // false and IS_LARGE true give isTablet = true, and only both false give false.
            val isTablet = ctx.resources.getBoolean(QuizStringResources.BoolResources.IS_TABLET) ||
                    ctx.resources.getBoolean(QuizStringResources.BoolResources.IS_LARGE)

            // This name resolves to the nested private class, the innermost scope, not the
            // imported alias. The raw ctx and its applicationContext are passed separately, with
            // CONTENT_ENDPOINT supplied as the Int endpoint and the interface's simple name as the
            // tag.
            return ContentServiceImpl(
                ctx,
                QuizStringResources.ApiResources.CONTENT_ENDPOINT,
                isTablet,
                ctx.applicationContext,
                DefaultConnectivityHandler.obtain(ctx.applicationContext, defaultConnectionBlockState),
                ContentService::class.java.simpleName
            )
        }

        /**
         * Adapts BaseApi to this interface. endpoint, tag and tablet go to the base positionally,
         * and the context and connectivity handler go by name. ctx is kept as a property because
         * the impl getter needs its applicationContext on every call.
         */
        private class ContentServiceImpl(
            private val ctx: Context,
            endpoint: Int,
            tablet: Boolean,
            applicationContext: Context,
            connectivityHandler: DefaultConnectivityHandler,
            tag: String,
        ) : BaseApi<ContentService>(
            endpoint,
            tag,
            tablet,
            context = applicationContext,
            connectivityHandler = connectivityHandler
        ), ContentServiceAsync {

            // A fresh delegate is built on every access
            private val impl: ContentServiceAsyncImpl
                get() = ContentServiceAsyncImpl(ctx.applicationContext, getService(), getConnectivityHandler())

            /**
             * Initialized once during construction, after the BaseApi constructor has run, from
             * the base's Retrofit parameters. Every later getService call and every delegate
             * therefore share this single proxy.
             */
            private val service: ContentService = ContentServiceFactory.map(getRetrofitParameters())

            /**
             * Returns the stored proxy instead of mapping again, so repeated calls do not build
             * new Retrofit proxies.
             */
            override fun getService(): ContentService {

                return service
            }

            /**
             * Like every override below, passes its arguments unchanged and in the same order to a
             * newly built delegate. The callback is handed over as is, and this class never calls
             * it itself.
             */
            override fun loadPlaylistStatus(playlistId: UUID, callback: ResultHandler<PlaylistStatus>) {

                impl.loadPlaylistStatus(playlistId, callback)
            }

            /**
             * newerThan is forwarded without checks, so an empty or malformed value reaches the
             * delegate as given.
             */
            override fun loadQuizStatuses(newerThan: String, callback: ResultHandler<List<QuizStatus>>) {

                impl.loadQuizStatuses(newerThan, callback)
            }

            /**
             * Forwards the quiz id; the delegate decides which endpoint it uses.
             */
            override fun loadPlaylistQuiz(id: UUID, callback: ResultHandler<Quiz>) {

                impl.loadPlaylistQuiz(id, callback)
            }


            /**
             * Keeps the interface's from, callback, consolidated order when forwarding, so the
             * delegate receives the same positions.
             */
            override fun loadProgress(
                from: String,
                callback: ResultHandler<Progress>,
                consolidated: Boolean

            ) {

                impl.loadProgress(from, callback, consolidated)
            }

            /**
             * Each call builds its own delegate through the impl getter, so any state that
             * delegate holds does not carry over to the next call.
             */
            override fun loadQuiz(id: UUID, callback: ResultHandler<Quiz>) {

                impl.loadQuiz(id, callback)
            }

            /**
             * Unfiltered tracked statuses; the Since variant below adds newerThan.
             */
            override fun loadTrackedPlaylistStatuses(callback: ResultHandler<List<PlaylistStatus>>) {

                impl.loadTrackedPlaylistStatuses(callback)
            }

            /**
             * Forwards newerThan and the callback unchanged, mirroring the query overload of
             * trackPlaylistStatus.
             */
            override fun loadTrackedPlaylistStatusesSince(
                newerThan: String,
                callback: ResultHandler<List<PlaylistStatus>>

            ) {

                impl.loadTrackedPlaylistStatusesSince(newerThan, callback)
            }

            /**
             * Story quiz statuses go to the same delegate type as playlist quiz statuses, each
             * request through its own fresh instance.
             */
            override fun loadStoryQuizStatuses(newerThan: String, callback: ResultHandler<List<QuizStatus>>) {

                impl.loadStoryQuizStatuses(newerThan, callback)
            }

            /**
             * Forwards the newerThan value for story statuses unchanged.
             */
            override fun loadStoryStatuses(newerThan: String, callback: ResultHandler<List<StoryStatus>>) {

                impl.loadStoryStatuses(newerThan, callback)
            }

            /**
             * Story id forwarded as given; no lookup or validation happens here.
             */
            override fun loadStoryQuiz(id: UUID, callback: ResultHandler<Quiz>) {

                impl.loadStoryQuiz(id, callback)
            }

            /**
             * The callback expects a list, matching getPlaylistQuizStatus, which returns every
             * quiz status for one playlist.
             */
            override fun loadPlaylistQuizStatus(playlistId: UUID, callback: ResultHandler<List<QuizStatus>>) {

                impl.loadPlaylistQuizStatus(playlistId, callback)
            }

            /**
             * Forwards the finish request for one playlist; success or failure reaches the
             * callback as a Unit result.
             */
            override fun finishPlaylist(playlistId: UUID, callback: ResultHandler<Unit>) {

                impl.finishPlaylist(playlistId, callback)
            }

            /**
             * The forward keeps playlistId first and storyId second, matching the order of
             * updateCurrentStory's path segments.
             */
            override fun updateCurrentStory2(
                playlistId: UUID,
                storyId: UUID,
                callback: ResultHandler<Unit>

            ) {

                impl.updateCurrentStory2(playlistId, storyId, callback)
            }

            override fun updateStoryProgress(
                storyId: UUID,
                playlistId: UUID,
                progress: Float,
                finished: Boolean,
                callback: ResultHandler<Unit>

            ) {
                // Argument order storyId, playlistId, progress, finished is kept exactly, so the
                // delegate sees the same positions the caller used.
                impl.updateStoryProgress(storyId, playlistId, progress, finished, callback)
            }

            /**
             * The callback receives a CurrentPlaylist, the same type getCurrentPlaylist returns.
             */
            override fun setCurrentPlaylist2(id: UUID, callback: ResultHandler<CurrentPlaylist>) {

                impl.setCurrentPlaylist2(id, callback)
            }

            /**
             * Forwards the playlist id for a details lookup; the delegate receives the same id
             * unchanged.
             */
            override fun loadPlaylistDetails(id: UUID, callback: ResultHandler<PlaylistDetails>) {

                impl.loadPlaylistDetails(id, callback)
            }

            /**
             * Forwards a dislike for one playlist, with only success or failure reaching the
             * callback.
             */
            override fun dislikePlaylist2(playlistId: UUID, callback: ResultHandler<Unit>) {

                impl.dislikePlaylist2(playlistId, callback)
            }

            /**
             * No arguments besides the callback, since the current playlist is tied to the user
             * behind the request.
             */
            override fun loadCurrentPlaylist(callback: ResultHandler<CurrentPlaylist>) {

                impl.loadCurrentPlaylist(callback)
            }

            override fun likePlaylist2(playlistId: UUID, callback: ResultHandler<Unit>) {

                // Last forwarder; like the others it builds a fresh delegate with the shared proxy
                // and connectivity handler before passing the call on.
                impl.likePlaylist2(playlistId, callback)
            }
        }
    }
}
