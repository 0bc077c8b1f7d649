package com.dalrovia.analytics

import com.dalrovia.analytics.exception.AnalyticsParametersCountException

/**
 * Collects the parameters of one event in call order and hands them to the backend on send().
 * What each position means is up to the backend: e.g. category and label, or event name and value.
 */
class AnalyticsTracker(private val backend: AnalyticsBackend) {

    private val params = mutableListOf<AnalyticsParam<*>?>()

    private fun add(param: AnalyticsParam<*>?) = apply { params.add(param) }

    fun createEvent(name: String) = add(name.asParam())

    fun event(name: String) = add(name.asParam())

    fun event(param: AnalyticsParam<*>) = add(param)

    fun type(name: String) = add(name.asParam())

    fun type(param: AnalyticsParam<*>) = add(param)

    fun withType(param: AnalyticsParam<*>) = add(param)

    fun target(param: AnalyticsParam<*>) = add(param)

    fun category(name: String) = add(name.asParam())

    fun label(value: String) = add(value.asParam())

    fun key(value: String) = add(value.asParam())

    fun value(value: String) = add(value.asParam())

    fun name(value: String) = add(value.asParam())

    fun withValue(value: String) = add(value.asParam())

    fun withValues(values: Pair<String, *>) = add(object : AnalyticsParam<Pair<String, *>> {

        override fun obtain() = values
    })

    fun param(param: AnalyticsParam<*>?) = add(param)

    fun withParam(param: AnalyticsParam<*>?) = add(param)

    fun screen(param: AnalyticsParam<*>?) = add(param)

    fun params(vararg params: AnalyticsParam<*>?) = apply { this.params.addAll(params) }

    /**
     * Tracks the event. The backend throws when the parameters do not fit it.
     */
    @Throws(IllegalArgumentException::class)
    fun send() {

        if (params.isEmpty()) {

            throw AnalyticsParametersCountException(1)
        }

        @Suppress("UNCHECKED_CAST")
        backend.track(*(params.toTypedArray() as Array<AnalyticsParam<*>>))
    }
}

fun asParam(value: String): AnalyticsParam<*> = value.asParam()

/**
 * The screen name as an event parameter.
 */
fun screenOf(screen: String): AnalyticsParam<*> = screen.asParam()
