/*
 * Runs the three home screen requests for a signed-in user and reports every outcome through a
 * ResultHandler. Each public method hands runWithCallbacks one lambda that receives an AccessToken
 * and three that forward credential or general failures to onError. The obtain helpers check
 * connectivity on the calling thread. Then, on AsyncExecutor, they reject an empty token, build
 * the Retrofit call with a Bearer header and the current language tag, execute it synchronously
 * and pass the Response to ResponseHandler.dispatch. Offline and rejected-executor errors reach
 * the callback on the calling thread; the rest arrive on the executor's thread.
 */
package com.valrenix.api.services.home

import android.content.Context
import android.text.TextUtils
import app.async.ResultHandler
import app.models.auth.AccessToken
import com.dalrovia.commons.authentification.exception.CredentialsInvalidException
import com.dalrovia.commons.authentification.exception.CredentialsUnavailableException
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.net.api.ResponseHandler
import com.dalrovia.commons.net.connectivity.ConnectivityChecker
import com.valrenix.api.dependency.UserAwareAction
import com.valrenix.api.managers.accessToken.AccessTokenEmptyException
import com.valrenix.api.managers.locale.LocaleManager
import home.HomeOverview
import home.HomeVariant
import java.io.IOException
import java.util.UUID
import java.util.concurrent.RejectedExecutionException

class HomeServiceRequester(

	private val ctx: Context,

	private val apiService: HomeService,

	private val connectivity: ConnectivityChecker

) : UserAwareAction(), HomeService.Actions {

	override fun getHomepageVariant(callback: ResultHandler<List<HomeVariant>>) {

		runWithCallbacks(
			doWhat = { accessToken: AccessToken ->

				obtainVariants(callback, accessToken)
			},
			onCredentialsInvalid = { e: CredentialsInvalidException ->

				failVariantsInvalid(callback, e)
			},
			onFail = { e: Exception ->

				failVariants(callback, e)
			},
			onCredentialsUnavailable = { e: CredentialsUnavailableException ->

				failVariantsUnavailable(callback, e)
			}
		)
	}

	override fun getHomepageOverview(uuid: UUID?, variant: String?, callback: ResultHandler<List<HomeOverview>>) {

		// The tag prefixes both the START log here and the EXECUTING log in
		// obtainHomepageOverview, so both log lines of one request share it.
		val tag = "ContentManager.obtain().getHomepageOverview :: API ::"

		Console.log("$tag START")

		runWithCallbacks(
			doWhat = { accessToken: AccessToken ->

				obtainHomepageOverview(callback, tag, uuid, variant, accessToken)
			},
			onCredentialsInvalid = { e: CredentialsInvalidException ->

				failHomepageOverviewInvalid(callback, e)
			},
			onFail = { e: Exception ->

				failHomepageOverview(callback, e)
			},
			onCredentialsUnavailable = { e: CredentialsUnavailableException ->

				failHomepageOverviewUnavailable(callback, e)
			}
		)
	}

	override fun getHomepageVariantFiltered(uuid: UUID?, variant: String, callback: ResultHandler<List<HomeVariant>>) {

		runWithCallbacks(
			doWhat = { accessToken: AccessToken ->

				obtainVariantsFiltered(callback, uuid, variant, accessToken)
			},
			onCredentialsInvalid = { e: CredentialsInvalidException ->

				failVariantsFilteredInvalid(callback, e)
			},
			onFail = { e: Exception ->

				failVariantsFiltered(callback, e)
			},
			onCredentialsUnavailable = { e: CredentialsUnavailableException ->

				failVariantsFilteredUnavailable(callback, e)
			}
		)
	}

	/**
	 * Connectivity is checked before anything is queued, so when offline the callback gets
	 * OfflineException without any executor task.
	 */
	private fun obtainVariants(callback: ResultHandler<List<HomeVariant>>, accessToken: AccessToken) {

		if (connectivity.isConnected(ctx)) {

			try {
				// If the executor refuses the task it throws RejectedExecutionException, caught
				// below, so the callback still hears of it.
				AsyncExecutor.execute {

					// TextUtils.isEmpty is true for both null and an empty string, so either token
					// value ends in AccessTokenEmptyException and no request is sent.
					if (TextUtils.isEmpty(accessToken.accessToken)) {

						callback.onError(AccessTokenEmptyException())

					} else {

						try {

							// Only the token and language are passed; the request ID, client OS
							// and client version headers come from the interface defaults.
							val caller = apiService.getHomepageVariants(

								token = "Bearer " + accessToken.accessToken,

								contentLanguage = LocaleManager.localeSource.languageTag
							)

							// execute() blocks until the server answers or the call fails, which
							// is why it runs on the executor thread and not the caller's.
							val response = caller.execute()

							ResponseHandler<List<HomeVariant>>().dispatch(

								response,

								callback
							)

						} catch (e: IOException) {

							// Network failures (IOException) and any other exception thrown while
							// building, executing or dispatching take the same path to onError.
							callback.onError(e)

						} catch (e: Exception) {

							callback.onError(e)
						}
					}
				}

			} catch (e: RejectedExecutionException) {

				callback.onError(e)
			}

		} else {

			callback.onError(OfflineException())
		}
	}

	/**
	 * Passes the exception through as is.
	 */
	private fun failVariants(callback: ResultHandler<List<HomeVariant>>, exception: Exception) {

		callback.onError(exception)
	}

	/**
	 * Credential failures are forwarded unchanged, so the caller can tell them apart by type.
	 */
	private fun failVariantsInvalid(
		callback: ResultHandler<List<HomeVariant>>,
		exception: CredentialsInvalidException
	) {

		callback.onError(exception)
	}

	private fun failVariantsUnavailable(
		callback: ResultHandler<List<HomeVariant>>,
		exception: CredentialsUnavailableException
	) {

		callback.onError(exception)
	}

	/**
	 * Always sends variant, and sends favoriteCategory only when uuid is non-null, since Retrofit
	 * skips null query values.
	 */
	private fun obtainVariantsFiltered(

		callback: ResultHandler<List<HomeVariant>>,
		uuid: UUID?, variant: String,
		accessToken: AccessToken

	) {
		if (connectivity.isConnected(ctx)) {

			try {
				AsyncExecutor.execute {

					if (TextUtils.isEmpty(accessToken.accessToken)) {

						callback.onError(AccessTokenEmptyException())

					} else {

						try {

							val caller = apiService.getHomepageVariantsFiltered(

								token = "Bearer " + accessToken.accessToken,

								contentLanguage = LocaleManager.localeSource.languageTag,

								favoriteCategory = uuid,

								variant = variant
							)

							val response = caller.execute()

							ResponseHandler<List<HomeVariant>>().dispatch(

								response,

								callback
							)

						} catch (e: IOException) {

							callback.onError(e)

						} catch (e: Exception) {

							callback.onError(e)
						}
					}
				}

			} catch (e: RejectedExecutionException) {

				callback.onError(e)
			}

		} else {

			callback.onError(OfflineException())
		}
	}

	private fun failVariantsFiltered(
		callback: ResultHandler<List<HomeVariant>>,
		exception: Exception
	) {

		callback.onError(exception)
	}

	private fun failVariantsFilteredInvalid(
		callback: ResultHandler<List<HomeVariant>>,
		exception: CredentialsInvalidException
	) {

		callback.onError(exception)
	}

	private fun failVariantsFilteredUnavailable(
		callback: ResultHandler<List<HomeVariant>>,
		exception: CredentialsUnavailableException
	) {

		callback.onError(exception)
	}

	/**
	 * Same flow as obtainVariants, but the locale is read once so the logged value matches the
	 * Content-Language header actually sent.
	 */
	private fun obtainHomepageOverview(

		callback: ResultHandler<List<HomeOverview>>,
		tag: String,
		uuid: UUID?, variant: String?,
		accessToken: AccessToken

	) {
		if (connectivity.isConnected(ctx)) {

			try {
				AsyncExecutor.execute {

					if (TextUtils.isEmpty(accessToken.accessToken)) {

						callback.onError(AccessTokenEmptyException())

					} else {

						try {

							val locale = LocaleManager.localeSource.languageTag

							Console.log("$tag EXECUTING :: Locale = $locale")

							// Both filters may be null here; each null one is left out of the
							// query string.
							val caller = apiService.getHomepageOverview(

								token = "Bearer " + accessToken.accessToken,

								contentLanguage = locale,

								favoriteCategory = uuid,

								variant = variant
							)

							val response = caller.execute()

							ResponseHandler<List<HomeOverview>>().dispatch(

								response,

								callback
							)

						} catch (e: IOException) {

							callback.onError(e)

						} catch (e: Exception) {

							callback.onError(e)
						}
					}
				}

			} catch (e: RejectedExecutionException) {

				callback.onError(e)
			}

		} else {

			callback.onError(OfflineException())
		}
	}

	/**
	 * As with the variant helpers, all three overview failure paths forward the exception
	 * unchanged.
	 */
	private fun failHomepageOverview(callback: ResultHandler<List<HomeOverview>>, exception: Exception) {

		callback.onError(exception)
	}

	private fun failHomepageOverviewInvalid(

		callback: ResultHandler<List<HomeOverview>>,
		exception: CredentialsInvalidException
	) {

		callback.onError(exception)
	}

	private fun failHomepageOverviewUnavailable(

		callback: ResultHandler<List<HomeOverview>>,
		exception: CredentialsUnavailableException
	) {

		callback.onError(exception)
	}
}
