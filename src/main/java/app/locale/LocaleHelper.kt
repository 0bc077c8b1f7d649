/*
 * Returns the given language code unchanged; by default this is the JVM default locale's language.
 */
package app.locale

import java.util.Locale

object LocaleHelper {

    fun resolveLocale(forceLocale: String = Locale.getDefault().language): String {

        val currentLocale = forceLocale

        return currentLocale
    }
}
