/*
 * Runs a single fill-in-the-blank quiz question: each "%blanc_N%" placeholder in the question text
 * becomes a blank, and a shuffled chip list of the answer options fills those blanks. All
 * interaction goes through the blanks map, which links each placeholder to its chosen text or
 * null; every change re-runs renderQuiz, which rebuilds the styled question text and the chips
 * from that map. Tapping a chip fills the first empty blank, and tapping a filled word in the text
 * empties it again. The check button works in two phases: the first press marks the answer as
 * checked and shows colours, feedback and a sound, and the second press hands the result to the
 * host activity. The host must implement QuizFragmentView, and onViewCreated must load the
 * question and find the blanks before the first render.
 */
package com.valrenix.screens.main.quiz.fragments

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Selection
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ReplacementSpan
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import coil.Coil
import coil.request.ImageRequest

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.shape.ShapeAppearanceModel
import com.dalrovia.commons.extensions.toLogString
import com.dalrovia.commons.logging.Console
import com.valrenix.api.models.content.QuizQuestionAnswer
import com.valrenix.api.models.content.QuizQuestions
import com.valrenix.design.ResourceIds as DesignResourceIds
import com.valrenix.screens.story.CopyrightActivity
import com.valrenix.screens.story.ImageActivity

import app.R
import app.quiz.AnswerDto
import app.quiz.QuestionAnswerDto
import app.quiz2.QuizType
import app.ui.HapticFeedbackUtil
import strings.R.string as QuizStringKeys

import java.util.concurrent.CopyOnWriteArrayList

import kotlin.math.roundToInt

/**
 * The host activity supplies the current question and receives the result, so the fragment holds
 * no question data of its own beyond what it reads from the host in onViewCreated.
 */
class FillInBlankFragment : Fragment() {

    private var imageView: ImageView? = null

    private var questionText: TextView? = null

    private var instructionText: TextView? = null

    private var chipGroup: ChipGroup? = null

    private var contentImage: ImageView? = null

    private var feedbackText: TextView? = null
    private var imageContainer: RelativeLayout? = null

    private var checkButton: LinearLayout? = null

    /**
     * Set from the host in onViewCreated, and null until then, so every render step reads it
     * through safe calls.
     */
    private var question: QuizQuestions? = null

    /**
     * False during the first phase, when answers can still be edited; true after the first check
     * press, which turns the button into a submit action and colours the blanks.
     */
    private var isAnswerChecked = false

    private var listener: QuizFragmentView? = null

    private var mediaPlayer: MediaPlayer? = null

    /**
     * A LinkedHashMap, so iteration follows the order in which placeholders first appear in the
     * text. A blank's position in that order is what isAnswerCorrect compares with the answer's
     * order.
     */
    private val blanks: MutableMap<String, String?> = mutableMapOf()

    /**
     * The same list backs the chips; a chip's tag is its index here, so the list must not be
     * reordered between renderChips and a chip click.
     */
    private var answerOptions: MutableList<QuizQuestionAnswer> = mutableListOf()

    /**
     * Rebuilt on each check press, in blank order, and sent to the host as the submitted answer
     * set.
     */
    private val selectedAnswers: MutableList<QuizQuestionAnswer> = mutableListOf()

    /**
     * Fails on the first empty blank or the first wrong value. With no blanks at all it returns
     * true.
     */
    private fun allAnswersCorrect(): Boolean {

        // Iterates a copy of the map; the return statements inside the inline forEach leave the
        // whole function, while return@forEach only moves on to the next blank.
        blanks.toMap().forEach { entry ->

            entry.value?.let {

                if (isAnswerCorrect(it)) {

                    return@forEach
                }

                else {

                    return false
                }
            }
            ?: run {

                return false
            }
        }

        return true
    }

    /**
     * An empty map counts as filled, so a question text without placeholders enables the check
     * button at once.
     */
    private fun allBlanksFilled(): Boolean {

        if (blanks.isEmpty()) {

            return true
        }

        blanks.toMap().forEach { entry ->

            if (entry.value == null) {

                return false
            }
        }

        return true
    }

    /**
     * Converts using the screen density; for example, 24 dp at density 2.0 gives 48 px.
     */
    private fun dpToPx(dp: Int, context: Context): Float {

        return TypedValue.applyDimension(

            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        )
    }

    /**
     * Returns the correct answers in descending order: orders 2, 1, 3 are sorted to 1, 2, 3 and
     * then reversed to 3, 2, 1. A single answer skips the sort but still goes through reverse.
     */
    private fun getCorrectAnswers(): MutableList<QuizQuestionAnswer> {

        val correctAnswers = mutableListOf<QuizQuestionAnswer>()
        val allAnswers = question?.payload?.answers ?: emptyList()
        val answers = allAnswers.filter { it.isCorrect == true }

        correctAnswers.addAll(answers)

        if (correctAnswers.size > 1) {

            correctAnswers.sortBy { it.order }
        }

        correctAnswers.reverse()

        return correctAnswers
    }

    // Registers every "%blanc_N%" placeholder of the question text as an empty blank
    private fun findBlanks(question: String) {

        // Duplicate placeholders are stored once, under their first appearance, so a repeated
        // placeholder maps to a single blank.
        Regex("%blanc_\\d+%").findAll(question).forEach forEach@{

            val value = it.value

            if (blanks.containsKey(value)) {

                return@forEach
            }

            blanks[value] = null
        }
    }

    /**
     * An answer is correct when every blank that holds it sits at the position given by the
     * matching correct answer's order. Position counting starts at 1. For example, with blanks
     * holding "cat" and "dog", "dog" is at position 2, so the correct answer with text "dog" must
     * have order 2.
     */
    private fun isAnswerCorrect(answer: String): Boolean {

        val logPrefix = "Is answer correct and in order :: '$answer' ::"

        Console.log("$logPrefix START")

        var order = 0
        val extractedCorrectQuizAnswers = getCorrectAnswers()

        Console.log("$logPrefix Correct answers = ${extractedCorrectQuizAnswers.toLogString()}")

        // The counter goes up for every blank, filled or not, so the positions match the placement
        // of placeholders in the text. A text that is in no blank never reaches the checks and
        // gives true.
        blanks.toMap().forEach { entry ->

            order++

            val provided = entry.value

            if (answer == provided) {

                // Matches by text only. If two correct answers share a text, the one that comes
                // first in descending order is used.
                val data = extractedCorrectQuizAnswers.firstOrNull { correctQuizAnswer ->

                    correctQuizAnswer.text == answer
                }

                if (data != null) {

                    Console.log("$logPrefix Found answer object :: Answer = ${data.toLogString()}")

                    val answerOrder = data.order
                    val correctAnswer = data.isCorrect == true && answerOrder != null && answerOrder == order.toLong()

                    Console.log("$logPrefix CHECKING :: Is correct = ${data.isCorrect}, Order = ${data.order}, Index = $order")

                    if (!correctAnswer) {

                        Console.log("$logPrefix END :: Incorrect answer :: FALSE")

                        return false
                    }
                }

                else {

                    Console.log("$logPrefix END :: No correct quiz answer object found :: FALSE")

                    return false
                }
            }
        }

        Console.log("$logPrefix END: TRUE")

        return true
    }

    private fun openCopyrightActivity(copyright: String, view: View) {

        val intent = Intent(context, CopyrightActivity::class.java)

        intent.putExtra("IMAGE_COPYRIGHT_KEY", copyright)
        startActivity(intent)
    }

    /**
     * Opens the full-size image screen with the image reference from the question payload.
     */
    private fun openImageActivity(image: String, view: View) {

        val intent = Intent(context, ImageActivity::class.java)

        intent.putExtra("IMAGE_KEY", image)
        startActivity(intent)
    }

    private fun onCheckClicked(question: QuizQuestions?, view: View) {

        HapticFeedbackUtil.clickFeedback(requireContext())

        // Second phase: the result is already shown, so this press either ends the bonus flow or
        // submits.
        if (isAnswerChecked) {

            val bonus = question?.payload?.isBonus == true

            // When a bonus question is the last one, the loading indicator is hidden and nothing
            // is submitted.
            if (bonus && listener?.hasNextQuestion() != true) {

                listener?.hideLoading()
            }

            else {

                listener?.onAnswerSubmitted(

                    QuizType.FILL_IN_BLANK,
                    allAnswersCorrect(),
                    buildAnswerSet(selectedAnswers)
                )
            }
        }

        else {

            // The flag has to be set before collecting and rendering, because renderQuiz reads it
            // to choose colours, feedback and sound.
            isAnswerChecked = true

            collectSelectedAnswers()
            renderQuiz()
        }
    }

    /**
     * Each answer gets a position starting at 1 that follows the list order. Because
     * selectedAnswers is in blank order, position 1 is the option placed in the first blank.
     */
    private fun buildAnswerSet(answers: List<QuizQuestionAnswer>): QuestionAnswerDto {

        val answersSize = answers.size

        Console.log("Answers size: $answersSize")

        val answerDtoList: MutableList<AnswerDto> = CopyOnWriteArrayList()
        var order = 1

        for (answer in answers) {

            answerDtoList.add(

                AnswerDto(

                    null,
                    answer.id.toString(),
                    order,
                    null
                )
            )

            order++
        }

        // A payload without an id sends an empty question id.
        return QuestionAnswerDto(

            questionId = question?.payload?.id?.toString() ?: "",
            answers = CopyOnWriteArrayList(answerDtoList)
        )
    }

    /**
     * Empties only the first blank, in map order, that holds this text. The copy taken before the
     * loop lets the map be changed safely.
     */
    private fun removeAnswer(answer: String) {

        val candidates = mutableMapOf<String, String?>()

        blanks.toMap().forEach { entry ->

            if (entry.value == answer) {

                candidates[entry.key] = entry.value
            }
        }

        candidates.keys.firstOrNull()?.let { key ->

            blanks[key] = null
        }
    }

    /**
     * A text already placed in a blank is ignored, so each option fills at most one blank. When
     * every blank is filled the call does nothing.
     */
    private fun fillBlank(answer: String) {

        if (blanks.containsValue(answer)) {

            return
        }

        blanks.toMap().forEach { entry ->

            if (entry.value == null) {

                // The write goes to the real map while the loop walks a copy. The non-local return
                // stops after the first empty blank.
                blanks[entry.key] = answer

                return
            }
        }
    }

    /**
     * Rebuilds every chip from scratch on each render, so a chip's style always matches the
     * current blanks.
     */
    private fun renderChips() {

        chipGroup?.removeAllViews()

        answerOptions.toList().forEach { option ->

            chipGroup?.let { layout ->

                val chip = Chip(context)
                val text = option.text

                chip.text = text

                // Sets a 50 dp height in pixels; for example, at density 3.0 this is 150 px.
                val height = (50 * chip.context.resources.displayMetrics.density).roundToInt()
                chip.layoutParams = ViewGroup.MarginLayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    height
                )

                chip.typeface = ResourcesCompat.getFont(layout.context, DesignResourceIds.font.quiz_font)
                chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                chip.setTextColor(layout.context.getColor(DesignResourceIds.color.chip_text))
                chip.chipBackgroundColor =
                        ColorStateList.valueOf(layout.context.getColor(DesignResourceIds.color.chip_background))

                chip.shapeAppearanceModel = ShapeAppearanceModel
                    .builder()
                    .setAllCorners(0, dpToPx(24, chip.context))
                    .build()

                chip.chipStrokeColor =
                        ColorStateList.valueOf(layout.context.getColor(DesignResourceIds.color.chip_stroke))

                // Options whose text already sits in a blank get the selected colours. Tapping
                // them again changes nothing, because fillBlank ignores them.
                if (blanks.containsValue(text)) {

                    chip.setTextColor(layout.context.getColor(DesignResourceIds.color.chip_selected_text))
                    chip.chipBackgroundColor =
                            ColorStateList.valueOf(layout.context.getColor(DesignResourceIds.color.chip_selected_background))
                    chip.chipStrokeColor =
                            ColorStateList.valueOf(layout.context.getColor(DesignResourceIds.color.chip_selected_background))
                }

                chip.setOnClickListener { chipView ->

                    onChipClicked(chipView)
                }

                layout.addView(chip)

                // The group is emptied first and chips are added in list order, so childCount - 1
                // equals this option's index in answerOptions.
                chip.tag = layout.childCount - 1
            }
        }
    }

    /**
     * Uses the chip's tag to find its answer option. An option whose text is null is ignored.
     */
    private fun onChipClicked(view: View) {

        val chip = view as Chip
        val index = chip.tag as Int

        answerOptions[index].text?.let { selectedText ->

            fillBlank(selectedText)
            renderQuiz()
        }
    }

    /**
     * For each blank in order, adds the first option whose text equals that blank's value. Blanks
     * with no matching option add nothing.
     */
    private fun collectSelectedAnswers() {

        selectedAnswers.clear()

        blanks.entries.toList().forEach { entry ->

            val answer = entry.value
            val result = answerOptions.toList().firstOrNull { it.text == answer }

            result?.let { answer ->

                selectedAnswers.add(answer)
            }
        }
    }

    /**
     * Builds the styled text from the raw question text on every render, so placeholders that were
     * replaced before come back whenever their blank is emptied.
     */
    private fun renderQuestionText(context: Context) {

        question?.payload?.text?.let { text ->

            val spannable = SpannableStringBuilder(text)

            blanks.toMap().forEach entry@{ entry ->

                val blank = entry.key
                val answer = entry.value
                // The position is looked up again in the current builder on each pass, so earlier
                // replacements that changed the length do not shift it. Only the first copy of a
                // placeholder is replaced.
                val startIndex = spannable.indexOf(blank)
                val endIndex = startIndex + blank.length

                if (startIndex >= 0 && endIndex <= spannable.length) {

                    if (answer != null) {

                        spannable.replace(startIndex, endIndex, answer)

                        // After checking, the filled word only shows red or green and can no
                        // longer be tapped. Before checking, tapping it clears the blank.
                        if (isAnswerChecked) {

                            val color = if (isAnswerCorrect(answer)) {

                                context.getColor(DesignResourceIds.color.answer_correct)
                            }
                            else {

                                context.getColor(DesignResourceIds.color.answer_incorrect)
                            }

                            spannable.setSpan(
                                ForegroundColorSpan(color),
                                startIndex,
                                startIndex + answer.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }

                        else {

                            spannable.setSpan(

                                object : ClickableSpan() {

                                    override fun onClick(widget: View) {

                                        Selection.setSelection(spannable, 0)

                                        removeAnswer(answer)
                                        renderQuiz()
                                    }

                                    override fun updateDrawState(ds: TextPaint) {

                                        super.updateDrawState(ds)

                                        ds.isUnderlineText = false
                                        ds.color = context.getColor(DesignResourceIds.color.answer_selected)
                                    }
                                },
                                startIndex,
                                startIndex + answer.length,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }

                    else {

                        // An empty blank keeps its placeholder characters, drawn by BlankSpan with
                        // an underline bar.
                        spannable.setSpan(

                            BlankSpan(

                                context.getColor(DesignResourceIds.color.chip_selected_text),
                                context.getColor(DesignResourceIds.color.blank_underline),
                                4f,
                                16f
                            ),
                            startIndex,
                            endIndex,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            }

            // LinkMovementMethod is needed for the ClickableSpans to receive taps.
            questionText?.movementMethod = LinkMovementMethod.getInstance()
            questionText?.text = spannable
        }
    }

    /**
     * Called after every change of state. It redraws the text and chips, then sets the button
     * enabled only when all blanks are filled.
     */
    private fun renderQuiz() {

        context?.let { context ->

            renderQuestionText(context)
        }

        renderChips()

        checkButton?.isEnabled = allBlanksFilled()

        if (isAnswerChecked) {

            instructionText?.text = getString(QuizStringKeys.quiz_checked_instruction)

            // Each render after checking releases the previous player and makes a new one, so the
            // feedback sound plays again on each render in that phase.
            mediaPlayer?.release()

            if (allAnswersCorrect()) {

                mediaPlayer = MediaPlayer.create(context, DesignResourceIds.raw.sound_correct)

                checkButton?.setBackgroundResource(DesignResourceIds.drawable.button_correct)
                feedbackText?.setText(R.string.quiz_answer_correct)
            }

            else {

                mediaPlayer = MediaPlayer.create(context, DesignResourceIds.raw.sound_incorrect)

                checkButton?.setBackgroundResource(DesignResourceIds.drawable.button_incorrect)

                val builder = StringBuilder()
                // Keys are answer orders, and a later answer with the same order replaces the
                // earlier one. Answers with no order are left out. The list below follows
                // insertion order, not key order: correct answers listed as order 2 "dog" then
                // order 1 "cat" give "dog, cat".
                val answersWithOrder = mutableMapOf<Long, String>()

                question?.payload?.answers?.forEach { quizQuestionAnswer ->

                    if (quizQuestionAnswer.isCorrect == true) {

                        quizQuestionAnswer.order?.let { order ->

                            answersWithOrder[order] = quizQuestionAnswer.text ?: ""
                        }
                    }
                }

                answersWithOrder.keys.toList().forEachIndexed { index, order ->

                    if (index > 0) {

                        builder.append(", ")
                    }

                    builder.append(answersWithOrder[order])
                }

                feedbackText?.text = getString(R.string.quiz_answer_incorrect, builder.toString())
            }

            feedbackText?.visibility = View.VISIBLE

            // MediaPlayer.create may return null, and the safe calls then simply skip playback.
            if (mediaPlayer?.isPlaying == true) {

                return
            }

            mediaPlayer?.start()
        }
    }

    /**
     * Fails fast if the host activity cannot act as QuizFragmentView, since every result goes
     * through that listener.
     */
    override fun onAttach(context: Context) {

        super.onAttach(context)

        if (context is QuizFragmentView) {

            listener = context
        }

        else {

            throw RuntimeException("$context must implement OnNextQuestionListener")
        }
    }

    override fun onCreateView(

        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {

        Console.log("Quiz fragment :: ${FillInBlankFragment::class.simpleName} :: START")

        // Binds the views from the layout; all other setup waits for onViewCreated.
        val view = inflater.inflate(R.layout.fragment_fill_blank, container, false)

        imageView = view.findViewById(R.id.fill_blank_image_copyright)
        chipGroup = view.findViewById(R.id.fill_blank_chip_group)
        instructionText = view.findViewById(R.id.fill_blank_question)
        imageContainer = view.findViewById(R.id.fill_blank_image_container)
        questionText = view.findViewById(R.id.fill_blank_text)
        contentImage = view.findViewById(R.id.fill_blank_image)
        checkButton = view.findViewById(R.id.fill_blank_check)
        feedbackText = view.findViewById(R.id.quiz_feedback)

        return view
    }

    override fun onDestroyView() {

        super.onDestroyView()

        // Frees the player when the view goes; the fields still point at the old views.
        mediaPlayer?.release()
    }

    /**
     * The order matters here. The question must be read before the options are shuffled and the
     * blanks are found, and both must happen before the first renderQuiz.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        question = listener?.getCurrentQuestion()

        answerOptions.clear()
        question?.payload?.answers?.let { answers ->

            answerOptions.addAll(answers)
        }

        // Shuffled once each time the view is created, and the chip tags depend on this order.
        answerOptions.shuffle()

        Console.log("Setup answers :: Shuffled :: ${answerOptions.size}")

        val imageCopyright = question?.payload?.imageCopyright

        imageCopyright?.let {

            imageView?.setOnClickListener {

                openCopyrightActivity(imageCopyright, it)
            }

            imageView?.visibility = View.VISIBLE
        }

        ?: run {

            // INVISIBLE rather than GONE keeps the icon's space in the layout.
            imageView?.visibility = View.INVISIBLE
        }

        val image = question?.payload?.image

        if (image != null) {

            contentImage?.let { imgView ->
                val loader = Coil.imageLoader(imgView.context)

                val request = ImageRequest.Builder(imgView.context)
                    .data(image)
                    .target(imgView)
                    .crossfade(true)
                    .build()

                loader.enqueue(request)
            }

            contentImage?.setOnClickListener {
                openImageActivity(image, it)
            }
        }

        else {

            // Without an image the whole image area is removed from the layout.
            imageContainer?.visibility = View.GONE
        }

        // Starts disabled; renderQuiz then enables it straight away if allBlanksFilled is already
        // true.
        checkButton?.isEnabled = false

        checkButton?.setOnClickListener {

            onCheckClicked(question, it)
        }

        // The blanks map is not cleared here, and findBlanks skips keys it already has, so values
        // filled before a view is recreated are kept.
        question?.payload?.text?.let {

            findBlanks(it)
        }

        renderQuiz()
    }

    // Draws an empty blank as its placeholder text with a bar underneath
    class BlankSpan(

        private val textColor: Int,
        private val backgroundColor: Int,
        private val strokeHeight: Float,
        private val verticalOffset: Float

    ) : ReplacementSpan() {

        /**
         * Draws the placeholder text in textColor, then a bar as wide as that text. The bar starts
         * verticalOffset pixels below the baseline and is strokeHeight thick: with y = 100, offset
         * 16 and height 4 it covers 116 to 120. The shared paint's colour is put back afterwards,
         * so later text keeps its colour.
         */
        override fun draw(

            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint
        ) {

            val originalColor = paint.color

            paint.color = textColor
            canvas.drawText(text, start, end, x, y.toFloat(), paint)

            paint.color = backgroundColor

            val rectTop = y.toFloat() + verticalOffset
            val rectBottom = rectTop + strokeHeight

            canvas.drawRect(x, rectTop, x + getSize(paint, text, start, end, paint.fontMetricsInt), rectBottom, paint)

            paint.color = originalColor
        }

        /**
         * The width is the measured width of the covered text, so the blank takes up as much space
         * as its placeholder. The font metrics are left as they are, so the line height does not
         * change.
         */
        override fun getSize(

            paint: Paint,
            text: CharSequence,
            start: Int,
            end: Int,
            fmi: Paint.FontMetricsInt?

        ): Int {

            return paint.measureText(text, start, end).toInt()
        }
    }
}
