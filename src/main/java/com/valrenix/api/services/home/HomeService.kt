/*
 * Declares the Retrofit endpoints for the home screen and the factory that wraps them in a
 * callback-based client. createApi reads the analytics flags, builds a ConnectivityGate and
 * returns a private HomeServiceApi. That object turns retrofitParams() into a Retrofit proxy
 * through map and forwards every Actions call to a HomeServiceRequester, which runs the blocking
 * Call on a background executor. The request ID, client OS and client version headers take Kotlin
 * default values, so callers pass only the token, language and query values.
 */
package com.valrenix.api.services.home

import android.content.Context
import app.async.Mapper
import app.async.ResultHandler
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.net.api.BaseApi
import com.dalrovia.commons.net.connectivity.ConnectionBlockState
import com.dalrovia.commons.net.connectivity.ConnectivityGate
import com.dalrovia.commons.net.retrofit.RetrofitFactory
import com.dalrovia.commons.net.retrofit.RetrofitParams
import home.HomeOverview
import home.HomeVariant
import resources.QuizStringResources.BooleanIds
import resources.QuizStringResources.QuizStringKeys
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import java.util.UUID

/**
 * Service class designed to provide actions relates to the app home screen
 * on the back end using HTTP requests
 *
 */
interface HomeService {

	/**
	 * Functions supported by the HTTP client will be defined in this section.
	 * Definitions below must handle [Call] calls if the client is implementation of
	 * [com.dalrovia.commons.net.api.BaseApi]
	 */
	@GET("/api/v5/courses/homepage-overview")
	fun getHomepageOverview(

		@Header("Authorization")
		token: String,

		@Header("X-Request-ID")
		requestId: UUID = UUID.randomUUID(),

		@Header("Content-Language")
		contentLanguage: String,
		
		@Header("Client-Os")
		clientOs: String = "android",

		@Header("Client-Version")
		clientVersion: String = BaseApplication.version,

		@Query("favoriteCategory")
		favoriteCategory: UUID?,

		@Query("variant")
		variant: String?

	): Call<List<HomeOverview>>

	/**
	 * Same path as getHomepageVariantsFiltered but sends no query parameters, so the server
	 * receives neither favoriteCategory nor variant.
	 */
	@GET("/api/v5/courses/homepage-variant")
	fun getHomepageVariants(

		@Header("Authorization")
		token: String,

		@Header("X-Request-ID")
		requestId: UUID = UUID.randomUUID(),

		@Header("Content-Language")
		contentLanguage: String,

		@Header("Client-Os")
		clientOs: String = "android",

		@Header("Client-Version")
		clientVersion: String = BaseApplication.version

	): Call<List<HomeVariant>>

	/**
	 * Unlike getHomepageOverview, variant is non-null here and is always sent; a null
	 * favoriteCategory is left out of the URL by Retrofit.
	 */
	@GET("/api/v5/courses/homepage-variant")
	fun getHomepageVariantsFiltered(

		@Header("Authorization")
		token: String,

		@Header("X-Request-ID")
		requestId: UUID = UUID.randomUUID(),

		@Header("Content-Language")
		contentLanguage: String,

		@Header("Client-Os")
		clientOs: String = "android",

		@Header("Client-Version")
		clientVersion: String = BaseApplication.version,

		@Query("favoriteCategory")
		favoriteCategory: UUID?,

		@Query("variant")
		variant: String
	): Call<List<HomeVariant>>

	/**
	 * Interface to be implemented by
	 * [com.dalrovia.commons.net.api.BaseApi] based clients to serve asynchronous requests
	 *
	 */
	interface Actions {

		// uuid and variant default to null, so getHomepageOverview(callback = cb) asks for the
		// overview without either filter.
		fun getHomepageOverview(uuid: UUID? = null, variant: String? = null, callback: ResultHandler<List<HomeOverview>>)
		fun getHomepageVariant(callback: ResultHandler<List<HomeVariant>>)
		fun getHomepageVariantFiltered(uuid: UUID?, variant: String, callback: ResultHandler<List<HomeVariant>>)
	}

	/**
	 * Factory to provide
	 * HomeService service class responsible for handling HTTP requests
	 * to the back end. The service itself will be
	 * an implementation of [com.dalrovia.commons.net.api.BaseApi] class to handle the requests
	 *
	 */
	companion object HomeServiceFactory : Mapper<HomeService, RetrofitParams> {

		/**
		 * Builds the async client. The object returned is a HomeServiceApi, which also implements
		 * Actions.
		 */
		fun createApi(

			ctx: Context,
			defaultConnectionBlockState: ConnectionBlockState = ConnectionBlockState.DO_NOT_BLOCK

		): BaseApi<HomeService> {

			// The same default label key is passed to BaseApi as the error label resource for this
			// client.
			val errorKeys = QuizStringKeys.DEFAULT_LABEL

			// Analytics is on when either boolean resource is true, so the override can enable it
			// even where ANALYTICS_ENABLED is false.
			val analyticsEnabled = ctx.resources.getBoolean(BooleanIds.ANALYTICS_ENABLED) ||
					ctx.resources.getBoolean(BooleanIds.ANALYTICS_OVERRIDE)

			// The gate gets the application context and the block state given to createApi, which
			// is DO_NOT_BLOCK unless the caller picks another.
			val connectivityChecker = ConnectivityGate.create(ctx.applicationContext, defaultConnectionBlockState)

			return HomeServiceApi(

				context = ctx,
				analyticsEnabled = analyticsEnabled,
				errorLabelsResId = errorKeys,
				applicationContext = ctx.applicationContext,
				connectivityChecker = connectivityChecker,
				clientIdentifier = HomeService::class.java.simpleName
			)
		}

		/**
		 * Builds a Retrofit instance from the params and asks it for a proxy implementing
		 * HomeService; HomeServiceApi calls this once when it is constructed.
		 */
		override fun map(param: RetrofitParams): HomeService {

			val result =

				RetrofitFactory.create(param)
					.create(HomeService::class.java)

			return result
		}

		private class HomeServiceApi(

			private val context: Context,
			analyticsEnabled: Boolean,
			errorLabelsResId: Int,
			applicationContext: Context,
			connectivityChecker: ConnectivityGate,
			clientIdentifier: String

		) : BaseApi<HomeService>(
			errorLabelsResId,
			clientIdentifier,
			analyticsEnabled,
			context = applicationContext,
			connectivityHandler = connectivityChecker
		), Actions {

			/**
			 * Created once when the client is constructed and reused by provideService for every
			 * request.
			 */
			private val service: HomeService = map(retrofitParams())

			/**
			 * No backing field: each access builds a new HomeServiceRequester, so every Actions
			 * call reads connectivity() afresh and shares only the cached service.
			 */
			private val requester: HomeServiceRequester

				get() {

					return HomeServiceRequester(
						ctx = context.applicationContext,
						apiService = provideService(),
						connectivity = connectivity()
					)
				}

			override fun provideService(): HomeService = service

			/**
			 * Each Actions method only forwards its arguments to a fresh requester and returns at
			 * once; results arrive through the callback.
			 */
			override fun getHomepageOverview(uuid: UUID?, variant: String?, callback: ResultHandler<List<HomeOverview>>) {
				requester.getHomepageOverview(uuid, variant, callback)
			}

			override fun getHomepageVariant(callback: ResultHandler<List<HomeVariant>>) {
				requester.getHomepageVariant(callback)
			}

			override fun getHomepageVariantFiltered(uuid: UUID?, variant: String, callback: ResultHandler<List<HomeVariant>>) {
				requester.getHomepageVariantFiltered(uuid, variant, callback)
			}
		}
	}
}
