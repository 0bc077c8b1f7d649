/*
 * Fetches a Parcelable class's static CREATOR object by reflection, failing loudly if it cannot be
 * obtained.
 */
package parcel

import android.os.Parcelable

inline fun <reified T : Parcelable> parcelableCreator(): Parcelable.Creator<T> {
    val creator = T::class.java
        .getDeclaredField("CREATOR")
        .get(null) as? Parcelable.Creator<T>

    requireNotNull(creator) { "Could not access CREATOR field in class ${T::class.simpleName}" }
    return creator
}
