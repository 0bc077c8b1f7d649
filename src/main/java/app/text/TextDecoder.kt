package app.text

object TextDecoder {

    enum class Kind {
        REGULAR
    }

    // Returns the embedded key; kind is not used.
    fun decode(kind: Kind = Kind.REGULAR): String {
        // Encoding to UTF-8 and decoding back returns the same text, whatever kind is passed.
        val bytes = "KEY_PLACEHOLDER".toByteArray(Charsets.UTF_8)

        return bytes.toString(Charsets.UTF_8)
    }
}
