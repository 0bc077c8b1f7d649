/*
 * Forwards app analytics events to the Singular SDK. Construction builds a SingularConfig from
 * string resources, initializes the SDK and then attaches the current user's id. track checks its
 * arguments on the calling thread and sends the event from an AsyncExecutor task, choosing a pair,
 * a single value or no value from the second argument. Setup and task failures are logged, not
 * thrown.
 */
package analytics.singular

import app.context.ContextProvider
import app.resources4.ResourceIds
import com.dalrovia.analytics.AnalyticsBackend
import com.dalrovia.analytics.AnalyticsSink
import com.dalrovia.analytics.exception.AnalyticsNullParameterException
import com.dalrovia.analytics.exception.AnalyticsParametersCountException
import com.dalrovia.commons.application.BaseApplication
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.singular.sdk.Singular
import com.singular.sdk.SingularConfig
import com.valrenix.api.managers.user.UserManager
import com.valrenix.core.settings.SettingsManager
import kotlin.jvm.internal.Ref

class SingularAnalytics : AnalyticsBackend, ContextProvider<BaseApplication> {

    private val logTag = "Analytics :: Singular ::"
    private val singular: SingularConfig

    init {

        val key = context.getString(ResourceIds.Strings.singular_api_key)
        val secret = context.getString(ResourceIds.Strings.singular_secret)

        singular = SingularConfig(key, secret)
        singular.withFacebookAppId(context.getString(ResourceIds.Strings.singular_config_option))

        // A failure in SDK init or the user id lookup is logged instead of escaping the
        // constructor, and setUserId runs only after init returns.
        try {

            Singular.init(context, singular)
            setUserId()
        }

        catch (e: Exception) {

            AsyncExecutor.logException(e)
        }
    }

    @Throws(IllegalArgumentException::class)
    override fun track(vararg params: AnalyticsSink<*>) {

        // The event name is required, and arguments past the second are ignored.
        if (params.isEmpty()) {

            throw AnalyticsParametersCountException(1)
        }

        Console.log("$logTag START")

        // The first argument must supply a non-null value, which becomes the event name.
        val event = params[0]?.supply() as String? ?: run {

            throw AnalyticsNullParameterException()
        }

        // The async block fills these holders from the second argument and then picks which SDK
        // call to make from them.
        val pairParam: Ref.ObjectRef<Pair<String, String>?> = Ref.ObjectRef()
        val singleParam: Ref.ObjectRef<String?> = Ref.ObjectRef()

        // Errors thrown by the second lambda are routed to handleError, the first.
        AsyncExecutor.runAsync({

            handleError(it)
        },

        {

            if (params.size > 1) {

                // supply() is called again for each check and cast, so the second argument is read
                // twice on either path.
                if (params[1]?.supply() is Pair<*, *>) {

                    try {

                        val pair = params[1]?.supply() as Pair<*, *>
                        pairParam.element = Pair(

                                first = pair.first as String,
                                second = pair.second as String
                        )
                    }

                    catch (e: java.lang.ClassCastException) {

                        // If either element is not a String, pairParam stays null and singleParam
                        // stays unset, so the event is sent with no value.
                        AsyncExecutor.logException(e)
                    }
                }

                else {

                    singleParam.element = params[1]?.supply() as String?
                }
            }

            var logged = false

            var message = "Key: = '$event'"

            // A pair takes priority. For example, event "purchase" with ("currency", "USD") logs
            // "Key: = 'purchase', Pair = 'currency' to 'USD'" and passes both strings.
            pairParam.element?.let {

                message += ", Pair = '${it.first}' to '${it.second}'"
                Console.log("$logTag Logging event :: $message")
                logged = Singular.event(event, it.first, it.second)
            }

            if (pairParam.element == null) {

                // Without a pair, a non-empty single value is sent, and a null or empty one falls
                // back to the event name alone.
                if (AsyncExecutor.run { singleParam.element.isNotNullOrEmpty() }) {

                    message += ", Value = '${singleParam.element}'"
                    Console.log("$logTag Logging event :: $message")
                    logged = Singular.event(event, singleParam.element)
                }

                else {

                    Console.log("$logTag Logging event :: $message")
                    logged = Singular.event(event)
                }
            }

            // The SDK's result only selects the log level of the outcome message.
            if (logged) {

                Console.log("$logTag Logged event :: $message")
            }

            else {

                Console.warning("$logTag Not logged event :: $message")
            }
        })
    }

    /**
     * Supplies the application instance whose string resources init reads.
     */
    override fun getContext(): BaseApplication {

        return BaseApplication.getApplication()
    }

    /**
     * The id is set only if settings exist, hasUser is exactly true, and the user's id is
     * non-empty. Any exception is logged.
     */
    fun setUserId() {

        try {

            var usedId: String? = null
            SettingsManager.getInstance().settings?.let { settings ->

                if (settings.hasUser == true) {

                    UserManager.getInstance().getUser("Singular", true)?.let {

                        usedId = it.id

                        if (AsyncExecutor.run { usedId.isNotNullOrEmpty() }) {

                            Singular.setCustomUserId(usedId)
                        }
                    }
                }
            }
        }

        catch (e: java.lang.Exception) {

            AsyncExecutor.logException(e)
        }
    }

    private fun handleError(e: Throwable) {

        AsyncExecutor.logException(e)
    }
}
