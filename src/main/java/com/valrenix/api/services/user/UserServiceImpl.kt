/*
 * Sends the signed-in user's account requests to apiService and reports each outcome to a
 * ResultHandler. Each action goes through runWithCallbacks and checks
 * connectivity.isNetworkAvailable(ctx). Inside an AsyncExecutor block it then rejects an empty
 * access token, builds a Bearer value, executes the call and passes the response with a handler to
 * c_2().c. Fetching the current user is shared. getMe2 records handlers in subscribers and calls
 * fetchMe. fetchMe uses fetchInProgress to keep a second request from starting, and hands its one
 * result to subscribers.performOperation wrapped in NotifySuccess or NotifyFailure.
 */
package com.valrenix.api.services.user

import app.account.NotificationPreference
import app.account.Profile
import app.account.User
import app.account.UserSettings
import android.content.Context
import android.text.TextUtils
import app.async.ResultHandler
import app.callbacks.CallbackRegistry
import app.callbacks.ObserverAction
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.exception.OfflineException
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.net.api.handleResponse as c
import com.dalrovia.commons.net.api.ResponseHandler as c_2
import com.dalrovia.commons.net.connectivity.ConnectivityChecker as f_2
import com.valrenix.api.dependency.UserAwareAction
import com.valrenix.api.managers.accessToken.AccessTokenEmptyException
import java.io.IOException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import app.receipt.Receipt
import app.reasons.Reasons

/**
 * The only mutable state is fetchInProgress and subscribers. ctx is read only as the argument to
 * connectivity.isNetworkAvailable, and apiService supplies every request this class sends.
 */
class UserServiceImpl(

    private val ctx: Context,
    private val apiService: UserService,
    private val connectivity: f_2

) : UserAwareAction(), UserService.Actions {

    /**
     * True from the moment fetchMe commits to a request until its result is about to be passed to
     * the subscribers.
     */
    private val fetchInProgress = AtomicBoolean()
    /**
     * Handlers waiting for a getMe result. getMe2 adds a handler only when
     * subscribers.matches(callback) is false. NotifySuccess and NotifyFailure call receive for
     * each observer after notifying it.
     */
    private val subscribers = CallbackRegistry<ResultHandler<User?>>("getMe")

    /**
     * Flow shared by the actions in this class: get an access token through runWithCallbacks,
     * require connectivity.isNetworkAvailable(ctx), reject an empty token, send the request with a Bearer header,
     * then pass the response and the handler to c_2().c. Each failure branch shown ends in
     * callback.onError rather than throwing to the caller.
     */
    override fun updateProfile2(profile: Profile, callback: ResultHandler<Unit>) {

        // All three error lambdas pass their error on unchanged. The caller can tell which of them
        // fired only from the error's type.
        runWithCallbacks(

            doWhat = { a ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    // This try wraps only the call to AsyncExecutor.execute, so it catches a
                    // RejectedExecutionException thrown by that call. Anything thrown while the
                    // block itself runs is caught by the inner try instead.
                    try {

                        AsyncExecutor.execute {

                            try {

                                // TextUtils.isEmpty is true for both null and a zero-length
                                // string. Either case ends here with AccessTokenEmptyException,
                                // and no request is built.
                                if (TextUtils.isEmpty(a.accessToken)) {

                                    callback.onError(AccessTokenEmptyException())

                                } else {

                                    // The value is "Bearer" and one space followed by the token,
                                    // e.g. token abc123 gives "Bearer abc123".
                                    val v = "Bearer ${a.accessToken}"

                                    // The response is obtained inside the AsyncExecutor block.
                                    // updateProfile2 has no return value and reports only through
                                    // callback.
                                    val response = apiService.updateProfile(v,
                                        me = profile).execute()

                                    // The type argument to c_2 must match the handler's result
                                    // type, here Unit. getReasons2 and fetchMe use List<String>
                                    // and User for the same reason.
                                    c_2<Unit>().c(
                                        response,
                                        callback
                                    )
                                }

                            } catch (e: IOException) {

                                callback.onError(e)

                            } catch (e: Exception) {

                                // Catching Exception after IOException lets runtime errors from
                                // building or executing the request also reach callback.onError
                                // instead of escaping the block.
                                callback.onError(e)
                            }
                        }

                    } catch (e: RejectedExecutionException) {

                        callback.onError(e)
                    }

                } else {

                    // When no network is reported, the token is never inspected and nothing is
                    // handed to AsyncExecutor. The error is reported directly from inside doWhat.
                    callback.onError(OfflineException())
                }
            },

            onFail = { error ->

                callback.onError(error)
            },

            onCredentialsInvalid = { error ->

                callback.onError(error)
            },

            onCredentialsUnavailable = { error ->

                callback.onError(error)
            }
        )
    }

    /**
     * Same flow as updateProfile2. The settings object is sent as the userSettings argument, and
     * success carries Unit.
     */
    override fun updateSettings2(settings: UserSettings, callback: ResultHandler<Unit>) {

        runWithCallbacks(

            doWhat = { a ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    try {

                        AsyncExecutor.execute {

                            try {

                                if (TextUtils.isEmpty(a.accessToken)) {

                                    callback.onError(AccessTokenEmptyException())

                                } else {

                                    val v = "Bearer ${a.accessToken}"

                                    val response = apiService.updateSettings(v,
                                        userSettings = settings).execute()

                                    c_2<Unit>().c(
                                        response,
                                        callback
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

                    callback.onError(OfflineException())
                }
            },

            onFail = { error ->

                callback.onError(error)
            },

            onCredentialsInvalid = { error ->

                callback.onError(error)
            },

            onCredentialsUnavailable = { error ->

                callback.onError(error)
            }
        )
    }

    /**
     * Same flow, sending code as referralCode. The code string is not checked for emptiness here
     * and is sent exactly as given.
     */
    override fun applyReferralCode2(code: String, callback: ResultHandler<Unit>) {

        runWithCallbacks(

            doWhat = { a ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    try {

                        AsyncExecutor.execute {

                            try {

                                if (TextUtils.isEmpty(a.accessToken)) {

                                    callback.onError(AccessTokenEmptyException())

                                } else {

                                    val v = "Bearer ${a.accessToken}"

                                    val response = apiService.applyReferralCode(v,
                                        referralCode = code).execute()

                                    c_2<Unit>().c(
                                        response,
                                        callback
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

                    callback.onError(OfflineException())
                }
            },

            onFail = { error ->

                callback.onError(error)
            },

            onCredentialsInvalid = { error ->

                callback.onError(error)
            },

            onCredentialsUnavailable = { error ->

                callback.onError(error)
            }
        )
    }

    /**
     * Same flow, sending reasons as the body argument.
     */
    override fun updateReasons2(reasons: Reasons, callback: ResultHandler<Unit>) {

        runWithCallbacks(

            doWhat = { a ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    try {

                        AsyncExecutor.execute {

                            try {

                                if (TextUtils.isEmpty(a.accessToken)) {

                                    callback.onError(AccessTokenEmptyException())

                                } else {

                                    val v = "Bearer ${a.accessToken}"

                                    val response = apiService.updateReasons(v,
                                        body = reasons).execute()

                                    c_2<Unit>().c(
                                        response,
                                        callback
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

                    callback.onError(OfflineException())
                }
            },

            onFail = { error ->

                callback.onError(error)
            },

            onCredentialsInvalid = { error ->

                callback.onError(error)
            },

            onCredentialsUnavailable = { error ->

                callback.onError(error)
            }
        )
    }

    /**
     * Same flow, but this one reads data: the handler receives a List<String>, so c_2 is typed
     * List<String> to match. The request carries only the Bearer value, with no body.
     */
    override fun getReasons2(callback: ResultHandler<List<String>>) {

        runWithCallbacks(

            doWhat = { a ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    try {

                        AsyncExecutor.execute {

                            try {

                                if (TextUtils.isEmpty(a.accessToken)) {

                                    callback.onError(AccessTokenEmptyException())

                                } else {

                                    val v = "Bearer ${a.accessToken}"

                                    val response = apiService.getReasons(v).execute()

                                    c_2<List<String>>().c(
                                        response,
                                        callback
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

                    callback.onError(OfflineException())
                }
            },

            onFail = { error ->

                callback.onError(error)
            },

            onCredentialsInvalid = { error ->

                callback.onError(error)
            },

            onCredentialsUnavailable = { error ->

                callback.onError(error)
            }
        )
    }

    /**
     * Same flow, sending receipt as the body argument.
     */
    override fun verifyReceipt2(receipt: Receipt, callback: ResultHandler<Unit>) {

        runWithCallbacks(

            doWhat = { a ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    try {

                        AsyncExecutor.execute {

                            try {

                                if (TextUtils.isEmpty(a.accessToken)) {

                                    callback.onError(AccessTokenEmptyException())

                                } else {

                                    val v = "Bearer ${a.accessToken}"

                                    val response = apiService.verifyReceipt(v,
                                        body = receipt).execute()

                                    c_2<Unit>().c(
                                        response,
                                        callback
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

                    callback.onError(OfflineException())
                }
            },

            onFail = { error ->

                callback.onError(error)
            },

            onCredentialsInvalid = { error ->

                callback.onError(error)
            },

            onCredentialsUnavailable = { error ->

                callback.onError(error)
            }
        )
    }

    /**
     * Unlike the other actions, this takes no handler. Every failure branch is written to
     * Console.error instead: offline, empty token, rejected execution, the two catches and the
     * three runWithCallbacks error lambdas. The caller gets no signal of the outcome.
     */
    override fun cancelAll() {

        runWithCallbacks(

            doWhat = { a ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    try {

                        AsyncExecutor.execute {

                            try {

                                if (TextUtils.isEmpty(a.accessToken)) {

                                    Console.error(AccessTokenEmptyException())

                                } else {

                                    val v = "Bearer ${a.accessToken}"

                                    val response = apiService.setAppVersion(v).execute()

                                    // LoggingCallback fills the handler slot so the response can
                                    // still be given to c_2().c. Its onError logs the error and
                                    // its onSuccess ignores the result.
                                    c_2<Unit>().c(
                                        response,
                                        LoggingCallback()
                                    )
                                }

                            } catch (e: IOException) {

                                Console.error(e)

                            } catch (e: Exception) {

                                Console.error(e)
                            }
                        }

                    } catch (e: RejectedExecutionException) {

                        Console.error(e)
                    }

                } else {

                    Console.error(OfflineException())
                }
            },

            onFail = { error ->

                Console.error(error)
            },

            onCredentialsInvalid = { error ->

                Console.error(error)
            },

            onCredentialsUnavailable = { error ->

                Console.error(error)
            }
        )
    }

    /**
     * The request code sits in runWithUser's doWhat, which itself sits inside runWithCallbacks's
     * doWhat. The connectivity check, token check and request happen only on that innermost path.
     * onUserUnavailable and runWithUser's onFail report to callback just like the outer failures.
     */
    override fun deleteMe2(callback: ResultHandler<Unit>) {

        runWithCallbacks(

            doWhat = { a ->

                runWithUser(

                    doWhat = { user ->

                        if (connectivity.isNetworkAvailable(ctx)) {

                            try {

                                AsyncExecutor.execute {

                                    try {

                                        if (TextUtils.isEmpty(a.accessToken)) {

                                            callback.onError(AccessTokenEmptyException())

                                        } else {

                                            val v = "Bearer ${a.accessToken}"

                                            val response = apiService.deleteMe(v).execute()

                                            c_2<Unit>().c(
                                                response,
                                                callback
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

                            callback.onError(OfflineException())
                        }
                    },

                    onUserUnavailable = { error ->

                        callback.onError(error)
                    },

                    onFail = { error ->

                        callback.onError(error)
                    },
                )
            },

            onFail = { error ->

                callback.onError(error)
            },

            onCredentialsInvalid = { error ->

                callback.onError(error)
            },

            onCredentialsUnavailable = { error ->

                callback.onError(error)
            }
        )
    }

    /**
     * Same flow with no request body. The Bearer value is the only argument passed to
     * resetRemindersToDefault.
     */
    override fun resetRemindersToDefault2(callback: ResultHandler<Unit>) {

        runWithCallbacks(

            doWhat = { a ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    try {

                        AsyncExecutor.execute {

                            try {

                                if (TextUtils.isEmpty(a.accessToken)) {

                                    callback.onError(AccessTokenEmptyException())

                                } else {

                                    val v = "Bearer ${a.accessToken}"

                                    val response = apiService.resetRemindersToDefault(v)
                                        .execute()

                                    c_2<Unit>().c(
                                        response,
                                        callback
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

                    callback.onError(OfflineException())
                }
            },

            onFail = { error ->

                callback.onError(error)
            },

            onCredentialsInvalid = { error ->

                callback.onError(error)
            },

            onCredentialsUnavailable = { error ->

                callback.onError(error)
            }
        )
    }

    /**
     * Same flow, sending preference as the reminderSettings argument.
     */
    override fun updateNotificationsPreference2(

        preference: NotificationPreference,
        callback: ResultHandler<Unit>
    ) {

        runWithCallbacks(

            doWhat = { a ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    try {

                        AsyncExecutor.execute {

                            try {

                                if (TextUtils.isEmpty(a.accessToken)) {

                                    callback.onError(AccessTokenEmptyException())

                                } else {

                                    val v = "Bearer ${a.accessToken}"

                                    val response = apiService.updateNotificationsPreference(

                                        v, reminderSettings = preference

                                    ).execute()

                                    c_2<Unit>().c(
                                        response,
                                        callback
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

                    callback.onError(OfflineException())
                }
            },

            onFail = { error ->

                callback.onError(error)
            },

            onCredentialsInvalid = { error ->

                callback.onError(error)
            },

            onCredentialsUnavailable = { error ->

                callback.onError(error)
            }
        )
    }

    /**
     * Starts a fetch of the current user or joins one already running. from only labels log lines:
     * from = home gives the prefix "Get me :: From = 'home' :: Service actions ::". The user never
     * comes back as a return value; callback hears the fetch result through subscribers.
     */
    override fun getMe2(from: String, callback: ResultHandler<User?>, forceRefresh: Boolean) {

        val o = "Get me :: From = '$from' :: Service actions ::"

        Console.log("$o START")

        // This execute overload also takes an error lambda. Whatever error it passes there goes
        // straight to this callback, not through subscribers.
        AsyncExecutor.execute(

            { err ->

                callback.onError(err)
            }

        ) {

            // The handler is added only when subscribers.matches(callback) is false, but fetchMe
            // is called either way. Whether a request is sent depends on fetchInProgress, not on
            // the handler.
            if (!subscribers.matches(callback)) {

                subscribers.accept(callback)
            }

            fetchMe(from)
        }
    }

    /**
     * Same flow as the other actions, except that c_2().c gets a third argument, true, which no
     * other call here passes.
     */
    override fun setAppVersion2(callback: ResultHandler<Unit>) {

        runWithCallbacks(

            doWhat = { a ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    try {

                        AsyncExecutor.execute {

                            try {

                                if (TextUtils.isEmpty(a.accessToken)) {

                                    callback.onError(AccessTokenEmptyException())

                                } else {

                                    val v = "Bearer ${a.accessToken}"

                                    val response = apiService.setAppVersion(v).execute()

                                    c_2<Unit>().c(
                                        response,
                                        callback,
                                        true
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

                    callback.onError(OfflineException())
                }
            },

            onFail = { error ->

                callback.onError(error)
            },

            onCredentialsInvalid = { error ->

                callback.onError(error)
            },

            onCredentialsUnavailable = { error ->

                callback.onError(error)
            }
        )
    }

    /**
     * Sends the getMe request and passes its single outcome to subscribers through
     * performOperation. The local callback object is the only place fetchInProgress is cleared.
     */
    private fun fetchMe(from: String) {

        // Prefix for this fetch's log lines. The trailing DO sets them apart from getMe2's lines
        // that share the same from value.
        val o = "Get me :: From = '$from' :: Service actions :: DO ::"

        // A call that arrives while a fetch is running sends no request. Its handler was already
        // added to subscribers by getMe, so it depends on the running fetch's notification. The
        // flag is set here, before the token lookup and the request.
        if (!fetchInProgress.compareAndSet(false, true)) {

            Console.warning("$o Already getting me in progress")

            return
        }

        Console.log("$o START")

        // Adapts the single User result to the ResultHandler<User?> entries in subscribers.
        // Because fetchInProgress is cleared only in its two methods, every failure branch below
        // routes through it. A branch that skipped it would leave the flag true, and later fetches
        // would stop at compareAndSet.
        val callback = object : ResultHandler<User> {

            override fun onError(error: Throwable) {

                // Counted before performOperation runs, so the log reports how many handlers were
                // present when notification began, e.g. 3 when three were waiting.
                val l = subscribers.countSubscribers()

                // Cleared before performOperation runs over the subscribers, so a getMe from this
                // point on starts a new request.
                fetchInProgress.set(false)

                // NotifyFailure gets this@UserServiceImpl so it can reach the private subscribers
                // field while handling each observer.
                subscribers.performOperation(NotifyFailure(error, this@UserServiceImpl), "getMe")

                Console.error("$o FAILURE :: Notified $l subscribers")
            }

            override fun onSuccess(user: User) {

                val l = subscribers.countSubscribers()

                fetchInProgress.set(false)

                // The non-null user is handed to handlers typed ResultHandler<User?>, so those
                // handlers never receive null from this path.
                subscribers.performOperation(NotifySuccess(user, this@UserServiceImpl), "getMe")

                Console.log("$o END :: Notified $l subscribers")
            }
        }

        Console.log("$o Going to call the API")

        // Unlike the public actions, failures here reach the local callback. They clear
        // fetchInProgress and are passed on to subscribers rather than to one caller's handler.
        runWithCallbacks(

            doWhat = { a ->

                if (connectivity.isNetworkAvailable(ctx)) {

                    try {

                        AsyncExecutor.execute {

                            try {

                                if (TextUtils.isEmpty(a.accessToken)) {

                                    // No request is sent, but fetchInProgress is still cleared
                                    // because this goes through callback.onError.
                                    callback.onError(AccessTokenEmptyException())

                                } else {

                                    val v = "Bearer ${a.accessToken}"

                                    val response = apiService.getMe(v).execute()

                                    // c_2 is typed User to match the local callback, not the User?
                                    // type used by subscribers.
                                    c_2<User>().c(
                                        response,
                                        callback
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

                    callback.onError(OfflineException())
                }
            },

            onFail = { error ->

                callback.onError(error)
            },

            onCredentialsInvalid = { error ->

                callback.onError(error)
            },

            onCredentialsUnavailable = { error ->

                callback.onError(error)
            }
        )
    }

    /**
     * Delivers a fetched user to one subscriber. Holding the service gives access to its private
     * subscribers, so receive can be called for the same observer right after onSuccess.
     */
    private class NotifySuccess(

        private val user: User,
        private val service: UserServiceImpl

    ) : ObserverAction<ResultHandler<User?>> {

        override fun perform(observer: ResultHandler<User?>) {

            observer.onSuccess(user)

            // This runs after onSuccess returns, so if onSuccess throws, receive is not reached
            // for that observer.
            service.subscribers.receive(observer)
        }
    }

    /**
     * Failure counterpart of NotifySuccess. It passes the same error object to each observer, then
     * calls receive for that observer.
     */
    private class NotifyFailure(

        private val error: Throwable,
        private val service: UserServiceImpl

    ) : ObserverAction<ResultHandler<User?>> {

        override fun perform(observer: ResultHandler<User?>) {

            observer.onError(error)

            service.subscribers.receive(observer)
        }
    }

    /**
     * Handler used by cancelAll, which has no caller handler to report to. Errors go to
     * Console.error, and a successful Unit result is dropped.
     */
    private class LoggingCallback : ResultHandler<Unit> {

        override fun onError(error: Throwable) {

            Console.error(error)
        }

        override fun onSuccess(model: Unit) {

            // Do nothing ..
        }
    }
}
