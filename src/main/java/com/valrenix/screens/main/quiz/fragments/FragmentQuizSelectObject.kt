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
import app.models.handlers.ItemHandler
import app.models.handlers.SelectObjectQuizAdapter
import app.quiz.AnswerDto
import app.quiz.QuestionAnswerDto
import app.quiz2.QuizType
import app.ui.HapticFeedbackUtil
import coil.Coil
import coil.request.ImageRequest
import com.dalrovia.commons.logging.Console
import com.valrenix.R
import com.valrenix.api.models.content.QuizQuestionAnswer
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.design.R as DesignR
import com.valrenix.screens.story.CopyrightActivity
import com.valrenix.screens.story.ImageActivity
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

class FragmentQuizSelectObject : Fragment() {

    private var listener: QuizFragmentView? = null
    private var question: QuizQuestions? = null
    private var adapter: SelectObjectQuizAdapter? = null
    private var nextButton: LinearLayout? = null
    /**
     * Set only by the adapter's item handler, so it stays null until the user taps an answer, and
     * the next button stays disabled until then.
     */
    private var selectedAnswer: QuizQuestionAnswer? = null

    private var copyrightIcon: ImageView? = null
    private var questionImage: ImageView? = null
    private var imageContainer: RelativeLayout? = null
    private var questionText: TextView? = null
    private var answersList: RecyclerView? = null
    private var feedbackText: TextView? = null
    /**
     * Created on the feedback tap and released in onDestroyView, so the field holds only the
     * latest player.
     */
    private var mediaPlayer: MediaPlayer? = null

    private fun showCopyright(copyright: String, v: View) {

        val i = Intent(context, CopyrightActivity::class.java)
        i.putExtra("IMAGE_COPYRIGHT_KEY", copyright)
        startActivity(i)
    }

    private fun openImage(url: String, v: View) {

        val i = Intent(context, ImageActivity::class.java)
        i.putExtra("IMAGE_KEY", url)
        startActivity(i)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Failing here makes a wrong host break at attach time rather than later, when the
        // question or a submission goes through the listener.
        if (context is QuizFragmentView) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnNextQuestionListener")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        Console.log("Quiz fragment :: ${FragmentQuizSelectObject::class.simpleName} :: START")

        // The views are cached in fields so that onViewCreated and the click handlers can reach
        // them without looking them up again.
        val v = inflater.inflate(R.layout.quiz_content, container, false)
        copyrightIcon = v.findViewById(R.id.iv_quiz_content_copyright_icon)
        feedbackText = v.findViewById(R.id.tv_quiz_content_correct_answer)
        imageContainer = v.findViewById(R.id.rl_quiz_content_image_container)
        questionText = v.findViewById(R.id.tv_quiz_content_question_text)
        questionImage = v.findViewById(R.id.iv_quiz_content_image)
        nextButton = v.findViewById(R.id.ll_quiz_header_next_button)
        answersList = v.findViewById(R.id.rv_quiz_content_answers)

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player is null if the next button was never tapped in this view.
        mediaPlayer?.release()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the host returns null, every safe call below is skipped, the answer grid is built
        // empty and the button can never be enabled.
        this.question = this.listener?.getCurrentQuestion()

        questionText?.text = question?.payload?.text

        question?.payload?.imageCopyright?.let { imageCopyright ->

            copyrightIcon?.setOnClickListener { v ->

                showCopyright(imageCopyright, v)
            }

            copyrightIcon?.visibility = View.VISIBLE

        } ?: run { copyrightIcon?.visibility = View.INVISIBLE }

        // Coil loads the image asynchronously into the view. Without an image URL, the whole
        // container is removed with GONE.
        question?.payload?.image?.let { imageUrl ->

            this.questionImage?.let { imageView ->

                val loader = Coil.imageLoader(imageView.context)

                val request = ImageRequest.Builder(imageView.context)
                    .data(imageUrl)
                    .target(imageView)
                    .crossfade(true)
                    .build()

                loader.enqueue(request)
            }

            this.questionImage?.setOnClickListener { v ->

                openImage(imageUrl, v)
            }

        } ?: run {

            imageContainer?.visibility = View.GONE
        }

        setupAnswers()

        // Stays disabled until the handler in setupAnswers enables it on the first answer tap.
        nextButton?.isEnabled = false

        nextButton?.setOnClickListener { view ->

            HapticFeedbackUtil.clickFeedback(requireContext())

            // The adapter's animationsEnabled acts as the phase flag. When it is false or null,
            // the tap sets it to true and reveals feedback. When it is already true, the tap
            // submits. For example, with a correct answer the first tap plays the success sound
            // and sets the success background, and the second tap calls onAnswerSubmitted.
            if (adapter?.animationsEnabled != true) {

                adapter?.animationsEnabled = true

                feedbackText?.text = getString(R.string.feedback)

                if (selectedAnswer?.isCorrect == true) {

                    mediaPlayer = MediaPlayer.create(context, DesignR.raw.success_stamp)
                    nextButton?.setBackgroundResource(DesignR.drawable.question_success_bg)

                } else {

                    mediaPlayer = MediaPlayer.create(context, DesignR.raw.failure_stamp)
                    nextButton?.setBackgroundResource(DesignR.drawable.question_failure_bg)
                }

                // MediaPlayer.create returns null if it fails, in which case the safe calls skip
                // playback.
                if (mediaPlayer?.isPlaying != true) {

                    mediaPlayer?.start()
                }

            } else {

                val bonusQuestion = question?.payload?.isBonus == true

                if (bonusQuestion) {

                    // A bonus question is submitted only when the host reports another question.
                    // Otherwise nothing is submitted and only the loading state is hidden.
                    val recampaign = listener?.hasNextQuestion() == true

                    if (recampaign) {

                        selectedAnswer?.let { answer ->

                            listener?.onAnswerSubmitted(
                                QuizType.SELECT_OBJECT,
                                answer.isCorrect ?: false,
                                createAnswerResult(answer)
                            )
                        }

                    } else {

                        listener?.hideLoading()
                    }

                } else {

                    selectedAnswer?.let { answer ->

                        listener?.onAnswerSubmitted(
                            QuizType.SELECT_OBJECT,
                            answer.isCorrect ?: false,
                            createAnswerResult(answer)
                        )
                    }
                }
            }
        }
    }

    private fun setupAnswers() {

        // The answers are copied into a new list, so shuffling does not reorder the question's own
        // list. The order is reshuffled each time the view is created.
        val answers = question?.payload?.answers ?: emptyList()

        val shuffledAnswers = ArrayList<QuizQuestionAnswer>()
        shuffledAnswers.addAll(answers)
        shuffledAnswers.shuffle()

        Console.log("Setup answers :: Shuffled :: ${shuffledAnswers.size}")
        Console.log("Setup answers :: Shuffled :: ${shuffledAnswers.size}")

        val newAdapter = SelectObjectQuizAdapter(
            shuffledAnswers,
            object : ItemHandler {

                override fun handle(item: QuizQuestionAnswer) {

                    // The last tap wins, so tapping another answer replaces the earlier selection.
                    selectedAnswer = item
                    nextButton?.isEnabled = true
                }
            }
        )

        // Two columns, so four answers form a 2×2 grid.
        val layoutManager = GridLayoutManager(context, 2)
        answersList?.layoutManager = layoutManager

        answersList?.adapter = newAdapter
        this.adapter = newAdapter
    }

    private fun createAnswerResult(answer: QuizQuestionAnswer): QuestionAnswerDto {

        val answerDto = AnswerDto(
            id = answer.id.toString()
        )


        // A missing question id is sent as an empty string.
        val questionId = question?.payload?.id?.toString() ?: ""

        // The result always carries exactly one answer, since this quiz type has a single
        // selection.
        return QuestionAnswerDto(
            questionId = questionId,
            answers = CopyOnWriteArrayList<AnswerDto>().apply { add(answerDto) },
        )
    }
}
