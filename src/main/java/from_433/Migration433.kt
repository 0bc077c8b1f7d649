package from_433

import app.async.ResultHandler
import com.dalrovia.commons.logging.Console
import com.dalrovia.commons.migration.Migration
import com.dalrovia.commons.persistance.PersistenceManager

/**
 * Drops the locale settings stored under their first key. LocaleManager keeps them under
 * "yuno_locale_settings_v2" now.
 */
class Migration433 : Migration<String, String>(true) {

    override val version: Long = 433

    private val oldKey = "yuno_locale_settings"

    override fun fetchSource(callback: ResultHandler<String?>) {

        callback.onSuccess(if (PersistenceManager.contains(oldKey)) oldKey else null)
    }

    override fun loadTarget(source: String?, callback: ResultHandler<String?>) {

        callback.onSuccess(source)
    }

    override fun apply(source: String?, callback: ResultHandler<Boolean?>) {

        val deleted = source == null || PersistenceManager.delete(source)

        Console.log("Migration :: $version :: Old locale settings dropped: ${source != null} :: $deleted")

        callback.onSuccess(deleted)
    }
}
