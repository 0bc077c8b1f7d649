package app.question

import app.R

/**
 * The icon of a content category, by the category's name; categories without their own icon get
 * the mixed one.
 */
object CategoryIcon {

    fun getIconRes(name: String): Int = when (name.lowercase()) {

        "art" -> R.drawable.topic_art
        "geography" -> R.drawable.topic_geography
        "history" -> R.drawable.topic_history
        "music" -> R.drawable.topic_music
        "nature" -> R.drawable.topic_nature
        "science" -> R.drawable.topic_science
        else -> R.drawable.tag_mixed
    }
}
