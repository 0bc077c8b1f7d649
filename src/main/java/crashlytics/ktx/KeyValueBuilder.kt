/*
 * Forwards key-value pairs to a FirebaseCrashlytics instance as custom keys, with one overload per
 * supported value type. Each call writes at once, so nothing is buffered and no build step
 * follows. Calls usually sit inside a buildKeyValues block, whose receiver lets to(...) be called
 * without a qualifier.
 */
package crashlytics.ktx

import com.google.firebase.crashlytics.FirebaseCrashlytics

@Deprecated(
	"Use `com.google.firebase.crashlytics.KeyValueBuilder` from the main module."
)
/**
 * Holds the instance that every overload writes to; the builder keeps no other state.
 */
class KeyValueBuilder constructor(private val crashlytics: FirebaseCrashlytics) {

	@Deprecated("Use `com.google.firebase.crashlytics.KeyValueBuilder.key(key, value)` " +
		"from the main module."
	)
	/**
	 * The argument's static type picks the setCustomKey variant, e.g. to("ratio", 0.5) reaches the
	 * Double one and to("ratio", 0.5f) the Float one.
	 */
	fun to(key: String, value: Double) {
		crashlytics.setCustomKey(key, value)
	}

	@Deprecated("Use `com.google.firebase.crashlytics.KeyValueBuilder.key(key, value)` " +
		"from the main module."
	)
	fun to(key: String, value: Float) {
		crashlytics.setCustomKey(key, value)
	}

	@Deprecated("Use `com.google.firebase.crashlytics.KeyValueBuilder.key(key, value)` " +
		"from the main module."
	)
	fun to(key: String, value: Int) {
		crashlytics.setCustomKey(key, value)
	}

	@Deprecated(
		"Use `com.google.firebase.crashlytics.KeyValueBuilder.key(key, value)` " +
			"from the main module."
	)
	fun to(key: String, value: Long) {
		crashlytics.setCustomKey(key, value)
	}

	@Deprecated(
		"Use `com.google.firebase.crashlytics.KeyValueBuilder.key(key, value)` " +
			"from the main module."
	)
	fun to(key: String, value: String) {
		crashlytics.setCustomKey(key, value)
	}

	@Deprecated(
		"Use `com.google.firebase.crashlytics.KeyValueBuilder.key(key, value)` " +
			"from the main module."
	)
	fun to(key: String, value: Boolean) {
		crashlytics.setCustomKey(key, value)
	}
}
