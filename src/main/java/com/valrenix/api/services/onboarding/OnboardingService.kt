/*
 * Declares the onboarding HTTP endpoints as a Retrofit interface, and its companion builds a
 * BaseApi that also implements Actions for onboarding screens. createApi reads the endpoint and
 * verbosity flags from resources and constructs OnboardingServiceImpl, which creates the Retrofit
 * proxy once and keeps it. Each Actions call then builds a fresh OnboardingServiceActions from the
 * application context, that proxy and the connectivity handler, and delegates to it. Every
 * endpoint sends a random X-Request-ID, the fixed client OS and the app version as headers.
 */
package com.valrenix.api.services.onboarding

import android.content.Context
import app.async.Mapper
import app.async.ResultHandler
import com.google.gson.stream.MalformedJsonException
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.net.api.BaseApi
import com.dalrovia.commons.net.connectivity.ConnectionBlockState
import com.dalrovia.commons.net.connectivity.ConnectivityHandler
import com.dalrovia.commons.net.retrofit.ResourceIds
import com.dalrovia.commons.net.retrofit.RetrofitParams
import app.onboarding.OnboardingCategory
import app.onboarding.OnboardingHomepage
import app.onboarding.OnboardingStory
import app.onboarding.OnboardingTopic
import resources.QuizStringResources
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import java.io.IOException
import java.util.UUID

interface OnboardingService {

    /**
     * Loads the onboarding categories without an Authorization header; only Content-Language must
     * be passed, and the default headers are evaluated per call, giving a new UUID each time.
     */
    @GET("/api/v3/categories/onboarding")
    fun getOnboardingCategories(

        @Header("Content-Language")
        language: String,

        @Header("X-Request-ID")
        requestId: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        clientOs: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion()

    ): Call<List<OnboardingCategory>>


    /**
     * Saves several favourites at once on the v3 path; authorization is sent exactly as given, so
     * the caller must include any scheme prefix.
     */
    @POST("/api/v3/me/categories/favorite")
    fun saveFavoriteCategories(

        @Header("Authorization")
        authorization: String,

        @Header("X-Request-ID")
        requestId: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        clientOs: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        @Body
        request: OnboardingSaveFavoriteCategoriesRequest

    ): Call<Unit>


    /**
     * Saves a single favourite on a path without the v3 segment; like the batch call, it expects
     * no response body.
     */
    @POST("/api/me/favorite-category")
    fun saveFavoriteCategory(

        @Header("Authorization")
        authorization: String,

        @Header("X-Request-ID")
        requestId: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        clientOs: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        @Body
        request: OnboardingSaveFavoriteCategoryRequest

    ): Call<Unit>


    /**
     * The companion is also the Mapper from RetrofitParams to the Retrofit proxy, so the factory
     * and the interface's static helpers are one object.
     */
    companion object OnboardingServiceFactory : Mapper<OnboardingService, RetrofitParams> {


        // context is kept for building actions, while ctx, stringResId, verbose, the connectivity
        // handler and apiTag go straight to BaseApi.
        private class OnboardingServiceImpl(

            private val context: Context,
            stringResId: Int,
            verbose: Boolean,
            ctx: Context,
            check: ConnectivityHandler,
            apiTag: String

        ) : BaseApi<OnboardingService>(
            stringResId, apiTag, verbose, context = ctx, connectivityHandler = check
        ), Actions {


            /**
             * Built during construction from BaseApi's Retrofit parameters and returned by every
             * getApiService() call, so the proxy is created once per instance.
             */
            private val onboardingService: OnboardingService =
                map(getRetrofitParams())


            override fun getApiService(): OnboardingService =

                onboardingService


            /**
             * Creates a new OnboardingServiceActions on every call with the application context;
             * no instance is kept here, so each Actions method below works on a fresh object.
             */
            private fun f(): OnboardingServiceActions =

                OnboardingServiceActions(

                    this.context.applicationContext,
                    getApiService(), getConnectivity()

                )


            /**
             * Each Actions method from here on is a one-line delegation to f(); callback methods
             * pass the ResultHandler through untouched.
             */
            override fun selectCategory(
                categoryId: UUID,
                callback: ResultHandler<Unit>
            ) =

                f().selectCategory(
                    categoryId, callback
                )


            override fun saveFavoriteCategories2(
                categoryIds: List<UUID>,
                callback: ResultHandler<Unit>
            ) =

                f().saveFavoriteCategories2(
                    categoryIds, callback
                )


            override fun saveFavoriteCategoriesAll(
                callback: ResultHandler<Unit>
            ) =

                f().saveFavoriteCategoriesAll(
                    callback
                )


            override fun getCategoryTitles(
                position: Int
            ): List<String> =

                f().getCategoryTitles(
                    position
                )


            override fun getCategoryFeeds(
                position: Int
            ): List<OnboardingStory> =

                f().getCategoryFeeds(
                    position
                )


            override fun getCategoryItems(
                position: Int
            ): List<OnboardingTopic> =

                f().getCategoryItems(
                    position
                )


            /**
             * Declares checked exceptions for Java callers; unlike the callback methods, this call
             * returns its list directly and reports failure by throwing.
             */
            @Throws(
                OfflineException::class,
                IOException::class,
                MalformedJsonException::class,
                IllegalStateException::class
            )
            override fun getOnboardingCategories2(): List<OnboardingCategory> =

                f().getOnboardingCategories2()

            override fun getCategoryNames(): List<String> =

                f().getCategoryNames()

            override fun isLoaded(): Boolean =

                f().isLoaded()

            override fun isCompleted(): Boolean =

                f().isCompleted()

            override fun isOnline(): Boolean =

                f().isOnline()

            override fun isFavoritesSaved(): Boolean =

                f().isFavoritesSaved()


            override fun getSettings2(): OnboardingHomepage =

                f().getSettings2()

            override fun getLanguage(): String =

                f().getLanguage()
        }


        // Obtains a Retrofit instance for the given parameters through ResourceIds and asks it for
        // the OnboardingService proxy.
        override fun map(

            param: RetrofitParams

        ): OnboardingService =

            ResourceIds.getRetrofit(param)
                .create(OnboardingService::class.java)


        // verbose is true when either verboseApi or verbose is set, so false plus true gives true;
        // the API tag is the simple name "OnboardingService", and connection blocking defaults to
        // DO_NOT_BLOCK.
        fun createApi(

            context: Context,
            defaultConnectionBlockState: ConnectionBlockState = ConnectionBlockState.DO_NOT_BLOCK

        ): BaseApi<OnboardingService> =

            OnboardingServiceImpl(

                context,
                QuizStringResources.QuizStringKeys.apiEndpoint,
                context.resources.getBoolean(QuizStringResources.QuizBooleanKeys.verboseApi) ||
                        context.resources.getBoolean(QuizStringResources.QuizBooleanKeys.verbose),
                context.applicationContext,
                ConnectivityHandler.FACTORY.instantiate(
                    context.applicationContext,
                    defaultConnectionBlockState
                ),
                OnboardingService::class.java.simpleName

            )
    }


    /**
     * Operations for onboarding screens: one synchronous category load, callback-based saves and
     * selection, position-indexed lookups and state flags.
     */
    interface Actions {

        fun getOnboardingCategories2(): List<OnboardingCategory>

        fun saveFavoriteCategories2(
            categoryIds: List<UUID>, callback:
            ResultHandler<Unit>
        )

        fun saveFavoriteCategoriesAll(
            callback: ResultHandler<Unit>
        )

        fun getCategoryFeeds(
            position: Int
        ): List<OnboardingStory>

        fun getCategoryTitles(
            position: Int
        ): List<String>

        fun getCategoryItems(
            position: Int
        ): List<OnboardingTopic>

        fun selectCategory(
            categoryId: UUID,
            callback: ResultHandler<Unit>
        )

        fun getCategoryNames(): List<String>

        fun isFavoritesSaved(): Boolean

        fun isCompleted(): Boolean

        fun isLoaded(): Boolean

        fun isOnline(): Boolean

        fun getSettings2(): OnboardingHomepage

        fun getLanguage(): String
    }
}
