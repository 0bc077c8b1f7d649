/*
 * Declares a Retrofit interface for the signed-in user's account endpoints, a callback-style
 * Actions contract, and a companion that builds a ready client. Each endpoint needs an
 * Authorization header and fills X-Request-ID, Client-Os and Client-Version with defaults, so
 * callers usually pass only the token plus a body or path value. createClient reads production
 * flags from resources and builds a UserServiceClient, whose ApiClient base supplies the retrofit
 * instance that map turns into the interface proxy. Each Actions method on the client forwards to
 * one lazily created UserServiceImpl, built from the application context, that proxy and the
 * connectivity checker.
 */
package com.valrenix.api.services.user

import android.content.Context
import app.account.NotificationPreference
import app.account.Profile
import app.account.User
import app.account.UserSettings
import app.async.Mapper
import app.async.ResultHandler
import app.quiz.QuizStringResources
import app.reasons.Reasons
import app.receipt.Receipt
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.net.api.ApiClient
import com.dalrovia.commons.net.connectivity.ConnectionBlockState
import com.dalrovia.commons.net.connectivity.ConnectivityProvider
import com.dalrovia.commons.net.retrofit.RetrofitClient
import com.dalrovia.commons.net.retrofit.RetrofitFactory
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import java.util.UUID

/**
 * Kotlin computes the defaulted header values at the call site before the proxy runs, so
 * UUID.randomUUID() and BaseApplication.getVersion() are evaluated anew on every call, and each
 * request gets its own X-Request-ID unless the caller passes one.
 */
interface UserService {

    /**
     * Nothing is sent until the returned Call is executed or enqueued, and a single Call can be
     * run only once, so repeat requests need a fresh getMe call.
     */
    @GET("/api/me")
    fun getMe(
        // Mandatory
        @Header("Authorization")
        token: String,

        // Optional
        @Header("X-Request-ID")
        xRequestId: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        os: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion()
    ): Call<User>

    /**
     * body comes after the defaulted headers, so Kotlin callers must name it, as in
     * verifyReceipt(token, body = receipt), or else supply every header positionally.
     */
    @POST("/api/verify-receipt")
    fun verifyReceipt(
        // Mandatory
        @Header("Authorization")
        token: String,

        // Optional
        @Header("X-Request-ID")
        uuid: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        os: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        @Body
        body: Receipt
    ): Call<Unit>

    /**
     * PUT with no body: the reset needs nothing but the headers, and the server picks the default
     * values.
     */
    @PUT("/api/v5/me/default-communication-preferences")
    fun resetRemindersToDefault(
        @Header("Authorization")
        token: String,

        @Header("X-Request-ID")
        requestId: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        os: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion()
    ): Call<Unit>

    /**
     * Unlike the reset above, this PATCH sends the new preference as a JSON body through
     * reminderSettings.
     */
    @PATCH("/api/v5/me/communication-preferences")
    fun updateNotificationsPreference(
        @Header("Authorization")
        token: String,

        @Header("X-Request-ID")
        requestId: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        os: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        @Body
        reminderSettings: NotificationPreference
    ): Call<Unit>

    /**
     * The response is read as a plain list of strings, while updateReasons below sends a Reasons
     * object, so the read and write shapes differ.
     */
    @GET("/api/me/reasons")
    fun getReasons(
        // Mandatory
        @Header("Authorization")
        token: String,

        // Optional
        @Header("X-Request-ID")
        uuid: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        os: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion()
    ): Call<List<String>>

    @POST("/api/me/reasons")
    fun updateReasons(
        // Mandatory
        @Header("Authorization")
        token: String,

        // Optional
        @Header("X-Request-ID")
        uuid: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        os: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        @Body
        body: Reasons
    ): Call<Unit>

    /**
     * No body is sent; the version the server receives comes only from the Client-Version header.
     */
    @POST("/api/me/new-app-version")
    fun setAppVersion(
        @Header("Authorization")
        token: String,

        @Header("X-Request-ID")
        requestId: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        os: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion()
    ): Call<Unit>

    /**
     * Same path as getMe, told apart only by the DELETE method.
     */
    @DELETE("/api/me")
    fun deleteMe(
        // Mandatory
        @Header("Authorization")
        token: String,

        // Optional
        @Header("X-Request-ID")
        xRequestId: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        os: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion()
    ): Call<Unit>

    /**
     * PATCH to the v2 profile path; the Profile body is sent as me.
     */
    @PATCH("/api/v2/me/profile")
    fun updateProfile(
        @Header("Authorization")
        token: String,

        @Header("X-Request-ID")
        reqId: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        os: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        @Body
        me: Profile
    ): Call<Unit>

    @POST("/api/me/settings")
    fun updateSettings(
        @Header("Authorization")
        token: String,

        @Header("X-Request-ID")
        reqId: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        os: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        @Body
        userSettings: UserSettings
    ): Call<Unit>

    /**
     * Retrofit URL-encodes userId into {id} by default, so a value such as "a b" becomes
     * /admin/api/users/a%20b/reset-password.
     */
    @POST("/admin/api/users/{id}/reset-password")
    fun passwordReset(
        // Mandatory
        @Header("Authorization")
        token: String,

        // Optional
        @Header("X-Request-ID")
        xRequestId: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        os: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        // Path
        @Path("id")
        userId: String
    ): Call<Unit>

    /**
     * The code becomes a path segment, so "ABC123" posts to /api/v5/me/ABC123/referral with no
     * body.
     */
    @POST("/api/v5/me/{code}/referral")
    fun applyReferralCode(
        // Mandatory
        @Header("Authorization")
        token: String,

        // Optional
        @Header("X-Request-ID")
        xRequestId: UUID = UUID.randomUUID(),

        @Header("Client-Os")
        os: String = "android",

        @Header("Client-Version")
        clientVersion: String = BaseApplication.getVersion(),

        // Path
        @Path("code")
        referralCode: String
    ): Call<Unit>

    /**
     * Callback counterparts of the endpoints above; none takes a token, so whatever implements
     * them must supply the Authorization value itself.
     */
    interface Actions {

        // isCached defaults to false; the default belongs to this declaration, and overriding
        // implementations inherit it.
        fun getMe2(from: String, callback: ResultHandler<User?>, isCached: Boolean = false)

        fun verifyReceipt2(
            body: Receipt,
            callback: ResultHandler<Unit>
        )

        // Counterpart with no matching endpoint; it has no callback to report through.
        fun cancelAll()

        fun resetRemindersToDefault2(callback: ResultHandler<Unit>)

        fun updateNotificationsPreference2(
            notificationPreference: NotificationPreference,
            callback: ResultHandler<Unit>
        )

        fun getReasons2(callback: ResultHandler<List<String>>)

        fun updateReasons2(body: Reasons, callback: ResultHandler<Unit>)

        fun setAppVersion2(callback: ResultHandler<Unit>)

        fun deleteMe2(callback: ResultHandler<Unit>)

        fun updateProfile2(me: Profile, callback: ResultHandler<Unit>)

        fun updateSettings2(userSettings: UserSettings, callback: ResultHandler<Unit>)

        fun applyReferralCode2(referralCode: String, callback: ResultHandler<Unit>)
    }

    /**
     * Named companion, so the factory can be reached as UserService.map(client) or
     * UserServiceProvider.map(client).
     */
    companion object UserServiceProvider :

        Mapper<UserService, RetrofitClient> {

        /**
         * Each call builds a Retrofit through RetrofitFactory and asks create for a new dynamic
         * proxy, so callers that want one shared instance should keep the result.
         */
        override fun map(param: RetrofitClient): UserService =
            RetrofitFactory.createRetrofit(param).create(UserService::class.java)

        /**
         * The timeout argument is the connectionTimeout key itself, passed as an Int and not
         * looked up in resources; defaultConnectionBlockState is DO_NOT_BLOCK unless the caller
         * says otherwise.
         */
        fun createClient(
            ctx: Context,
            defaultConnectionBlockState: ConnectionBlockState =
                ConnectionBlockState.DO_NOT_BLOCK
        ): ApiClient<UserService> {

            // isProduction is true if either flag is set, so productionEnabled false with
            // productionForced true still gives true; serviceName evaluates to "UserService".
            return UserServiceClient(
                ctx,
                ctx.applicationContext,
                QuizStringResources.QuizStringKeys.connectionTimeout,
                ctx.resources.getBoolean(QuizStringResources.Flags.productionEnabled)
                        || ctx.resources.getBoolean(QuizStringResources.Flags.productionForced),
                ConnectivityProvider.createProvider(ctx.applicationContext, defaultConnectionBlockState),
                UserService::class.java.simpleName
            )
        }

        /**
         * The full context is kept privately, while the base class receives only appContext; the
         * delegate below also uses the application context.
         */
        class UserServiceClient(

            private val context: Context,
            appContext: Context,
            connectionTimeout: Int,
            isProduction: Boolean,
            connectivityProvider: ConnectivityProvider,
            serviceName: String

        ) : ApiClient<UserService>(

            connectionTimeout,
            serviceName,
            isProduction,
            context = appContext,
            connectivityHandler = connectivityProvider

        ),

            Actions {

            /**
             * Set during construction from the base class's retrofit, which works because
             * ApiClient's initialisation runs before this subclass's property initialisers.
             */
            private val service = UserServiceProvider.map(retrofit)

            /**
             * Returns the single proxy built at construction, never a new one.
             */
            override fun getService(): UserService {

                return service
            }

            /**
             * One UserServiceImpl shared by every async method below, so getMe calls that overlap
             * join the one request and its subscribers.
             */
            private val delegate: UserServiceImpl by lazy {
                // Built on the first Actions call; the default lazy mode is synchronized, so
                // threads racing on that first call still share one instance.
                UserServiceImpl(
                    context.applicationContext,
                    getService(),
                    connectivityChecker
                )
            }

            /**
             * Like every Actions method below, this adds no logic and hands its arguments straight
             * to the shared delegate.
             */
            override fun resetRemindersToDefault2(callback: ResultHandler<Unit>) {

                delegate
                    .resetRemindersToDefault2(callback)
            }

            override fun updateNotificationsPreference2(
                notificationPreference: NotificationPreference,
                callback: ResultHandler<Unit>
            ) {

                delegate
                    .updateNotificationsPreference2(
                        notificationPreference,
                        callback
                    )
            }

            /**
             * Reading delegate creates it if no other action has run yet, so an early cancelAll
             * builds the implementation before forwarding the cancel to it.
             */
            override fun cancelAll() {

                delegate
                    .cancelAll()
            }

            /**
             * The Receipt goes to the delegate unchanged; any validation happens there or on the
             * server.
             */
            override fun verifyReceipt2(
                body: Receipt,
                callback: ResultHandler<Unit>
            ) {

                delegate
                    .verifyReceipt2(body, callback)
            }

            override fun updateSettings2(
                userSettings: UserSettings,
                callback: ResultHandler<Unit>
            ) {

                delegate
                    .updateSettings2(userSettings, callback)
            }

            override fun updateProfile2(
                me: Profile,
                callback: ResultHandler<Unit>
            ) {

                delegate
                    .updateProfile2(me, callback)
            }

            override fun deleteMe2(callback: ResultHandler<Unit>) {

                delegate
                    .deleteMe2(callback)
            }

            override fun applyReferralCode2(
                referralCode: String,
                callback: ResultHandler<Unit>
            ) {

                delegate
                    .applyReferralCode2(referralCode, callback)
            }

            /**
             * No default is declared here because Kotlin forbids one on an override; isCached =
             * false comes from Actions, so getMe2(from, callback) on this client passes false.
             */
            override fun getMe2(
                from: String,
                callback: ResultHandler<User?>,
                isCached: Boolean
            ) {

                // from, callback and isCached all reach the delegate.
                delegate
                    .getMe2(from, callback, isCached)
            }

            override fun setAppVersion2(callback: ResultHandler<Unit>) {

                delegate
                    .setAppVersion2(callback)
            }

            override fun getReasons2(callback: ResultHandler<List<String>>) {

                delegate
                    .getReasons2(callback)
            }

            /**
             * Last forwarder; the Reasons body is passed on as is, matching the POST shape used by
             * updateReasons.
             */
            override fun updateReasons2(
                body: Reasons,
                callback: ResultHandler<Unit>
            ) {

                delegate
                    .updateReasons2(body, callback)
            }
        }
    }
}
