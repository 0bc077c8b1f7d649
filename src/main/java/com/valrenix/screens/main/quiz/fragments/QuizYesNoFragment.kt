package com.valrenix.screens.main.quiz.fragments

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import app.R
import coil.Coil
import coil.request.ImageRequest
import app.quiz.AnswerDto
import app.quiz.QuestionAnswerDto
import app.quiz2.QuizType
import strings.R as StringsR
import app.ui.HapticFeedbackUtil

import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.card.MaterialCardView
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.QuizQuestionAnswer
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.design.R as DesignR
import com.valrenix.screens.story.CopyrightActivity
import com.valrenix.screens.story.ImageActivity

import java.util.concurrent.CopyOnWriteArrayList

class QuizYesNoFragment : Fragment() {

    private var titleText: TextView? = null
    private var statusText: TextView? = null
    private var resultText: TextView? = null
    private var imageContainer: RelativeLayout? = null
    private var submitButton: LinearLayout? = null
    private var copyrightButton: ImageView? = null

    private var imageView: ImageView? = null

    private var option1Card: MaterialCardView? = null
    private var option2Card: MaterialCardView? = null

    private var option1Animation: LottieAnimationView? = null
    private var option2Animation: LottieAnimationView? = null

    /**
     * Set once in onViewCreated. When it is null the title stays empty, the image is hidden and
     * option taps select nothing.
     */
    private var quiz: QuizQuestions? = null
    private var listener: QuizFragmentView? = null

    /**
     * Holds answers[0] or answers[1] from the payload. resetOptions clears it, and both stages of
     * the submit handler read it.
     */
    private var selectedOption: QuizQuestionAnswer? = null

    /**
     * Created on the first submit tap and released in onDestroyView.
     */
    private var soundPlayer: MediaPlayer? = null

    /**
     * Becomes true on the first submit tap and is never reset, so it blocks option taps and
     * switches the submit button into its reporting stage.
     */
    private var answered = false

    override fun onAttach(context: Context) {

        super.onAttach(context)

        // The host supplies the question and receives the answer, so any other host fails
        // immediately with a RuntimeException.
        if (context is QuizFragmentView) {

            listener = context
        }
        else {

            throw RuntimeException(
                "$context must implement OnNextQuestionListener"
            )
        }
    }

    override fun onCreateView(

        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {

        Console.log("Quiz fragment :: ${QuizYesNoFragment::class.simpleName} :: START")

        // Create view

        val fragmentView =
            inflater.inflate(
                R.layout.fragment_quiz_yes_no,
                container,
                false
            )

        copyrightButton = fragmentView.findViewById(R.id.copyright_button)

        option1Card = fragmentView.findViewById(R.id.option1)
        option2Card = fragmentView.findViewById(R.id.option2)

        titleText = fragmentView.findViewById(R.id.question_title)

        statusText = fragmentView.findViewById(R.id.status_text)

        imageContainer = fragmentView.findViewById(R.id.image_container)

        submitButton = fragmentView.findViewById(R.id.submit_button)

        option1Animation = fragmentView.findViewById(R.id.option1_animation)
        option2Animation = fragmentView.findViewById(R.id.option2_animation)

        resultText = fragmentView.findViewById(R.id.result_text)

        imageView = fragmentView.findViewById(R.id.image)

        return fragmentView
    }

    override fun onDestroyView() {

        super.onDestroyView()

        // The player is null if the question was never answered, so release runs only after a
        // sound was created.
        soundPlayer?.release()
    }

    /**
     * Returns both cards to the unselected look and forgets the selection, so at most one card
     * appears selected.
     */
    private fun resetOptions() {

        selectedOption = null

        option1Card?.let {

            // The density is truncated before scaling. At 2.75 it becomes 2, giving a 4 px stroke.
            val strokeWidth = it.context.resources.displayMetrics.density.toInt() * 2

            it.strokeColor = it.context.getColor(DesignR.color.quiz_option_stroke)
            it.strokeWidth = strokeWidth
        }

        option2Card?.let {

            val strokeWidth = it.context.resources.displayMetrics.density.toInt() * 2

            it.strokeColor = it.context.getColor(DesignR.color.quiz_option_stroke)
            it.strokeWidth = strokeWidth
        }
    }

    override fun onViewCreated(

        view: View,
        savedInstanceState: Bundle?

    ) {

        // Every handler wired below reads the same quiz and selectedOption fields rather than
        // copies.
        super.onViewCreated(view, savedInstanceState)

        // Retrieve the current quiz

        quiz = listener?.currentQuestion

        // Set the question title

        titleText?.text = quiz?.payload?.text

        // Show image copyright

        quiz?.payload?.imageCopyright?.let { copyright ->

            copyrightButton?.setOnClickListener {

                val intent =

                    Intent(

                        context,

                        CopyrightActivity::class.java

                    ).apply {

                        putExtra("IMAGE_COPYRIGHT_KEY", copyright)
                    }

                startActivity(intent)
            }
        }

        // INVISIBLE keeps the button's layout space, unlike the GONE used for the image container.
        copyrightButton?.visibility =
            if (quiz?.payload?.imageCopyright != null) View.VISIBLE else View.INVISIBLE

        // Load image

        quiz?.payload?.image?.let {

            imageView?.let { imageView ->

                val imageLoader =

                    Coil.imageLoader(imageView.context)

                // The image value is passed unchanged as the request data. Coil loads it
                // asynchronously into imageView with a crossfade.
                val request =

                    ImageRequest.Builder(imageView.context)

                        .data(it)

                        .target(imageView)

                        .apply { crossfade(true) }

                        .build()

                imageLoader.enqueue(request)
            }

            // The ignored view parameter keeps `it` pointing at the image value, which
            // ImageActivity receives under IMAGE_KEY.
            imageView?.setOnClickListener { _ ->

                val intent =

                    Intent(
                        context,
                        ImageActivity::class.java
                    ).apply {

                        putExtra("IMAGE_KEY", it)
                    }

                startActivity(intent)
            }

            imageContainer?.visibility = View.VISIBLE

        } ?: run {

            // With no image, GONE removes the container from the layout entirely.
            imageContainer?.visibility = View.GONE
        }

        option1Card?.setOnClickListener {

            // After the first submit tap the selection is frozen, so tapping a card changes
            // nothing.
            if (answered.not()) {

                // Resetting first strips any highlight from the other card before this one is
                // marked.
                resetOptions()

                // Card 1 maps to answer index 0 and card 2 to index 1, and the indexOf lookup in
                // the submit handler relies on this mapping.
                selectedOption = quiz?.payload?.answers?.get(0)

                // The selected stroke is twice the unselected one. At density 3.0 it is 12 px,
                // against 6 px.
                val strokeWidth = it.context.resources.displayMetrics.density.toInt() * 4

                option1Card?.strokeColor = it.context.getColor(DesignR.color.quiz_option_stroke_selected)

                option1Card?.strokeWidth = strokeWidth

                // This is the only place the submit button is enabled, since it starts disabled
                // before any option is chosen.
                submitButton?.isEnabled = true
            }
        }

        option2Card?.setOnClickListener {

            if (answered.not()) {

                resetOptions()

                selectedOption = quiz?.payload?.answers?.get(1)

                val strokeWidth = it.context.resources.displayMetrics.density.toInt() * 4

                option2Card?.strokeColor = it.context.getColor(DesignR.color.quiz_option_stroke_selected)

                option2Card?.strokeWidth = strokeWidth

                submitButton?.isEnabled = true
            }
        }

        // Submit answer

        submitButton?.isEnabled = false

        submitButton?.setOnClickListener {

            // Haptic feedback fires on every tap, in both stages.
            HapticFeedbackUtil.clickFeedback(requireContext())

            if (answered) {

                if (selectedOption != null) {

                    // If isCorrect is null, nothing is reported and the tap has no effect.
                    selectedOption?.isCorrect?.let {

                        // A bonus question counts as the last one. If the host also reports no
                        // next question, loading is hidden and nothing is submitted.
                        val isLastQuestion = quiz?.payload?.isBonus == true

                        if (isLastQuestion) {

                            if (listener?.hasNextQuestion() != true) {

                                listener?.hideLoading()

                                return@setOnClickListener
                            }
                        }

                        // The host receives the question type, the correctness flag and a DTO
                        // carrying only the chosen answer id.
                        listener?.onAnswerSubmitted(
                            QuizType.YES_NO,
                            it,
                            answerPayload2(selectedOption ?: return@setOnClickListener)
                        )
                    }
                }
            }
            else {

                // Setting the flag first locks the option cards before any feedback is shown.
                answered = true

                statusText?.text = getString(StringsR.string.quiz_status_answered)

                val iconResource: Int
                val color: Int

                // Anything but true, including a null isCorrect, takes the wrong-answer branch.
                if (selectedOption?.isCorrect == true) {

                    color = it.context.getColor(DesignR.color.quiz_answer_correct)

                    iconResource = DesignR.raw.anim_answer_correct

                    // MediaPlayer.create returns null when it fails. The isPlaying check is then
                    // null rather than false, so no sound starts.
                    soundPlayer = MediaPlayer.create(context, DesignR.raw.sound_answer_correct)

                    submitButton?.setBackgroundResource(DesignR.drawable.bg_submit_correct)
                }
                else {

                    color = it.context.getColor(DesignR.color.quiz_answer_wrong)

                    iconResource = DesignR.raw.anim_answer_wrong

                    soundPlayer = MediaPlayer.create(context, DesignR.raw.sound_answer_wrong)

                    submitButton?.setBackgroundResource(DesignR.drawable.bg_submit_wrong)
                }

                if (soundPlayer?.isPlaying == false) {

                    soundPlayer?.start()
                }

                // The index is -1 when the selection isn't in the list or quiz is null, and then
                // neither card is recoloured.
                val index = quiz?.payload?.answers?.indexOf(selectedOption) ?: -1

                when (index) {

                    0 -> {

                        option1Card?.strokeColor = color

                        option1Animation?.setAnimation(iconResource)
                        option1Animation?.playAnimation()
                    }

                    1 -> {

                        option2Card?.strokeColor = color

                        option2Animation?.setAnimation(iconResource)
                        option2Animation?.playAnimation()
                    }
                }

                // The explanation names the option the user picked, with an empty label for any
                // index outside 0 and 1.
                if (selectedOption?.isCorrect != true) {

                    val answerLabel =

                        when (index) {

                            0 -> getString(R.string.quiz_first_option)

                            1 -> getString(R.string.quiz_second_option)

                            else -> ""
                        }

                    val text = getString(R.string.quiz_answer_result, answerLabel)

                    resultText?.text = text

                    resultText?.visibility = View.VISIBLE
                }

                // This second pass paints every correct answer green. After a wrong pick both
                // cards show feedback; after a right pick the same card is repainted with the same
                // colour.
                quiz?.payload?.answers?.forEachIndexed { index, answer ->

                    if (answer.isCorrect == true) {

                        // A detached fragment has no context, so the colour falls back to 0.
                        val correctColor = context?.getColor(DesignR.color.quiz_answer_correct) ?: 0

                        when (index) {

                            0 -> {

                                option1Card?.strokeColor = correctColor

                                option1Animation?.setAnimation(DesignR.raw.anim_answer_correct)
                                option1Animation?.playAnimation()
                            }

                            1 -> {

                                option2Card?.strokeColor = correctColor

                                option2Animation?.setAnimation(DesignR.raw.anim_answer_correct)
                                option2Animation?.playAnimation()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps the single chosen answer id as a string. For example, answer id 42 on question 7 gives
     * questionId "7" and one AnswerDto with id "42"; a missing question id becomes an empty
     * string.
     */
    private fun answerPayload2(answer: QuizQuestionAnswer): QuestionAnswerDto {

        val answers = CopyOnWriteArrayList<AnswerDto>()

        answers.add(

            AnswerDto(

                id = answer.id.toString()
            )
        )

        return QuestionAnswerDto(

            questionId = quiz?.payload?.id?.toString() ?: "",
            answers = answers
        )
    }
}
