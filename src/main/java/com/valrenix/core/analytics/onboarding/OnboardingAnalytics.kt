/*
 * Checks the payload of an onboarding analytics call and routes it to AnalyticsManager. Only the
 * first sink is read. Its supplied value must be a Pair whose first item is a String event key.
 * The second item must be a String, a sink that yields a String, or a non-empty list of Strings
 * and sinks. Strings go to sendEvent, and lists are flattened to Strings and go to sendEventLists,
 * with one per-call handler logging the outcome. Any other shape throws
 * AnalyticsIllegalArgumentsException before anything is sent.
 */
package com.valrenix.core.analytics.onboarding

import app.async.ResultHandler
import com.dalrovia.analytics.AnalyticsBackend
import com.dalrovia.analytics.AnalyticsSink
import com.dalrovia.analytics.exception.AnalyticsIllegalArgumentsException
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.analytics.AnalyticsManager

class OnboardingAnalytics : AnalyticsBackend {

    /**
     * Prefix for every Console line, so this backend's output can be told apart from the Yuno
     * backend's lines.
     */
    private val logPrefix = "Analytics :: Onboarding ::"

    /**
     * Only params[0] is examined and any further sinks are ignored.
     */
    @Throws(IllegalArgumentException::class, IllegalStateException::class)
    override fun track(vararg params: AnalyticsSink<*>) {

        // The payload is read from the first sink, so that one is required.
        if (params.isEmpty() || params[0] == null) {

            // The rejection is logged before START, so a call that fails this guard never logs
            // START.
            Console.log("$logPrefix Params = $params")

            throw AnalyticsIllegalArgumentsException("Expected the Multiple analytics parameter")
        }

        Console.log("$logPrefix START")

        val manager = AnalyticsManager.instance

        // Built on each call, so its END or ERROR line belongs to this call's send; it only logs
        // and does not rethrow or retry.
        val handler = object : ResultHandler<Unit> {

            override fun onSuccess(value: Unit) {

                Console.log("$logPrefix END")
            }

            override fun onError(error: Throwable) {

                Console.error("$logPrefix ERROR: ${error.message}")

                Console.error(error)
            }
        }

        // Non-null here because the guard above already threw on an empty array; a sink that
        // supplies null falls to the outer else and throws.
        val parameter = params.firstOrNull()

        // Example: a sink supplying Pair("signup", "email") takes the String branch below and
        // sends Pair("signup", "email").
        when (val value: Any? = parameter?.supply()) {

            is Pair<*, *> -> {

                val first = value.first

                when (first) {

                    is String -> {

                        // A null second item is rejected before any type dispatch.
                        val second = value.second ?: throw AnalyticsIllegalArgumentsException("Expected non-null value for the pair's 2nd argument")

                        when (second) {

                            is AnalyticsSink<*> -> {

                                Console.log("$logPrefix Analytics parameter paired")

                                // The inner sink is unwrapped one level only, so a sink that
                                // yields another sink reaches the else branch below.
                                val paired: Any? = second.supply()

                                when (paired) {

                                    is String -> {

                                        Console.log("$logPrefix Analytics parameter :: String obtained")

                                        manager.sendEvent(Pair(first, paired), handler)
                                    }

                                    is List<*> -> {

                                        Console.log("$logPrefix Analytics parameter :: List obtained")
                                    }

                                    else -> {

                                        throw AnalyticsIllegalArgumentsException("Unsupported type for the pair's 2nd argument obtained value")
                                    }
                                }
                            }

                            is String -> {

                                Console.log("$logPrefix String paired")

                                manager.sendEvent(Pair(first, second), handler)
                            }

                            is List<*> -> {

                                Console.log("$logPrefix List paired")

                                // An empty input is rejected, but a non-empty one still yields an
                                // empty list when every item is a sink supplying null.
                                if (second.isEmpty()) {

                                    throw AnalyticsIllegalArgumentsException("Empty list")
                                }

                                // Reading second[0] is safe after the emptiness check; it logs the
                                // first element's class name, or null.
                                Console.log("$logPrefix Paired type = List (${second[0]?.javaClass?.simpleName})")

                                // Collects the resolved Strings in input order.
                                val list = mutableListOf<String>()

                                for (item in second) {

                                    when (item) {

                                        is String -> {

                                            list.add(item)
                                        }

                                        is AnalyticsSink<*> -> {

                                            // Each sink item is supplied in list order, so ["a",
                                            // sink giving "b", sink giving null] becomes ["a",
                                            // "b"].
                                            val paired: Any? = item.supply()

                                            when (paired) {

                                                is String -> {

                                                    list.add(paired)
                                                }

                                                null -> {

                                                    // Ignore

                                                }

                                                else -> {

                                                    throw AnalyticsIllegalArgumentsException(
                                                        "Unsupported type for the pair's 2nd argument list obtained item"
                                                    )

                                                }
                                            }
                                        }

                                        else -> {

                                            // A null item or any other type aborts the whole call,
                                            // and the Strings collected so far are discarded.
                                            throw AnalyticsIllegalArgumentsException(
                                                "Unsupported type for the pair's 2nd argument list item"
                                            )
                                        }
                                    }
                                }

                                // Sent only after every item has resolved without error.
                                manager.sendEventLists(Pair(first, list), handler)
                            }

                            else -> {

                                // Logs the rejected value's class and contents before throwing.
                                Console.log("$logPrefix Paired type = ${second.javaClass.simpleName} ($second)")

                                throw AnalyticsIllegalArgumentsException("Unsupported type for the pair's 2nd argument")
                            }
                        }
                    }

                    else -> {

                        // A Pair with a null or non-String first item also lands here.
                        throw AnalyticsIllegalArgumentsException("Expected string as the pair's 1st argument")
                    }
                }
            }

            else -> {

                throw AnalyticsIllegalArgumentsException("Pair data was expected")
            }
        }
    }
}
