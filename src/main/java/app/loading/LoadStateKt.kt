/*
 * Runs one of two callbacks, chosen by whether the Lifecycle reports it is loaded.
 */
package app.loading

import app.function.ActionCallback

fun Lifecycle.whenLoaded(
    ifLoaded: ActionCallback<Unit>,
    ifNotLoaded: ActionCallback<Unit>
) {
    if (this.isLoaded()) {
        ifLoaded.invoke()
    } else {
        ifNotLoaded.invoke()
    }
}
