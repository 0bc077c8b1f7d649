/*
 * Adds a Firebase.crashlytics property for the default app's FirebaseCrashlytics instance and a
 * block that runs against a KeyValueBuilder bound to it.
 */
package crashlytics.ktx

import com.google.firebase.Firebase
import com.google.firebase.crashlytics.FirebaseCrashlytics

/** Returns the [FirebaseCrashlytics] instance of the default Firebase app. */
val Firebase.crashlytics: FirebaseCrashlytics
	get() = FirebaseCrashlytics.getInstance()

@Deprecated(
	"Migrate to use the KTX API from the main module: " +
		"https://firebase.google.com/docs/android/kotlin-migration."
)
/**
 * KeyValueBuilder is itself deprecated, so this suppression stops its use here from raising
 * warnings.
 */
@Suppress("DEPRECATION")
inline fun FirebaseCrashlytics.buildKeyValues(
	body: KeyValueBuilder.() -> Unit
) = KeyValueBuilder(this).body()
