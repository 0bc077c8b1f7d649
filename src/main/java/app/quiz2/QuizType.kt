package app.quiz2

enum class QuizType(val type: String) {
    AUDIO("audio"),
    IMAGE("image"),
    PAIRS("pairs"),
    PAIRS_AUDIO_TEXT("pairsAudioText"),
    PAIRS_IMAGE_AUDIO("pairsImageAudio"),
    PAIRS_IMAGE_TEXT("pairsImageText"),
    YES_NO("yesNo"),
    GENERAL("general"),
    ORDER_ITEMS("orderItems"),
    /**
     * The type strings must match the stored values exactly, since fromType compares them
     * character for character.
     */
    FILL_IN_BLANK("fillInBlanc"),
    SELECT_OBJECT("selectObject");

    companion object {
        /**
         * Converts a String value to its corresponding QuizType enum.
         *
         * @param type The string value to convert.
         * @return The corresponding QuizType, or null if no match is found.
         */
        fun fromType(type: String): QuizType? {
            // Matching is exact and case-sensitive, and an unknown string gives null.
            return entries.find { it.type == type }
        }
    }

}
