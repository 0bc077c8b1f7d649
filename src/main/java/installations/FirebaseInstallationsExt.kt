/*
 * Extension functions on Firebase that return FirebaseInstallations, either for the default app or
 * for a given FirebaseApp.
 */
package installations

import com.google.firebase.ktx.Firebase

import com.google.firebase.FirebaseApp
import com.google.firebase.installations.FirebaseInstallations

fun Firebase.installations(): FirebaseInstallations {

    return FirebaseInstallations.getInstance()
}

fun Firebase.installations(app: FirebaseApp): FirebaseInstallations {

    return FirebaseInstallations.getInstance(app)
}
