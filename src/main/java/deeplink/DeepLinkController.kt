package deeplink

/**
 * Handles one kind of deep link: the link's parameter, then one of the two callbacks.
 */
interface DeepLinkController {

    fun handle(parameter: String, onSuccess: () -> Unit, onError: () -> Unit)
}
