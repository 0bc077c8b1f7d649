/*
 * Forwards a home-variant result to a wrapped handler, first caching a successful list in the
 * onboarding configuration's variantsCache under categoryId and saving that configuration through
 * OnboardingManager. Errors pass straight through.
 */
package com.valrenix.api.managers.content

import app.async.ResultHandler
import app.onboarding.OnboardingConfiguration
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.onboarding.OnboardingManager
import home.HomeVariant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CategoryCacheCallback(
    private val callback: ResultHandler<List<HomeVariant>>,
    private val categoryId: UUID?,
    private val config: OnboardingConfiguration,
    private val logTag: String
) : ResultHandler<List<HomeVariant>> {

    override fun onError(error: Throwable) {

        callback.onError(error)
    }

    override fun onSuccess(data: List<HomeVariant>?) {

        // With null data or a null categoryId nothing is cached, but the data is still forwarded
        // at the end.
        data?.let { variants ->

            categoryId?.let { catId ->

                val map =

                    config.variantsCache ?: ConcurrentHashMap<UUID, CopyOnWriteArrayList<HomeVariant>>()

                val list = CopyOnWriteArrayList<HomeVariant>().apply { addAll(variants) }

                map[catId] = list
                // The reassignment matters when variantsCache was null and a new map was created
                // above.
                config.variantsCache = map

                (OnboardingManager.instance as OnboardingManager).saveConfiguration(config)
                Console.log("$logTag categoryId=$catId, dataIntoCache=true")
            }
        }

        callback.onSuccess(data)
    }
}
