/*
 * Shows a matching quiz in which answer items sit in a two-column grid and the user joins them
 * into pairs. onAttach takes the host as QuizFragmentView, and onViewCreated reads the current
 * question from it. setupAnswers then builds the grid with a PairsQuizAdapter, which reports each
 * pair back through pairListener. A wrong pair plays a sound, marks the container and submits that
 * single pair at once, while clicking the container submits every pair the adapter holds. The
 * companion keeps one pair list shared by all instances until clearCachedPairs drops it.
 */
package com.valrenix.screens.main.quiz.fragments

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.models.handlers.PairListener
import app.models.handlers.PairsQuizAdapter
import app.quiz.AnswerDto
import app.quiz.QuestionAnswerDto
import app.quiz2.QuizType
import resources.R
import com.valrenix.design.R as DesignR
import app.ui.HapticFeedbackUtil
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.QuizQuestionAnswer
import com.valrenix.api.models.content.QuizQuestions
import java.util.concurrent.CopyOnWriteArrayList

class QuizPairsFragment : Fragment() {

    private var titleView: TextView? = null
    private var descriptionView: TextView? = null

    private var quizContent: QuizQuestions? = null

    private var answerContainer: LinearLayout? = null
    private var pairsRecycler: RecyclerView? = null

    /**
     * Released before each new sound and in onDestroy, so at most one player is held at a time.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var adapter: PairsQuizAdapter? = null

    private var listener: QuizFragmentView? = null

    /**
     * Callback handed to the adapter; it runs once for each pair the user forms.
     */
    private val pairListener = object : PairListener {

        override fun notifyChange(
            pair: Pair<QuizQuestionAnswer, QuizQuestionAnswer>,
            correct: Boolean,
            enabled: Boolean
        ) {
            // The previous player is released before a new one replaces it, so rapid pairs do not
            // pile up players.
            mediaPlayer?.release()
            if (correct) {

                mediaPlayer = MediaPlayer.create(context, DesignR.raw.n)
                answerContainer?.setBackgroundResource(DesignR.drawable.n8)
            } else {

                mediaPlayer = MediaPlayer.create(context, DesignR.raw.o)
                answerContainer?.setBackgroundResource(DesignR.drawable.R8)

                // Only a wrong pair is submitted here, with false and a one-item answer built from
                // this pair; correct pairs wait for the container click.
                listener?.onAnswerSubmitted(
                    QuizType.PAIRS, false, buildPairAnswer(pair)
                )
            }

            // MediaPlayer.create returns null when it fails, so the safe calls then skip playback.
            if (mediaPlayer?.isPlaying != true) {

                mediaPlayer?.start()
            }

            // The container stays disabled from onViewCreated until the adapter passes enabled as
            // true here.
            answerContainer?.isEnabled = enabled
        }
    }

    companion object {

        /**
         * Held on the companion, so it outlives fragment instances and is handed to each new
         * adapter until clearCachedPairs sets it back to null.
         */
        private var cachedPairs: MutableList<Pair<QuizQuestionAnswer, QuizQuestionAnswer>>? = null

        /**
         * Creates the shared list if absent; setupAnswers repeats the same check.
         */
        fun newInstance(): QuizPairsFragment {

            if (cachedPairs == null) {

                cachedPairs = CopyOnWriteArrayList()
            }

            return QuizPairsFragment()
        }

        fun clearCachedPairs() {

            cachedPairs = null

        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Any host that is not a QuizFragmentView fails at attach time.
        if (context is QuizFragmentView) {

            listener = context

        } else {
            throw RuntimeException("$context must implement OnNextQuestionListener")
        }
    }

    /**
     * Only finds views here; content is filled in onViewCreated, after onAttach has set listener.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {

        Console.log("Quiz fragment :: " + QuizPairsFragment::class.simpleName + " :: START")

        val view = inflater.inflate(R.layout.e1, container, false)

        titleView = view.findViewById(R.id.a3)
        descriptionView = view.findViewById(R.id.Eh)
        answerContainer = view.findViewById(R.id.D4)
        pairsRecycler = view.findViewById(R.id.j1)

        return view
    }

    override fun onDestroy() {
        super.onDestroy()

        mediaPlayer?.release()
    }

    /**
     * Builds one AnswerDto per adapter pair, as buildAnswers does, but leaves the adapter's list
     * untouched; ids are uppercased and the second item's id is passed first.
     */
    fun collectAnswers(): QuestionAnswerDto {

        val currentAnswers: CopyOnWriteArrayList<AnswerDto> = CopyOnWriteArrayList()

        adapter?.pairs?.forEach { pair ->

            val leftId = pair.first.id.toString().uppercase()
            val rightId = pair.second.id.toString().uppercase()

            val answer = AnswerDto(rightId, leftId, null, null)

            currentAnswers.add(answer)
        }

        // A missing question id gives an empty string.
        return QuestionAnswerDto(
            questionId = quizContent?.payload?.id?.toString()?.uppercase().orEmpty(),
            answers = currentAnswers
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        quizContent = listener?.getCurrentQuestion()

        descriptionView?.text = quizContent?.payload?.text

        setupAnswers()

        answerContainer?.isEnabled = false

        answerContainer?.setOnClickListener {

            HapticFeedbackUtil.clickFeedback(requireContext())

            // For a bonus question with no next question, the click only hides loading and submits
            // nothing.
            if (quizContent?.payload?.isBonus == true && listener?.hasNextQuestion() != true) {

                listener?.hideLoading()

                return@setOnClickListener
            }

            val answers = buildAnswers()

            listener?.onAnswerSubmitted(
                QuizType.PAIRS, true, answers
            )
        }
    }

    /**
     * Wraps one pair as a single-answer QuestionAnswerDto under the current question id.
     */
    private fun buildPairAnswer(
        pair: Pair<QuizQuestionAnswer, QuizQuestionAnswer>
    ): QuestionAnswerDto {

        val answers: CopyOnWriteArrayList<AnswerDto> = CopyOnWriteArrayList()

        val leftId = pair.first.id.toString().uppercase()
        val rightId = pair.second.id.toString().uppercase()

        val answer = AnswerDto(rightId, leftId, null, null)

        answers.add(answer)

        return QuestionAnswerDto(
            questionId = quizContent?.payload?.id?.toString()?.uppercase().orEmpty(),
            answers = answers
        )
    }

    /**
     * Collects every pair into the submission sent by the container click, then empties the
     * adapter's pair list.
     */
    private fun buildAnswers(): QuestionAnswerDto {

        Console.log("Prepare answers :: START")

        val answers: CopyOnWriteArrayList<AnswerDto> = CopyOnWriteArrayList()

        val pairs = adapter?.pairs

        Console.log("Prepare answers :: Pairs :: ${pairs?.size ?: 0}")

        pairs?.forEach { pair ->

            val leftId = pair.first.id.toString().uppercase()
            val rightId = pair.second.id.toString().uppercase()

            val answer = AnswerDto(rightId, leftId, null, null)

            answers.add(answer)
        }

        Console.log("Prepare answers :: Answers count :: ${answers.size}")

        // The list is emptied only after the answers were copied out, so the returned DTO keeps
        // them.
        pairs?.clear()

        return QuestionAnswerDto(
            questionId = quizContent?.payload?.id?.toString()?.uppercase().orEmpty(),
            answers = answers
        )
    }

    /**
     * Sorts answers by order, splits them into columns by position, shuffles each column and
     * interleaves them. Each grid row then gets one left and one right item. For example, orders
     * 1, 2, 3, 4 give left [1, 3] and right [2, 4], which may become [3, 2, 1, 4].
     */
    private fun setupAnswers() {

        if (cachedPairs == null) {

            cachedPairs = CopyOnWriteArrayList()
        }

        val quizAnswers = quizContent?.payload?.answers ?: listOf()

        val shuffledAnswers = ArrayList<QuizQuestionAnswer>()

        shuffledAnswers.addAll(quizAnswers)

        if (shuffledAnswers.size > 1) {

            shuffledAnswers.sortWith(ValueComparator())
        }

        Console.log("Setup answers :: Shuffled :: ${shuffledAnswers.size}")

        val shuffledAndSortedAnswers = ArrayList<QuizQuestionAnswer>()

        // Split by position into two columns, shuffle each, then interleave them row by row
        val leftAnswers = shuffledAnswers.filterIndexed { index, _ -> index % 2 == 0 }.toMutableList()
        val rightAnswers = shuffledAnswers.filterIndexed { index, _ -> index % 2 != 0 }.toMutableList()

        leftAnswers.shuffle()
        rightAnswers.shuffle()

        // Interleaving needs equal, non-empty columns; with an odd count or no answers the list
        // stays empty and the grid shows nothing.
        if (leftAnswers.isNotEmpty() && (leftAnswers.size == rightAnswers.size)) {

            for (index in 0..<leftAnswers.size) {

                shuffledAndSortedAnswers.add(leftAnswers[index])
                shuffledAndSortedAnswers.add(rightAnswers[index])
            }
        }

        // The adapter gets the shared cachedPairs list as its third argument.
        cachedPairs?.let {

            val adapter = PairsQuizAdapter(shuffledAndSortedAnswers, pairListener, it)

            // Two columns match the left and right interleaving above.
            val layoutManager = GridLayoutManager(context, 2)

            pairsRecycler?.layoutManager = layoutManager
            pairsRecycler?.adapter = adapter

            this.adapter = adapter
        }
    }

    /**
     * Ascending by order, so after sorting the even positions form the left column.
     */
    class ValueComparator : Comparator<QuizQuestionAnswer> {

        override fun compare(o1: QuizQuestionAnswer, o2: QuizQuestionAnswer): Int {

            return compareValues(o1.order, o2.order)
        }
    }
}
