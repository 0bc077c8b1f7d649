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
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.QuizQuestionAnswer
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.screens.story.CopyrightActivity
import com.valrenix.screens.story.ImageActivity

import java.util.concurrent.CopyOnWriteArrayList

import app.models.handlers.ItemHandler
import app.models.handlers.PlayableChoiceAdapter
import app.R
import app.quiz.AnswerDto
import app.quiz.QuestionAnswerDto
import app.quiz2.QuizType
import com.valrenix.design.R as DesignR
import strings.R as StringsR

/**
 * Every view field stays null until onCreateView binds it, so later code reaches the views through
 * safe calls.
 */
class QuizAudioFragment : Fragment() {

    private var questionText: TextView? = null
    private var instructionText: TextView? = null

    private var contentImage: ImageView? = null

    private var answersList: RecyclerView? = null

    private var audioButton: LinearLayout? = null

    private var mediaPlayer: MediaPlayer? = null

    private var quizQuestion: QuizQuestions? = null
    private var selectedAnswer: QuizQuestionAnswer? = null
    private var nextQuestionListener: QuizFragmentView? = null
    private var answersAdapter: PlayableChoiceAdapter? = null

    private var copyrightIcon: ImageView? = null
    private var imageContainer: RelativeLayout? = null

    /**
     * Invoked by the adapter when an answer is tapped; it records the latest choice and unlocks
     * the audio button, so a later tap simply replaces the earlier one.
     */
    private val answerListener = object : ItemHandler {

        override fun handle(item: QuizQuestionAnswer) {

            selectedAnswer = item
            audioButton?.isEnabled = true
        }
    }

    @Override
    override fun onAttach(context: Context) {

        super.onAttach(context)

        // The hosting activity itself acts as the listener, so attaching to any other host fails
        // at once rather than losing submissions later.
        if (context is QuizFragmentView) {

            nextQuestionListener = context

        } else {

            throw RuntimeException(context.toString() + " must implement OnNextQuestionListener")
        }
    }

    @Override
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        Console.log("Quiz fragment :: ${QuizAudioFragment::class.simpleName} :: START")

        val view = inflater.inflate(R.layout.fragment_quiz_audio, container, false)

        copyrightIcon = view.findViewById(R.id.copyright_icon)
        instructionText = view.findViewById(R.id.instruction_text)

        imageContainer = view.findViewById(R.id.image_container)

        questionText = view.findViewById(R.id.question_text)

        contentImage = view.findViewById(R.id.content_image)

        audioButton = view.findViewById(R.id.audio_button)

        answersList = view.findViewById(R.id.answers_list)

        return view
    }

    @Override
    override fun onDestroy() {

        super.onDestroy()

        // Frees the feedback player that the reveal press created, if there is one.
        mediaPlayer?.release()
    }

    @Override
    override fun onPause() {

        super.onPause()

        // Stops any answer audio the adapter is playing once the screen leaves the foreground.
        answersList?.let {

            answersAdapter?.releasePlayers(it)
        }
    }

    @Override
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val question = nextQuestionListener?.currentQuestion
        quizQuestion = question

        questionText?.text = question?.payload?.text

        // INVISIBLE keeps the icon's space in the layout, while a missing image below removes the
        // whole container with GONE.
        if (question?.payload?.imageCopyright != null) {

            question.payload?.imageCopyright?.let { copyrightText ->

                copyrightIcon?.setOnClickListener { view1 ->

                    openCopyright(copyrightText, view1)
                }

                copyrightIcon?.visibility = View.VISIBLE
            }

        } else {

            copyrightIcon?.visibility = View.INVISIBLE
        }

        if (question?.payload?.image != null) {

            question.payload?.image?.let { imageUrl ->

                contentImage?.let { imageView ->

                    val loader = Coil.imageLoader(imageView.context)

                    // Coil loads the image asynchronously straight into the view with a crossfade,
                    // so the rest of setup does not wait for it.
                    val request = ImageRequest.Builder(imageView.context)
                        .data(imageUrl).target(imageView).apply {
                            crossfade(true)
                        }.build()

                    loader.enqueue(request)
                }

                contentImage?.setOnClickListener { view1 ->

                    openImage(imageUrl, view1)
                }
            }

        } else {

            imageContainer?.visibility = View.GONE
        }

        setupAnswers()

        // Disabled until answerListener reports a choice, so the button cannot reveal or submit
        // without an answer.
        audioButton?.isEnabled = false

        audioButton?.setOnClickListener { view1 ->

            onAudioClick(view1, question)
        }
    }

    private fun setupAnswers() {

        val answers = quizQuestion?.payload?.answers

        answers?.let { list ->

            val extendedAnswers = mutableListOf<QuizQuestionAnswer>()

            // Shuffling a copy leaves the order of the payload's own list unchanged, and each
            // display shows a new order.
            extendedAnswers.addAll(list)

            extendedAnswers.shuffle()

            Console.log("Setup answers :: Shuffled :: ${extendedAnswers.size}")

            val adapter = PlayableChoiceAdapter(extendedAnswers, answerListener)
            // A span count of two puts the answers in two columns, so four answers fill two rows.
            val layoutManager = GridLayoutManager(context, 2)

            answersList?.layoutManager = layoutManager

            answersList?.adapter = adapter

            answersAdapter = adapter
        }
    }

    private fun openCopyright(text: String, view: View) {

        view.let {

            val intent = Intent(context, CopyrightActivity::class.java).also {

                it.putExtra("IMAGE_COPYRIGHT_KEY", text)
            }

            startActivity(intent)
        }
    }

    private fun openImage(url: String, view: View) {

        view.let {

            val intent = Intent(context, ImageActivity::class.java).also {

                it.putExtra("IMAGE_KEY", url)
            }

            startActivity(intent)
        }
    }

    private fun onAudioClick(view: View, question: QuizQuestions?) {

        fun createResponse(answer: QuizQuestionAnswer): QuestionAnswerDto {

            // Only the answer id is sent, converted to a string, and the other three fields are
            // null.
            val answerDto = AnswerDto(null, "${answer.id}", null, null)
            val answersList: MutableList<AnswerDto> = CopyOnWriteArrayList()

            answersList.add(answerDto)

            // The id comes from the stored quizQuestion rather than the question parameter, and
            // falls back when the payload or id is missing.
            val questionId = quizQuestion?.payload?.id?.toString() ?: ""

            return QuestionAnswerDto(questionId = questionId, answers = CopyOnWriteArrayList(answersList))
        }

        // The first click reveals the result, the following one submits the answer
        if (answersAdapter?.animationsEnabled == true) {

            // For a bonus question the answer is submitted only if the host reports a following
            // question; otherwise the host is only told to hide its loading state.
            if (question?.payload?.isBonus == true) {

                if (nextQuestionListener?.hasNextQuestion() == true) {

                    selectedAnswer?.let { answer ->

                        nextQuestionListener?.onAnswerSubmitted(
                            QuizType.AUDIO, answer.isCorrect == true,
                            createResponse(answer)
                        )
                    }

                } else {

                    nextQuestionListener?.hideLoading()
                }

            } else {

                // For a regular question the selected answer is always submitted, with the correct
                // flag false unless isCorrect is true.
                selectedAnswer?.let { answer ->

                    nextQuestionListener?.onAnswerSubmitted(
                        QuizType.AUDIO, answer.isCorrect == true,
                        createResponse(answer)
                    )
                }
            }

        } else {

            // First press: answer playback is stopped first, so the feedback sound does not
            // overlap it.
            answersList?.let {

                answersAdapter?.releasePlayers(it)
            }

            // The adapter's animation flag doubles as the revealed state, so turning it on sends
            // the next press to the submit branch.
            answersAdapter?.animationsEnabled = true

            instructionText?.text = getString(StringsR.string.quiz_audio_instruction)

            // A null selection or a null isCorrect takes the wrong-answer sound and background.
            if (selectedAnswer?.isCorrect == true) {

                mediaPlayer = MediaPlayer.create(context, DesignR.raw.answer_correct)

                audioButton?.setBackgroundResource(DesignR.drawable.answer_correct_background)

            } else {

                mediaPlayer = MediaPlayer.create(context, DesignR.raw.answer_wrong)

                audioButton?.setBackgroundResource(DesignR.drawable.answer_wrong_background)
            }

            // Starts the freshly created feedback sound unless it is already playing.
            if (mediaPlayer?.isPlaying != true) {

                mediaPlayer?.start()
            }
        }
    }
}
