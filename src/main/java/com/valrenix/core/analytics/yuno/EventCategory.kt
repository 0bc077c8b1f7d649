/*
 * Maps each event category to the string it sends and wraps that string as an AnalyticsSink
 * through asParam. Register is the only category.
 */
package com.valrenix.core.analytics.yuno

import com.dalrovia.analytics.AnalyticsSink
import com.dalrovia.analytics.asParam

enum class EventCategory(categoryName: String) {

    Register(categoryName = "Register");

    private val category: String = categoryName

    companion object {

        fun registerCategory(): AnalyticsSink<*> {

            return Register.getCategory()
        }
    }

    fun getCategory() = category.asParam()

}
