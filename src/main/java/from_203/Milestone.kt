package from_203

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.migration.Migration
import com.dalrovia.commons.persistance.PersistenceManager

/**
 * Drops the caches the managers kept under their first names. Their data now lives under the
 * "2" names (user2, contents2, quizzes2, challenges2, achievements2) and is fetched again from
 * the backend, so nothing is carried over.
 */
class Milestone : Migration<List<String>, List<String>>(true) {

    override val version: Long = 203

    private val oldCaches = listOf("user", "contents", "quizzes", "challenges", "achievements")

    override fun fetchSource(callback: ResultHandler<List<String>?>) {

        callback.onSuccess(oldCaches.filter { PersistenceManager.contains(it) })
    }

    override fun loadTarget(source: List<String>?, callback: ResultHandler<List<String>?>) {

        callback.onSuccess(source)
    }

    override fun apply(source: List<String>?, callback: ResultHandler<Boolean?>) {

        val names = source.orEmpty()

        val deleted = names.all { PersistenceManager.delete(it) }

        Console.log("Migration :: $version :: Old caches dropped: $names :: $deleted")

        callback.onSuccess(deleted)
    }
}
