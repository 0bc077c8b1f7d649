/*
 * Declares the auth endpoints as Retrofit POST calls and a callback-based Actions API over them.
 * The companion object is both factory and mapper: createApi gathers resources, lock flags and a
 * connectivity handler into an AccessTokenServiceImpl. That instance, once built, calls map to
 * turn its BaseApi parameters into the Retrofit proxy. Each Actions call then hands that proxy to
 * a fresh AccessTokenClient, which does the request and reports through the ResultHandler.
 */
package com.valrenix.api.services.access

import android.content.Context
import app.async.Mapper
import app.async.ResultHandler
import app.auth.Credentials
import app.models.auth.AccessToken
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.net.api.BaseApi
import com.dalrovia.commons.net.connectivity.ConnectionBlockState
import com.dalrovia.commons.net.connectivity.ConnectivityHandler
import com.dalrovia.commons.net.retrofit.ResourceIds
import com.dalrovia.commons.net.retrofit.RetrofitApiParameters
import resources.R
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import java.util.UUID

interface AccessTokenService {

    /**
     * Kotlin evaluates default arguments on each call, so every request without an explicit id
     * gets a new random X-Request-ID. The version header is read from BaseApplication at that
     * moment, and the same three headers repeat on every endpoint.
     */
    @POST("/api/request-password-reset")
    fun resetPassword(

        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.getVersion(),

        @Body body: PasswordResetRequest

    ): Call<Unit>

    /**
     * Credential login: sends the email and password body and expects an AccessToken in the
     * response.
     */
    @POST("/api/login")
    fun login(

        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.getVersion(),

        @Body body: AccessTokenRequest

    ): Call<AccessToken>

    @POST("/api/siwt")
    fun magicLogin(

        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.getVersion(),

        @Body body: MagicTokenRequest

    ): Call<AccessToken>

    @POST("/api/register")
    fun register(

        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.getVersion(),

        @Body body: EmailRegisterRequest

    ): Call<AccessToken>

    @POST("/api/siwg")
    fun registerWithGoogle(

        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.getVersion(),

        @Body body: GoogleRegisterRequest

    ): Call<AccessToken>

    /**
     * Sends the refresh token wrapped in RefreshTokenRequest and expects a new AccessToken back.
     */
    @POST("/api/refresh-token")
    fun refresh(

        @Header("X-Request-ID") requestId: UUID = UUID.randomUUID(),
        @Header("Client-Os") clientOs: String = "android",
        @Header("Client-Version") clientVersion: String = BaseApplication.getVersion(),

        @Body body: RefreshTokenRequest

    ): Call<AccessToken>

    /**
     * Asynchronous counterparts of the endpoints: results go to the ResultHandler instead of being
     * returned as a Call.
     */
    interface Actions {

        fun requestPasswordReset(

            email: String,
            callback: ResultHandler<Unit>
        )

        fun loginWithToken(

            token: String,
            callback: ResultHandler<AccessToken>
        )

        // The Google account may be null, so only tokenId is always present.
        fun loginWithGoogle(

            tokenId: String,
            account: GoogleSignInAccount?,
            callback: ResultHandler<AccessToken>
        )

        fun loginWithCredentials(

            credentials: Credentials,
            callback: ResultHandler<AccessToken>
        )

        fun registerWithCredentials(

            credentials: Credentials,
            callback: ResultHandler<AccessToken>
        )

        fun refreshToken(

            token: AccessToken,
            callback: ResultHandler<AccessToken>
        )
    }

    /**
     * Acts as the Mapper from RetrofitApiParameters to a service proxy, and also builds
     * ready-to-use API objects through createApi.
     */
    companion object AccessTokenServiceFactory :
        Mapper<AccessTokenService, RetrofitApiParameters> {

        /**
         * Receives two contexts: context is kept for building clients, and context1 goes to
         * BaseApi. createApi passes the caller's context and its application context respectively.
         */
        class AccessTokenServiceImpl(

                private val context: Context,

                resource: Int,
                needsLock: Boolean,
                context1: Context,
                connectivityState: ConnectivityHandler,
                simpleName: String,

            ) : BaseApi<AccessTokenService>(resource, simpleName, needsLock, false, context1, connectivityState),
                Actions {

            /**
             * Built once per instance; the initializer runs after the BaseApi constructor, so
             * getApiParameters reads an initialized base.
             */
            private val service = AccessTokenServiceFactory.map(getApiParameters())

            override fun getService() = service

            /**
             * A new client per call, sharing only the stored service and the connectivity handler
             * from BaseApi.
             */
            private fun createExecutor() =
                AccessTokenClient(context.applicationContext, getService(), getConnectivity())

            override fun loginWithToken(

                token: String,
                callback: ResultHandler<AccessToken>

            ) = createExecutor().loginWithToken(token, callback)

            override fun loginWithGoogle(

                tokenId: String,
                account: GoogleSignInAccount?,
                callback: ResultHandler<AccessToken>

            ) = createExecutor().loginWithGoogle(tokenId, account, callback)

            override fun loginWithCredentials(

                credentials: Credentials,
                callback: ResultHandler<AccessToken>

            ) = createExecutor().loginWithCredentials(credentials, callback)

            override fun registerWithCredentials(

                credentials: Credentials,
                callback: ResultHandler<AccessToken>

            ) = createExecutor().registerWithCredentials(credentials, callback)

            override fun refreshToken(

                token: AccessToken,
                callback: ResultHandler<AccessToken>

            ) = createExecutor().refreshToken(token, callback)

            override fun requestPasswordReset(

                email: String,
                callback: ResultHandler<Unit>

            ) = createExecutor().requestPasswordReset(email, callback)
        }

        /**
         * Unless the caller says otherwise, connectivity uses DO_NOT_BLOCK. The result is typed as
         * BaseApi although the instance also implements Actions.
         */
        fun createApi(

            ctx: Context,
            defaultConnectionBlockState: ConnectionBlockState = ConnectionBlockState.DO_NOT_BLOCK

        ): BaseApi<AccessTokenService> {

            val resource = R.string.access_token_api
            // Locking is on when either boolean resource is true; for example, api_lock false and
            // api_lock_all true still gives true.
            val needsLock = ctx.resources.getBoolean(R.bool.api_lock) || ctx.resources.getBoolean(R.bool.api_lock_all)
            val context = ctx.applicationContext
            val connectivityState = ConnectivityHandler.obtain(ctx.applicationContext, defaultConnectionBlockState)
            val simpleName = AccessTokenService::class.java.simpleName

            return AccessTokenServiceImpl(

                ctx,
                resource,
                needsLock,
                context,
                connectivityState,
                simpleName
            )
        }

        /**
         * Gets the Retrofit instance for these parameters from ResourceIds and creates the
         * interface proxy from it.
         */
        override fun map(param: RetrofitApiParameters): AccessTokenService {

            return ResourceIds.getRetrofit(param).create(AccessTokenService::class.java)
        }
    }
}
