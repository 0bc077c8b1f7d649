/*
 * Maps each mission kind to its string key and the drawable and color used to show it, with a
 * reverse lookup from the key.
 */
package missions

import com.valrenix.design.ResourceIds

enum class MissionType(val type: String, val imageResource: Int, val colorResource: Int) {
    STORY("story", ResourceIds.drawable.storyImage, ResourceIds.color.defaultColor),
    STORY_QUIZ("storyQuiz", ResourceIds.drawable.quizImage, ResourceIds.color.quizColor),
    /**
     * Resources are shared between entries (STORY and PLAYLIST use the same image, for example),
     * so only the type string tells entries apart.
     */
    PLAYLIST_QUIZ("playlistQuiz", ResourceIds.drawable.quizImage, ResourceIds.color.quizColor),
    STREAK("streak", ResourceIds.drawable.streakImage, ResourceIds.color.streakColor),
    CHALLENGE("challenge", ResourceIds.drawable.challengeImage, ResourceIds.color.challengeColor),
    LEARN_HUB("learnHub", ResourceIds.drawable.learnHubImage, ResourceIds.color.defaultColor),
    COURSE("course", ResourceIds.drawable.courseImage, ResourceIds.color.defaultColor),
    PLAYLIST("playlist", ResourceIds.drawable.storyImage, ResourceIds.color.defaultColor),
    KNOWLEDGE_POINTS("knowledgePoints", ResourceIds.drawable.knowledgePointsImage, ResourceIds.color.quizColor);

    companion object {
        /**
         * Linear, case-sensitive scan in declaration order: "streak" gives STREAK, while "Streak"
         * or an unknown key gives null.
         */
        fun fromType(type: String): MissionType? =
            MissionType.values().firstOrNull { it.type == type }
    }
}
