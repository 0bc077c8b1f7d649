package com.valrenix.screens.main.quiz.fragments

import android.annotation.SuppressLint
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
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.models.handlers.OrderItemsQuizAdapter
import app.quiz.AnswerDto
import app.quiz.QuestionAnswerDto
import app.quiz2.QuizType
import resources.ResourceIds
import strings.QuizStringResources
import app.ui.HapticFeedbackUtil
import coil.Coil
import coil.request.ImageRequest
import com.dalrovia.commons.extensions.AsyncExecutor
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.QuizQuestionAnswer
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.design.DesignResources.DimenIds
import com.valrenix.design.DesignResources.DrawableResources
import com.valrenix.screens.story.CopyrightActivity
import com.valrenix.screens.story.ImageActivity
import java.util.concurrent.CopyOnWriteArrayList

class QuizOrderItemsFragment : Fragment() {

    /**
     * Serves both as the tap target for checking or submitting and as the surface whose background
     * turns correct or wrong.
     */
    private var answerContainer: LinearLayout? = null

    private var questionText: TextView? = null
    private var instructionText: TextView? = null
    private var imageContainer: RelativeLayout? = null
    private var answersRecycler: RecyclerView? = null
    private var questionImage: ImageView? = null
    private var copyrightButton: ImageView? = null
    private var answersStatusText: TextView? = null

    private var mediaPlayer: MediaPlayer? = null
    private var question: QuizQuestions? = null
    /**
     * Set in onAttach from the host context; every later call goes through it with safe calls.
     */
    private var nextQuestionListener: QuizFragmentView? = null
    /**
     * Stays null until setupAnswers finds a non-null answer list; the touch callbacks and the
     * click handler all tolerate null.
     */
    private var answersAdapter: OrderItemsQuizAdapter? = null

    /**
     * Built once in init; the callback reads answersAdapter when each event arrives, so it works
     * even though the adapter is created later in onViewCreated.
     */
    private val itemTouchHelper: ItemTouchHelper

    companion object {
        private fun QuizOrderItemsFragment.openImage(url: String?, view: View) {

            val intent = Intent(context, ImageActivity::class.java)
            intent.putExtra("IMAGE_KEY", url)

            startActivity(intent)
        }

        private fun QuizOrderItemsFragment.openCopyright(url: String?, view: View) {

            val intent = Intent(context, CopyrightActivity::class.java)
            intent.putExtra("IMAGE_COPYRIGHT_KEY", url)

            startActivity(intent)
        }

        /**
         * The player is set to null even when release throws, so no later call touches a released
         * instance.
         */
        private fun QuizOrderItemsFragment.releasePlayer() {

            try {

                mediaPlayer?.release()

            } catch (e: Exception) {

                Console.error(e)
            }

            mediaPlayer = null
        }

        /**
         * Works in two phases keyed on the adapter's results flag: the first tap only reveals the
         * outcome, and any tap after that submits. The bonus check reads the passed question,
         * while the solution text reads the fragment's own question field.
         */
        private fun QuizOrderItemsFragment.onAnswerClick(
            question: QuizQuestions?, rootView: View, clickedView: View) {

            HapticFeedbackUtil.clickFeedback(requireContext())

            if (answersAdapter?.getShowResults() == true) {

                val isLoadable = question?.payload?.isBonus ?: false

                // A bonus question with no next question is not submitted; only the loading state
                // is hidden, and since results mode stays on, each further tap repeats this.
                if (isLoadable && nextQuestionListener?.hasNextQuestion() != true) {

                    nextQuestionListener?.hideLoading()

                    return
                }

                // The submission carries whether the current order is correct plus the items in
                // their on-screen order.
                answersAdapter?.let { adapter ->

                    nextQuestionListener?.onAnswerSubmitted(
                        QuizType.ORDER_ITEMS, adapter.isInOrder(),
                        buildAnswerSubmission(adapter.getItems()))
                }

                return
            }

            // Results mode is switched on first, so getMovementFlags refuses further drags from
            // now on.
            answersAdapter?.setShowResults(true)

            instructionText?.text = getString(
                QuizStringResources.QuizStringKeys.answered_instruction)


            if (answersAdapter?.isInOrder() == true) {

                // If MediaPlayer.create returns null, the safe calls below simply skip playback.
                mediaPlayer = MediaPlayer.create(
                    rootView.context, DimenIds.sound_correct)

                answerContainer?.setBackgroundResource(
                    DrawableResources.bg_answer_correct)

                answersStatusText?.text = getString(ResourceIds.Strings.answer_correct)

            } else {
                mediaPlayer = MediaPlayer.create(
                    rootView.context, DimenIds.sound_wrong)

                answerContainer?.setBackgroundResource(
                    DrawableResources.bg_answer_wrong)

                // The solution lists correct answers by their order value, for example orders 3,
                // 1, 2 with texts C, A, B become "A; B; C".
                val correctAnswers = StringBuilder()

                // Answers without an order or not marked correct are left out; a repeated order
                // value keeps the last text seen.
                val correctAnswersMap = mutableMapOf<Long, String>()

                this.question?.payload?.answers?.forEach { answer ->

                    if (answer.isCorrect == true) {

                        answer.order?.let { order ->

                            correctAnswersMap[order.toLong()] = answer.text ?: ""
                        }
                    }
                }

                // Correct answers are listed by their expected position
                correctAnswersMap.keys.toList().sorted().forEachIndexed { index, key ->

                    if (index > 0) {

                        // The separator goes only before the second and later entries, so there is
                        // no leading or trailing "; ".
                        correctAnswers.append("; ")
                    }

                    correctAnswers.append(correctAnswersMap[key])
                }

                answersStatusText?.text = getString(
                    ResourceIds.Strings.answer_incorrect_with_solution,
                    correctAnswers.toString())
            }

            answersStatusText?.visibility = View.VISIBLE

            // Rebinds every row so the adapter can draw its results-mode styling.
            answersAdapter?.notifyDataSetChanged()

            if (mediaPlayer?.isPlaying != true) {

                mediaPlayer?.start()
            }
        }
    }

    init {

        // Allows dragging up and down only; the swipe directions are 0, so onSwiped never has work
        // to do.
        val itemTouchCallback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.DOWN or ItemTouchHelper.UP, 0) {

            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {

                val from = viewHolder.adapterPosition
                val to = target.adapterPosition

                answersAdapter?.moveItem(from, to)
                // Re-enables the container after each move.
                answerContainer?.isEnabled = true

                return true
            }

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {

                // Highlights the row when a drag starts; clearView restores the default style when
                // it is dropped.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {

                    answersAdapter?.applyHighlightStyle(viewHolder)
                }

                super.onSelectedChanged(viewHolder, actionState)
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

            }

            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {

                super.clearView(recyclerView, viewHolder)

                answersAdapter?.applyDefaultStyle(viewHolder)
            }

            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {

                // Reordering is only allowed until the answer has been checked
                return answersAdapter?.let {

                    // Returns up and down flags while answers are still editable and no flags once
                    // results are shown or no adapter exists.
                    if (!it.getShowResults()) {

                        makeMovementFlags(ItemTouchHelper.DOWN or ItemTouchHelper.UP, 0)

                    } else {

                        makeMovementFlags(0, 0)
                    }

                } ?: makeMovementFlags(0, 0)
            }
        }

        itemTouchHelper = ItemTouchHelper(itemTouchCallback)
    }

    override fun onAttach(context: Context) {

        super.onAttach(context)

        // A host that does not implement the interface fails at attach time instead of at the
        // first callback.
        if (context !is QuizFragmentView) {

            throw RuntimeException("$context must implement OnNextQuestionListener")
        }

        nextQuestionListener = context
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        Console.log("Quiz fragment :: ${QuizOrderItemsFragment::class.simpleName} :: START")

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val view = inflater.inflate(
            ResourceIds.LayoutResources.fragment_quiz_order_items,
            container, false)

        instructionText = view.findViewById(ResourceIds.Id.instruction_text)
        questionText = view.findViewById(ResourceIds.Id.question_text)
        answerContainer = view.findViewById(ResourceIds.Id.answer_container)
        answersRecycler = view.findViewById(ResourceIds.Id.answers_recycler)
        answersStatusText = view.findViewById(ResourceIds.Id.answers_status_text)
        imageContainer = view.findViewById(ResourceIds.Id.image_container)
        questionImage = view.findViewById(ResourceIds.Id.picture_view)
        copyrightButton = view.findViewById(ResourceIds.Id.copyright_button)

        return view
    }

    override fun onDestroyView() {

        // Hands the player release to AsyncExecutor.exec, whose error callback records any
        // failure.
        AsyncExecutor.exec({ error ->

            AsyncExecutor.recordException(error)

        }) {
            releasePlayer()
        }

        super.onDestroyView()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // The question is read once per view; if it is null, the texts stay empty and no adapter
        // is created.
        question = nextQuestionListener?.getCurrentQuestion()

        questionText?.text = question?.payload?.text

        val isCopyrightEnabled = question?.payload?.imageCopyright != null

        if (isCopyrightEnabled) {

            question?.payload?.imageCopyright?.let { copyright ->

                copyrightButton?.setOnClickListener { clicked ->

                    this@QuizOrderItemsFragment.openCopyright(copyright, clicked)
                }

                copyrightButton?.visibility = View.VISIBLE
            }

        } else {

            // INVISIBLE rather than GONE keeps the button's space in the layout.
            copyrightButton?.visibility = View.INVISIBLE
        }

        val isImageEnabled = question?.payload?.image != null

        if (isImageEnabled) {

            // Coil loads the image into the view asynchronously with a crossfade, and a tap opens
            // it full screen; without an image the whole container is removed.
            question?.payload?.image?.let { url ->
                questionImage?.let { image ->

                    val imageLoader = Coil.imageLoader(image.context)
                    val imageRequest = ImageRequest.Builder(image.context)
                        .data(url)
                        .target(image)
                        .crossfade(true)
                        .build()

                    imageLoader.enqueue(imageRequest)
                }

                questionImage?.setOnClickListener { clicked ->

                    this@QuizOrderItemsFragment.openImage(url, clicked)
                }
            }

        } else {

            imageContainer?.visibility = View.GONE
        }

        // The adapter has to exist before taps and drags can do anything, since both handlers only
        // act through it.
        setupAnswers()

        answerContainer?.isEnabled = true
        answerContainer?.setOnClickListener { clicked ->
            this@QuizOrderItemsFragment.onAnswerClick(question, view, clicked)
        }
    }

    /**
     * Numbers positions from 1 in list order, so items with ids 7 and 3 become (7, 1) and (3, 2).
     * A missing question id yields an empty id string.
     */
    private fun buildAnswerSubmission(answers: List<QuizQuestionAnswer>): QuestionAnswerDto {

        var answerOrder = 1
        val answersList = CopyOnWriteArrayList<AnswerDto>()

        answers.forEach {

            answersList.add(AnswerDto(null, it.id.toString(), answerOrder++, null))
        }

        return QuestionAnswerDto(question?.payload?.id?.toString() ?: "", answersList)
    }

    private fun setupAnswers() {

        // The answers are copied into a new list before shuffling, so the question's own list
        // keeps its order and the user does not start from the solution order.
        val answers = question?.payload?.answers

        answers?.let { list ->

            val dataSet = mutableListOf<QuizQuestionAnswer>()
            dataSet += list
            dataSet.shuffle()

            Console.log("Setup answers :: Shuffled :: ${dataSet.size}")

            val quizAnswersAdapter = OrderItemsQuizAdapter(dataSet)

            val layoutManager = LinearLayoutManager(context)

            answersRecycler?.layoutManager = layoutManager
            answersRecycler?.adapter = quizAnswersAdapter

            // The drag helper is attached only when an answer list exists, and only after the
            // adapter is set on the list.
            itemTouchHelper.attachToRecyclerView(answersRecycler)

            answersAdapter = quizAnswersAdapter
        }
    }
}
