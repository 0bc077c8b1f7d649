/*
 * Collects generated R resource ids into nested objects, so other code can reach layouts, view
 * ids, drawables, fonts, styles, colors and raw sounds through one Kotlin object. Each member is a
 * constant copied from one R field; nothing is computed and no state is kept. Group names don't
 * always match the resource kind they hold, so check the R prefix on the right, not the object
 * name. Renaming a resource means changing only the R reference here, while callers keep using the
 * constant's name.
 */
package com.valrenix.design

/**
 * Resource ids the code reads through this object, taken from the generated R. Kotlin, not Java:
 * one nested object shares the outer name (ResourceIds.ResourceIds), which Java forbids.
 */
object ResourceIds {

    /**
     * Despite the name, every member here is a layout id from R.layout, for list items, a story
     * dialog and several popups, not a string id.
     */
    object StringIds {
        const val answerItem = R.layout.item_answer
        const val onboardingCategoryItem = R.layout.item_onboarding_category
        const val storyDialogLayout = R.layout.dialog_story
        const val popup_playlist_finished = R.layout.popup_playlist_finished
        const val layoutJokerUsed = R.layout.popup_joker_used
        const val layoutLeaderboardDemoted = R.layout.popup_leaderboard_demoted
        const val layoutLeaderboardPromoted = R.layout.popup_leaderboard_promoted
        const val layoutLeaderboardStay = R.layout.popup_leaderboard_stay
        const val layoutNavigation = R.layout.popup_navigation
        const val popup_quiz_done = R.layout.popup_quiz_done
        const val popup_story_quiz_overlay = R.layout.popup_story_quiz_overlay
    }

    /**
     * View ids from R.id. rankText1 to rankText7 and rankIcon1 to rankIcon7 form seven matching
     * pairs; adding or removing a rank means changing both sets together.
     */
    object ValueResources {
        const val answerIcon = R.id.answerIcon
        const val answerContainer = R.id.answerContainer
        const val answerSecondaryText = R.id.answerSecondaryText
        const val answerText = R.id.answerText
        const val categoryTitle = R.id.categoryTitle
        const val categoryImage = R.id.categoryImage
        const val categoryContainer = R.id.categoryContainer
        const val storyDescription = R.id.storyDescription
        const val storyInfo = R.id.storyInfo
        const val listenButton = R.id.listenButton
        const val quizButton = R.id.quizButton
        const val listenText = R.id.listenText
        const val quizText = R.id.quizText
        const val dislike_button = R.id.dislike_button
        const val like_button = R.id.like_button
        const val points_text = R.id.points_text
        const val titleView = R.id.titleView
        const val messageView = R.id.messageView
        const val rankText1 = R.id.rankText1
        const val rankText2 = R.id.rankText2
        const val rankText3 = R.id.rankText3
        const val rankText4 = R.id.rankText4
        const val rankText5 = R.id.rankText5
        const val rankText6 = R.id.rankText6
        const val rankText7 = R.id.rankText7
        const val rankIcon1 = R.id.rankIcon1
        const val rankIcon2 = R.id.rankIcon2
        const val rankIcon3 = R.id.rankIcon3
        const val rankIcon4 = R.id.rankIcon4
        const val rankIcon5 = R.id.rankIcon5
        const val rankIcon6 = R.id.rankIcon6
        const val rankIcon7 = R.id.rankIcon7
        const val button = R.id.button
        const val icon = R.id.icon
        const val subtitleView = R.id.subtitleView
        const val title = R.id.title
        const val subtitle = R.id.subtitle
        const val earned_points = R.id.earned_points
        const val success_score = R.id.success_score
        const val confirm_button = R.id.confirm_button
        const val hint = R.id.hint
        const val story_image = R.id.story_image
        const val image = R.id.image
        const val skip_button = R.id.skip_button
        const val duration = R.id.duration
        const val questions_count = R.id.questions_count
    }

    /**
     * Drawables for four answer selection states (first, last, middle and unselected), player
     * icons, button and badge backgrounds, three status icons and ten league images.
     */
    object DrawableResources {
        const val answerSelectedFirst = R.drawable.answer_selected_first
        const val answerSelectedLast = R.drawable.answer_selected_last
        const val answerSelected = R.drawable.answer_selected
        const val answerUnselected = R.drawable.answer_unselected
        const val ic_play = R.drawable.ic_play
        const val ic_pause = R.drawable.ic_pause
        const val ic_replay = R.drawable.ic_replay
        const val ic_play_button = R.drawable.ic_play_button
        const val ic_pause_button = R.drawable.ic_pause_button
        const val heartIcon = R.drawable.heart_icon
        const val cachedButtonBackground = R.drawable.cached_button_background
        const val defaultButtonBackground = R.drawable.default_button_background
        const val dialogBackground = R.drawable.dialog_background
        const val badge_below_ten = R.drawable.badge_below_ten
        const val badge_default = R.drawable.badge_default
        const val jokerIcon = R.drawable.joker_icon
        const val streakIcon = R.drawable.streak_icon
        const val missedIcon = R.drawable.missed_icon
        const val leagueMilkyway = R.drawable.league_milkyway
        const val leagueUranus = R.drawable.league_uranus
        const val leagueNeptune = R.drawable.league_neptune
        const val leagueSaturn = R.drawable.league_saturn
        const val leagueJupiter = R.drawable.league_jupiter
        const val leagueMars = R.drawable.league_mars
        const val leagueVenus = R.drawable.league_venus
        const val leagueEarth = R.drawable.league_earth
        const val leagueMercury = R.drawable.league_mercury
        const val leagueYunoverse = R.drawable.league_yunoverse
    }

    /**
     * Holds font ids from R.font, not view ids, despite the object name.
     */
    object IdResources {
        const val selectedFont = R.font.selected_font
        const val regularFont = R.font.regular_font
    }

    /**
     * Lower-case name, like R's own nested classes. Holds two heart states, two answer button
     * states and seven mission images.
     */
    object drawable {
        const val heart_filled = R.drawable.heart_filled
        const val heart_empty = R.drawable.heart_empty
        const val button_correct = R.drawable.button_correct
        const val button_incorrect = R.drawable.button_incorrect
        const val storyImage = R.drawable.mission_story_image
        const val quizImage = R.drawable.mission_quiz_image
        const val streakImage = R.drawable.mission_streak_image
        const val challengeImage = R.drawable.mission_challenge_image
        const val learnHubImage = R.drawable.mission_learn_hub_image
        const val courseImage = R.drawable.mission_course_image
        const val knowledgePointsImage = R.drawable.mission_knowledge_points_image
    }

    /**
     * Five heart view ids numbered 1 to 5, next to the filled and empty heart drawables in the
     * drawable object above.
     */
    object id {
        const val heart_1 = R.id.heart_1
        const val heart_2 = R.id.heart_2
        const val heart_3 = R.id.heart_3
        const val heart_4 = R.id.heart_4
        const val heart_5 = R.id.heart_5
    }

    /**
     * A style id, kept apart from the style ids in StyleIds and in the nested ResourceIds object.
     */
    object Style {
        const val popup_theme = R.style.popup_theme
    }

    /**
     * Four more popup layouts, in addition to the layout ids held in StringIds.
     */
    object Layout {
        const val popup_mission_completed = R.layout.popup_mission_completed
        const val popup_mission_reminder = R.layout.popup_mission_reminder
        const val popup_questions_left = R.layout.popup_questions_left
        const val popup_quiz_result = R.layout.popup_quiz_result
    }

    /**
     * View ids for popup contents, kept apart from the view ids in ValueResources and in the
     * lower-case id object.
     */
    object Id {
        const val date_text = R.id.date_text
        const val badge_image = R.id.badge_image
        const val title_text = R.id.title_text
        const val continue_button = R.id.continue_button
        const val mission_title_text = R.id.mission_title_text
        const val primary_button = R.id.primary_button
        const val close_button = R.id.close_button
        const val questions_text = R.id.questions_text
        const val earned_points_text = R.id.earned_points_text
        const val success_score_text = R.id.success_score_text
    }

    object StyleIds {
        const val popup_dialog = R.style.popup_dialog
    }

    /**
     * Shares the outer object's name, so callers write ResourceIds.ResourceIds.popupContainer;
     * despite the name, it holds a style id from R.style.
     */
    object ResourceIds {
        const val popupContainer = R.style.popupContainer
    }

    /**
     * streakColor here and color.streakColor below both copy R.color.streakColor, so the two
     * constants hold the same value.
     */
    object ColorResources {
        const val jokerColor = R.color.jokerColor
        const val streakColor = R.color.streakColor
        const val missedColor = R.color.missedColor
    }

    /**
     * One font id from R.font, apart from the two in IdResources.
     */
    object font {
        const val quiz_font = R.font.quiz_font
    }

    /**
     * Colors for chips in normal and selected states, for correct, incorrect and selected answers,
     * for a blank's underline, and for the default, quiz, streak and challenge accents.
     */
    object color {
        const val chip_text = R.color.chip_text
        const val chip_background = R.color.chip_background
        const val chip_stroke = R.color.chip_stroke
        const val chip_selected_text = R.color.chip_selected_text
        const val chip_selected_background = R.color.chip_selected_background
        const val answer_correct = R.color.answer_correct
        const val answer_incorrect = R.color.answer_incorrect
        const val answer_selected = R.color.answer_selected
        const val blank_underline = R.color.blank_underline
        const val defaultColor = R.color.defaultColor
        const val quizColor = R.color.quizColor
        const val streakColor = R.color.streakColor
        const val challengeColor = R.color.challengeColor
    }

    /**
     * sound_correct copies the same R field as DesignResources.DimenIds.sound_correct, but
     * sound_incorrect is R.raw.sound_incorrect, a different resource from that class's
     * sound_wrong.
     */
    object raw {
        const val sound_correct = R.raw.sound_correct
        const val sound_incorrect = R.raw.sound_incorrect
    }
}
