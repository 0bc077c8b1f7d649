/*
 * Assembles the app's data managers in two groups, immediate and regular, either as provider
 * objects (ResettableInstance) or as managers obtained by calling supply() on those providers.
 * Every combined list puts the immediate group before the regular one. obtainAll walks both groups
 * in that order, logs each manager and drops those whose runtime class is listed as excluded.
 * Provider lists and create lists are written out separately, so a manager added to a group has to
 * be added to both of that group's lists.
 */
package app.managers.lists

import app.factories.ResettableInstance
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.management.DataManager
import com.valrenix.api.managers.accessToken.AccessTokenManager
import com.valrenix.api.managers.achievements.AchievementsManager
import com.valrenix.api.managers.challenges.ChallengesManager
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.fcm.FcmDeviceManager
import com.valrenix.api.managers.leaderboards.LeaderboardsManager
import com.valrenix.api.managers.learn.LearnManager
import com.valrenix.api.managers.locale.LocaleManager
import com.valrenix.api.managers.onboarding.OnboardingManager
import com.valrenix.api.managers.progress.ProgressRefreshManager
import com.valrenix.api.managers.quizes.QuizzesManager
import com.valrenix.api.managers.subscriptions.SubscriptionsManager
import com.valrenix.api.managers.user.UserManager

object ManagersLists {

    /**
     * except is checked with contains against each manager's exact javaClass, so a subclass of an
     * excluded class is still added. With an empty list, all supplied managers are returned,
     * immediate ones first. supply() failures surface as the declared InstantiationException.
     */
    @Throws(InstantiationException::class)
    fun obtainAll(except: List<Class<*>> = emptyList()): List<DataManager<*>> {

        Console.log("Obtain all data managers :: START")

        val result = mutableListOf<DataManager<*>>()

        // The immediate group is processed first so its managers come before the regular ones in
        // the result.
        createManagers(immediate = true).forEach { d ->

            if (except.contains(d.javaClass)) {

                Console.warning("Obtain all data managers :: Skip: ${d.javaClass.simpleName}")

            } else {

                Console.log("Obtain all data managers :: Add: ${d.javaClass.simpleName}")
                result.add(d)
            }
        }

        // This applies the same filter to the regular group, whose managers are appended after the
        // immediate ones.
        createManagers(immediate = false).forEach { d ->

            if (except.contains(d.javaClass)) {

                Console.warning("Obtain all data managers :: Skip: ${d.javaClass.simpleName}")

            } else {

                Console.log("Obtain all data managers :: Add: ${d.javaClass.simpleName}")
                result.add(d)
            }
        }

        return result
    }

    /**
     * true returns the immediate providers and false the regular ones; the default is immediate.
     */
    fun getProviders(immediate: Boolean = true): List<ResettableInstance<*>> {

        return if (immediate) {

            getImmediateProviders()

        } else {

            getRegularProviders()
        }
    }

    /**
     * This calls supply() on every provider of the chosen group each time it runs; the default
     * group is immediate.
     */
    @Throws(InstantiationException::class)
    fun createManagers(immediate: Boolean = true): List<DataManager<*>> {

        return if (immediate) {

            createImmediateManagers()

        } else {

            createRegularManagers()
        }
    }

    /**
     * The result is a new list with the immediate providers followed by the regular ones.
     */
    fun getAllProviders(): List<ResettableInstance<*>> = getImmediateProviders() + getRegularProviders()

    /**
     * The result is returned as a mutable list so callers can add or remove managers from it.
     */
    @Throws(InstantiationException::class)
    fun createAllManagers(): MutableList<DataManager<*>> = (createImmediateManagers() + createRegularManagers()).toMutableList()

    fun getImmediateProviders(): List<ResettableInstance<*>> {

        return listOf(
            ContentManager.FACTORY,
            QuizzesManager,
            LeaderboardsManager.factory,
            SubscriptionsManager,
            AchievementsManager.FACTORY,
            ChallengesManager.factory,
            LearnManager.factory
        )
    }

    private fun getRegularProviders(): List<ResettableInstance<*>> {

        return listOf(
            UserManager,
            LocaleManager.FACTORY,
            FcmDeviceManager.factory,
            OnboardingManager,
            AccessTokenManager.factory,
            ProgressRefreshManager.FACTORY
        )
    }

    /**
     * This supplies the regular managers in the order written here, which is kept separately from
     * getRegularProviders.
     */
    private fun createRegularManagers(): List<DataManager<*>> {

        return listOf(
            LocaleManager.FACTORY.supply(),
            UserManager.supply(),
            FcmDeviceManager.factory.supply(),
            OnboardingManager.supply(),
            AccessTokenManager.factory.supply()
        )
    }

    /**
     * This supplies the immediate managers in the same order as getImmediateProviders.
     */
    @Throws(InstantiationException::class)
    fun createImmediateManagers(): List<DataManager<*>> {

        return listOf(
            ContentManager.FACTORY.supply(),
            QuizzesManager.supply(),
            LeaderboardsManager.factory.supply(),
            SubscriptionsManager.supply(),
            AchievementsManager.FACTORY.supply(),
            ChallengesManager.factory.supply(),
            LearnManager.factory.supply()
        )
    }
}
