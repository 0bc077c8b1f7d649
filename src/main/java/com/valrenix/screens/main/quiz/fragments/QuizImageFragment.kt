/*
 * Shows one quiz question whose answers are images in four fixed slots: pick one, check it, then
 * continue. The question comes from the host activity, which must implement QuizFragmentView.
 * onViewCreated shuffles the answers and binds each to a slot, so a slot index is the index into
 * questions. The submit button works in two phases. The first press reveals right or wrong with
 * colour, sound and animation. The second press reports the answer back to the host.
 */
package com.valrenix.screens.main.quiz.fragments

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.quiz.AnswerDto
import app.quiz.QuestionAnswerDto
import app.R
import coil.Coil
import coil.request.ImageRequest
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.card.MaterialCardView
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.QuizQuestionAnswer
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.design.R as DesignR
import app.ui.HapticFeedbackUtil
import app.quiz2.QuizType
import strings.R as StringsR
import java.util.concurrent.CopyOnWriteArrayList

class QuizImageFragment : Fragment() {

    /**
     * Set on the first submit press and never cleared, so every later press takes the report
     * branch and selections are ignored.
     */
    private var answered = false
    private var titleView: TextView? = null
    private var feedbackView: TextView? = null
    private var player: MediaPlayer? = null
    /**
     * Shuffled answers; position i is shown in slot i of the three view lists below.
     */
    private val questions = mutableListOf<QuizQuestionAnswer>()
    private var selectedQuestion: QuizQuestionAnswer? = null
    private var quiz: QuizQuestions? = null
    private var listener: QuizFragmentView? = null
    private var submitButton: LinearLayout? = null
    /**
     * These three lists are parallel: entry i of each belongs to the same option slot.
     */
    private var optionImages: List<ImageView>? = null
    private var optionCards: List<MaterialCardView>? = null
    private var optionAnimations: List<LottieAnimationView>? = null

    override fun onAttach(context: Context) {

        super.onAttach(context)

        // The host is also the source of the question and the receiver of results, so attaching to
        // any other context fails immediately.
        if (context is QuizFragmentView) {

            listener = context

        } else throw RuntimeException("$context must implement OnNextQuestionListener")
    }

    override fun onCreateView(

        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View {

        Console.log("Quiz fragment :: ${QuizImageFragment::class.simpleName} :: START")

        val view = inflater.inflate(R.layout.fragment_quiz_image, container, false)

        submitButton = view.findViewById(R.id.submit_button)

        titleView = view.findViewById(R.id.question_title)
        feedbackView = view.findViewById(R.id.feedback_text)

        optionImages = listOf(

            view.findViewById(R.id.option_image_1),
            view.findViewById(R.id.option_image_2),

            view.findViewById(R.id.option_image_3),
            view.findViewById(R.id.option_image_4)
        )

        optionCards = listOf(

            view.findViewById(R.id.option_card_1),
            view.findViewById(R.id.option_card_2),

            view.findViewById(R.id.option_card_3),
            view.findViewById(R.id.option_card_4)
        )

        optionAnimations = listOf(

            view.findViewById(R.id.option_animation_1),
            view.findViewById(R.id.option_animation_2),

            view.findViewById(R.id.option_animation_3),
            view.findViewById(R.id.option_animation_4)
        )

        return view
    }

    override fun onDestroyView() {

        super.onDestroyView()

        // Each check press can create a new player, and only the one stored last is released here.
        player?.release()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The question is read only when the view is created, so the shuffle order stays fixed for
        // this view's life.
        quiz = listener?.getCurrentQuestion()

        questions.clear()
        questions.addAll(quiz?.payload?.answers ?: emptyList())
        // The shuffle changes the display order each time; all later lookups go through questions,
        // never through the payload order.
        questions.shuffle()

        titleView?.text = quiz?.payload?.text

        // Only four slots exist, so at most four answers can be shown; with fewer answers, the
        // remaining slots get no image and no click handler.
        questions.forEachIndexed { index, answer ->

            optionImages?.get(index)?.let { imageView ->

                val imageUrl = answer.mediaUrl
                val loader = Coil.imageLoader(imageView.context)

                val request = ImageRequest.Builder(imageView.context)
                    .data(imageUrl)
                    .target(imageView)
                    .apply { crossfade(true) }
                    .build()

                loader.enqueue(request)
            }

            optionImages?.get(index)?.setOnClickListener { v ->

                selectOption(index, v)
            }
        }

        // The button stays disabled until selectOption enables it, so the first press always has a
        // selection.
        submitButton?.isEnabled = false
        submitButton?.setOnClickListener { view ->

            onCheckClicked(quiz, view)
        }
    }

    /**
     * Highlights the tapped slot and records its answer, but only before the answer has been
     * checked.
     */
    private fun selectOption(questionIndex: Int, view: View) {

        if (!answered) {

            // This clears the previous highlight and selection first, so only one card is ever
            // marked.
            resetCardStrokes()

            selectedQuestion = questions[questionIndex]

            submitButton?.isEnabled = true

            val context = view.context
            // Density is truncated, so 2.625 becomes 2 and the selected stroke is 4 * 2 = 8 px;
            // 0.75 becomes 0, which gives no stroke at all.
            val density = context.resources.displayMetrics.density.toInt()

            val highlightColor = context.getColor(DesignR.color.card_stroke_selected)

            optionCards?.get(questionIndex)?.apply {

                setStrokeColor(highlightColor)
                strokeWidth = 4 * density
            }
        }
    }

    private fun resetCardStrokes() {

        // The selection is cleared here, and selectOption sets it again right after.
        selectedQuestion = null

        optionCards?.forEach { card ->

            val width = 2 * card.context.resources.displayMetrics.density.toInt()

            val borderColor = card.context.getColor(DesignR.color.card_stroke)
            card.setStrokeColor(borderColor)
            card.strokeWidth = width
        }
    }

    /**
     * The haptic click plays on both phases, before the branch.
     */
    private fun onCheckClicked(quiz: QuizQuestions?, view: View) {

        HapticFeedbackUtil.clickFeedback(requireContext())

        if (answered) {

            // Validate

            val correct = selectedQuestion?.isCorrect

            // An answer whose isCorrect is null produces no report, so the press does nothing
            // further.
            if (correct != null) {

                if (quiz?.payload?.isBonus == true) {

                    // For a bonus question with nothing after it, the loading state is hidden and
                    // no answer is reported.
                    if (listener?.hasNextQuestion() != true) {

                        listener?.hideLoading()

                        return
                    }
                }

                // Show next question..

                selectedQuestion?.let { lastAnswer ->

                    listener?.onAnswerSubmitted(QuizType.IMAGE, correct, buildAnswer(lastAnswer))
                }
            }
        } else {

            // The flag is set before any feedback, so a fast second press takes the report branch.
            answered = true

            feedbackView?.text = getString(StringsR.string.quiz_continue)

            var color: Int
            var lottiesId: Int

            if (selectedQuestion?.isCorrect == true) {

                color = view.context.getColor(DesignR.color.answer_correct)
                lottiesId = DesignR.raw.correct_animation
                // MediaPlayer.create can return null, which the player?.let below tolerates.
                player = MediaPlayer.create(context, DesignR.raw.correct_sound)

                submitButton?.setBackgroundResource(DesignR.drawable.button_correct_background)

            } else {

                color = view.context.getColor(DesignR.color.answer_wrong)
                lottiesId = DesignR.raw.wrong_animation
                player = MediaPlayer.create(context, DesignR.raw.wrong_sound)

                submitButton?.setBackgroundResource(DesignR.drawable.button_wrong_background)
            }

            player?.let {

                if (!it.isPlaying) {

                    it.start()
                }
            }

            // A selection is guaranteed here, so this finds the slot of the chosen answer.
            val index = questions.indexOf(selectedQuestion)

            optionCards?.get(index)?.setStrokeColor(color)
            optionAnimations?.get(index)?.setAnimation(lottiesId)
            optionAnimations?.get(index)?.playAnimation()

            // Show correct answer, if the given one is not

            if (selectedQuestion?.isCorrect != true) {

                // On a wrong answer, every other answer marked correct is revealed the same way,
                // with a green stroke and animation, so several slots can light up.
                questions.forEach {

                    if (it.isCorrect == true &&
                        it != selectedQuestion) {

                        val correctIndex = questions.indexOf(it)

                        lottiesId = DesignR.raw.correct_animation
                        val correctColor = context?.getColor(DesignR.color.answer_correct)

                        if (correctColor != null) {

                            color = correctColor

                            val lottie = optionAnimations?.get(correctIndex)
                            val card = optionCards?.get(correctIndex)

                            card?.setStrokeColor(color)
                            // This uses the same truncated-density rule as selectOption and falls
                            // back to width 0 when the fragment has no context.
                            card?.strokeWidth = 4 * (context?.resources?.displayMetrics?.density?.toInt() ?: 0)

                            lottie?.setAnimation(lottiesId)
                            lottie?.visibility = View.VISIBLE
                            lottie?.playAnimation()
                        }
                    }
                }
            }
        }

    }

    /**
     * Wraps the chosen answer's id as the only entry in an answer list, paired with the current
     * question's id.
     */
    private fun buildAnswer(lastAnswer: QuizQuestionAnswer): QuestionAnswerDto {

        val id = quiz?.payload?.id?.toString() ?: ""
        val answer = AnswerDto(null, lastAnswer.id.toString(), null, null)
        val answers = CopyOnWriteArrayList<AnswerDto>()
        answers.add(answer)

        return QuestionAnswerDto(id, answers)
    }
}
