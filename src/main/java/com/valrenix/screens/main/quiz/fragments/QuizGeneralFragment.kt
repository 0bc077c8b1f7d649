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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import coil.Coil
import coil.request.ImageRequest
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.QuizQuestionAnswer
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.player.view.NanoPlayerView
import com.valrenix.screens.story.CopyrightActivity
import com.valrenix.screens.story.ImageActivity
import app.quiz.AnswerDto
import app.quiz.QuestionAnswerDto
import app.models.handlers.ItemHandler
import app.models.handlers.SelectableOrderItemsAdapter
import unnamed.createEpisodePlaybackListener
import app.quiz2.QuizType
import app.ui.HapticFeedbackUtil
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import com.valrenix.design.R as DesignR
import localization.R as LocalizationR

class QuizGeneralFragment: Fragment() {

    private var questionText: TextView? = null
    private var pictureView: ImageView? = null
    private var imageContainer: RelativeLayout? = null
    private var listener: QuizFragmentView? = null
    private var soundButton: LinearLayout? = null
    /**
     * Public so the host can reach the audio player; it is found in onCreateView and stays null
     * before then.
     */
    var playerView: NanoPlayerView? = null
    private var answersList: RecyclerView? = null
    private var messageText: TextView? = null
    /**
     * Stays null until the user picks an answer; without it a submit tap does nothing.
     */
    private var selectedAnswer: QuizQuestionAnswer? = null
    private var copyrightButton: ImageView? = null
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Its selectable flag also holds this screen's phase: it is false before the answer is checked
     * and true afterwards, which decides what the sound button does.
     */
    private var answersAdapter: SelectableOrderItemsAdapter? = null
    private var quizQuestion: QuizQuestions? = null

    /**
     * Given to the answers adapter; picking an answer records it and enables the sound button,
     * which onViewCreated disables.
     */
    private val answerListener = object: ItemHandler {

        override fun handle(answer: QuizQuestionAnswer) {

            this@QuizGeneralFragment.selectedAnswer = answer
            soundButton?.isEnabled = true
        }
    }

    private fun openCopyright(copyright: String, view: View) {

        val intent = Intent(context, CopyrightActivity::class.java)

        intent.putExtra("IMAGE_COPYRIGHT_KEY", copyright)
        startActivity(intent)
    }

    /**
     * Passes the image URL, which may be null, to ImageActivity under the IMAGE_KEY extra.
     */
    private fun openImage(imageUrl: String?, view: View) {

        val intent = Intent(context, ImageActivity::class.java)

        intent.putExtra("IMAGE_KEY", imageUrl)
        startActivity(intent)
    }

    /**
     * The adapter's selectable flag picks the branch: while it is false the tap checks the answer,
     * and once it is true the tap submits it.
     */
    private fun onSoundButtonClick(quizQuestion: QuizQuestions?, view: View) {

        HapticFeedbackUtil.clickFeedback(requireContext())

        if (answersAdapter?.selectable == true) {

            // A bonus question without a next question only hides the loading
            if (quizQuestion?.payload?.isBonus == true) {

                // In that case the host only hides its loading state and gets no answer for this
                // question.
                if (listener?.hasNextQuestion() != true) {

                    listener?.hideLoading()

                    return
                }
            }

            val answer = selectedAnswer ?: return

            listener?.let {

                it.onAnswerSubmitted(
                    QuizType.GENERAL,
                    answer.isCorrect == true,
                    createAnswerResult(answer)
                )
            }

        } else {

            // Moves to the checked phase, so the next tap takes the submit branch above.
            answersAdapter?.selectable = true

            messageText?.setText(getString(LocalizationR.string.quiz_answer_checked))

            // Frees any earlier player before a new one replaces the reference.
            mediaPlayer?.release()

            if (selectedAnswer?.isCorrect == true) {

                mediaPlayer = MediaPlayer.create(
                    context,
                    DesignR.raw.correct_answer
                )
                soundButton?.setBackgroundResource(DesignR.drawable.correct_answer_background)

            } else {

                mediaPlayer = MediaPlayer.create(
                    context,
                    DesignR.raw.wrong_answer
                )
                soundButton?.setBackgroundResource(DesignR.drawable.wrong_answer_background)
            }

            // MediaPlayer.create can return null, so the start call stays null-safe.
            if (mediaPlayer?.isPlaying != true) {

                mediaPlayer?.start()
            }
        }
    }

    /**
     * Sends only the chosen answer id. For example, answer 7 on question 42 gives
     * QuestionAnswerDto("42", [AnswerDto(null, "7", null, null)]). A missing question id becomes
     * an empty string.
     */
    private fun createAnswerResult(answer: QuizQuestionAnswer): QuestionAnswerDto {

        val selectedAnswer = AnswerDto(

            null,
            answer.id.toString(),
            null,
            null
        )

        val answers: MutableList<AnswerDto> = CopyOnWriteArrayList()

        answers.add(selectedAnswer)

        return QuestionAnswerDto(

            quizQuestion?.payload?.id?.toString() ?: "",
            CopyOnWriteArrayList(answers)
        )
    }

    /**
     * Shuffles a copy of the answers, so their order can change each time the view is built. If
     * there are no answers, no adapter is set and answersAdapter stays null.
     */
    private fun setupAnswers() {

        quizQuestion?.payload?.answers?.let { answers ->

            val shuffleAnswers = ArrayList<QuizQuestionAnswer>()

            shuffleAnswers.addAll(answers)

            Collections.shuffle(shuffleAnswers)

            Console.log("Setup answers :: Shuffled :: ${shuffleAnswers.size}")

            val adapter = SelectableOrderItemsAdapter(shuffleAnswers, answerListener)
            val layoutManager = LinearLayoutManager(context)

            answersList?.layoutManager = layoutManager
            answersList?.adapter = adapter

            answersAdapter = adapter
        }
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement QuizFragmentView,
     * because every later step talks to the host through listener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is QuizFragmentView) {

            listener = context

        } else throw RuntimeException("$context must implement OnNextQuestionListener")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        Console.log("Quiz fragment :: ${QuizGeneralFragment::class.simpleName} :: START")

        val view = inflater.inflate(

            R.layout.fragment_quiz_general,
            container,
            false
        )

        copyrightButton = view.findViewById(R.id.copyright_button)
        messageText = view.findViewById(R.id.message_text)
        imageContainer = view.findViewById(R.id.image_container)
        questionText = view.findViewById(R.id.question_text)
        pictureView = view.findViewById(R.id.picture_view)
        soundButton = view.findViewById(R.id.sound_button)
        answersList = view.findViewById(R.id.answers_list)
        playerView = view.findViewById(R.id.player_view)

        return view
    }

    /**
     * Frees the sound player here, since it can outlive the view between the check tap and the
     * submit tap.
     */
    override fun onDestroy() {
        super.onDestroy()

        mediaPlayer?.release()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Reads the question only after onAttach has set listener, so a detached fragment would
        // see null here.
        quizQuestion = listener?.getCurrentQuestion()

        questionText?.text = quizQuestion?.payload?.text

        if (quizQuestion?.payload?.imageCopyright != null) {

            quizQuestion?.payload?.imageCopyright?.let { copyright ->

                copyrightButton?.setOnClickListener { openCopyright(copyright, it) }
                copyrightButton?.visibility = View.VISIBLE
            }

        } else {

            copyrightButton?.visibility = View.INVISIBLE
        }

        // Coil loads the image into pictureView with a crossfade, and tapping the picture opens it
        // full size. With no image, the whole image container is removed from the layout.
        if (quizQuestion?.payload?.image != null) {

            quizQuestion?.payload?.image?.let { imageUrl ->

                pictureView?.let { pic ->

                    val coilInstance = Coil.imageLoader(pic.context)
                    val request = ImageRequest.Builder(pic.context)
                        .data(imageUrl)
                        .target(pic)
                        .crossfade(true)
                        .build()

                    coilInstance.enqueue(request)
                }

                pictureView?.setOnClickListener { openImage(imageUrl, it) }
            }

        } else {

            imageContainer?.visibility = View.GONE
        }

        setupAnswers()

        // Kept disabled until answerListener records a choice.
        soundButton?.isEnabled = false

        soundButton?.setOnClickListener { onSoundButtonClick(quizQuestion, it) }

        // With non-empty audio, the player is shown and plays the item only when
        // createEpisodePlaybackListener returns one. Without audio, the player is closed.
        if (quizQuestion?.payload?.audio?.isNotEmpty() == true) {

            playerView?.let { nanoView ->

                nanoView.revealView()

                val context = nanoView.context

                quizQuestion?.payload?.let { data ->

                    val listener = data.createEpisodePlaybackListener(context)

                    listener?.let { nanoView.playItem(it) }
                }

                nanoView.visibility = View.VISIBLE
            }

        } else playerView?.close()
    }
}
