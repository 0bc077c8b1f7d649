/*
 * Exposes the FirebaseMessaging singleton as a property on the Firebase entry object and offers a
 * deprecated helper that builds RemoteMessage objects.
 */
package app.firebase

import com.google.firebase.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage

public inline val (Firebase).messaging: (FirebaseMessaging)
	inline get() =
	FirebaseMessaging.getInstance()

@Deprecated(
	"Migrate to use the KTX API from the main module: https://firebase.google.com/docs/android/kotlin-migration.",
	ReplaceWith(""),
)
/**
 * The init block runs on the builder before build() is called.
 */
public inline fun createMessage(
	to: String,
	init: (RemoteMessage.Builder) -> Unit,
): RemoteMessage =
	RemoteMessage.Builder(to)
		.apply(init)
		.build()
