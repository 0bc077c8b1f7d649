/*
 * Shows a quiz challenge summary popup whose texts and image come from string arguments that
 * newInstance builds from a Challenge and its ChallengeDetails. newInstance also stores the
 * challenge and details in companion fields, which outlive any one instance, so a click on the
 * challenges area can hand the challenge back to a ChallengesActivity host. onCreateView binds the
 * views, and onViewCreated fills them and wires the three click areas. Every click dismisses the
 * popup first. The teardown callbacks clear the companion pair only when it still belongs to this
 * popup's id.
 */
package com.valrenix.screens.main.popup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.challenge.Challenge
import app.challenge.ChallengeDetails
import coil.imageLoader
import coil.request.ImageRequest
import com.dalrovia.commons.activity.BaseFragment
import com.valrenix.design.R
import com.valrenix.screens.main.ChallengesActivity
import com.valrenix.screens.main.MainActivity
import localization.QuizStringResources

class PopupChallengeQuizOverlayDialog : BaseFragment() {

    private var imageView: ImageView? = null

    private var closeButton: ImageButton? = null

    private var mainTitleView: TextView? = null

    private var durationView: TextView? = null

    private var questionsView: TextView? = null

    private var titleView: TextView? = null

    private var subtitleView: TextView? = null

    private var kpView: TextView? = null

    private var levelView: TextView? = null

    private var mainLayout: LinearLayout? = null

    private var challengesLayout: LinearLayout? = null

    /**
     * Copied from the ID_KEY argument in onViewCreated, and empty before then.
     */
    private var challengeId: String = ""

    override fun getTheme(): Int = R.style.popupTheme

    /**
     * Dismisses, then asks a MainActivity host to dispatch its pending fragments; because of the
     * as? cast, the second step does nothing under any other host.
     */
    private fun onMainLayoutClick(view: View) {

        dismiss()

        (activity as? MainActivity)?.let {

            it.dispatchPendingFragments()

        }
    }

    /**
     * Hands the companion's pending challenge to a ChallengesActivity host; nothing happens if no
     * challenge is pending or the host is another activity.
     */
    private fun onChallengesLayoutClick(view: View) {

        dismiss()

        pendingChallenge?.let {

            (activity as? ChallengesActivity)?.onChallengeClicked(it)
        }
    }

    private fun onCloseClick(view: View) {

        dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(
            R.layout.challengeQuizOverlay,
            container,
            false
        )

        imageView = root.findViewById(R.id.imageView)

        closeButton = root.findViewById(R.id.closeButton)

        mainTitleView = root.findViewById(R.id.mainTitle)

        kpView = root.findViewById(R.id.kp)

        levelView = root.findViewById(R.id.level)

        mainLayout = root.findViewById(R.id.mainLayout)

        titleView = root.findViewById(R.id.title)

        challengesLayout = root.findViewById(R.id.challengesLayout)

        subtitleView = root.findViewById(R.id.subtitle)

        durationView = root.findViewById(R.id.duration)

        questionsView = root.findViewById(R.id.questions)

        return root
    }

    /**
     * The pending pair is cleared in each of the three teardown callbacks when it still belongs
     * to this popup and the host is not being recreated, so the companion does not keep the last
     * challenge once this popup is gone.
     */
    override fun onDestroy() {

        super.onDestroy()

        clearPending()
    }

    override fun onDestroyView() {

        super.onDestroyView()

        clearPending()
    }

    override fun onDetach() {

        super.onDetach()

        clearPending()
    }

    private fun clearPending() {

        // During a configuration change the pair is kept, so the recreated popup, which gets the
        // same arguments, still finds it.
        if (activity?.isChangingConfigurations == true) return

        val pending = pendingChallenge ?: return

        // Only the popup whose ID_KEY argument matches the pending challenge may clear it. For
        // example, if popup A was built for id 7 and newInstance then ran for id 9, A's teardown
        // sees "9" != "7" and leaves the newer pair alone. The id is read from arguments, which
        // are set in newInstance, rather than from challengeId, which is filled only once the view
        // exists.
        if (pending.id.toString() != arguments?.getString(ARG_ID_KEY)) return

        pendingChallenge = null

        pendingDetails = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // Every argument is a string. Missing ones fall back to an empty string, except duration,
        // which falls back to "0".
        val kp = arguments?.getString(ARG_KP_KEY) ?: ""

        val title = arguments?.getString(ARG_TITLE_KEY) ?: ""

        val level = arguments?.getString(ARG_LEVEL_KEY) ?: ""

        val mainTitle = arguments?.getString(ARG_MAIN_TITLE_KEY) ?: ""

        kpView?.text = kp

        mainTitleView?.text = mainTitle

        titleView?.text = title

        // The level string is passed as the format argument of the localized LEVEL_TEXT resource.
        levelView?.text = getString(

            QuizStringResources.QuizStringKeys.LEVEL_TEXT,
            level
        )

        val subtitle = arguments?.getString(ARG_SUBTITLE_KEY) ?: ""

        subtitleView?.text = subtitle

        val image = arguments?.getString(ARG_IMAGE_KEY) ?: ""

        // Coil's shared loader loads the image string into the view, cropped to a circle with a
        // crossfade; the request is asynchronous and completes after this method returns.
        imageView?.let {

            it.context.imageLoader.enqueue(
                request = ImageRequest.Builder(it.context)
                    .data(image).target(it)
                    .crossfade(true).transformations(coil.transform.CircleCropTransformation()).build()
            )
        }

        val questionsNumber = arguments?.getString(ARG_QUESTIONS_NUM_KEY) ?: ""

        questionsView?.text = getString(

            QuizStringResources.QuizStringKeys.QUESTIONS_TEXT,
            questionsNumber
        )

        questionsView?.isAllCaps = true

        val duration = arguments?.getString(ARG_DURATION_KEY) ?: "0"

        durationView?.text = getString(

            QuizStringResources.QuizStringKeys.DURATION_TEXT,
            duration
        )

        durationView?.isAllCaps = true

        challengeId = arguments?.getString(ARG_ID_KEY, "") ?: ""

        mainLayout?.setOnClickListener { onMainLayoutClick(it) }

        challengesLayout?.setOnClickListener { onChallengesLayoutClick(it) }

        closeButton?.setOnClickListener { onCloseClick(it) }
    }

    companion object {

        private const val ARG_IMAGE_KEY = "IMAGE_KEY"

        private const val ARG_TITLE_KEY = "TITLE_KEY"

        private const val ARG_LEVEL_KEY = "LEVEL_KEY"

        private const val ARG_DURATION_KEY = "DURATION_KEY"

        private const val ARG_SUBTITLE_KEY = "SUBTITLE_KEY"

        private const val ARG_MAIN_TITLE_KEY = "MAIN_TITLE_KEY"

        private const val ARG_QUESTIONS_NUM_KEY = "QUESTIONS_NUM_KEY"

        private const val ARG_ID_KEY = "ID_KEY"

        private const val ARG_KP_KEY = "KP_KEY"

        // Held until the dialog goes away; used when the challenges layout is clicked
        private var pendingChallenge: Challenge? = null

        private var pendingDetails: ChallengeDetails? = null

        fun newInstance(
            challenge: Challenge,
            details: ChallengeDetails
        ): PopupChallengeQuizOverlayDialog {

            val fragment = PopupChallengeQuizOverlayDialog()

            val args = Bundle()

            // A null question list counts as zero questions.
            val questionsSize = details.questions?.size ?: 0

            // Duration is five per question: 8 questions give "40", and no questions give "0". The
            // value is shown through DURATION_TEXT.
            val duration = questionsSize * 5

            with(args) {

                putString(ARG_TITLE_KEY, challenge.title)

                putString(ARG_IMAGE_KEY, challenge.image)

                putString(ARG_SUBTITLE_KEY, challenge.slogan)

                putString(ARG_ID_KEY, challenge.id.toString())

                putString(ARG_DURATION_KEY, duration.toString())

                putString(ARG_QUESTIONS_NUM_KEY, questionsSize.toString())

                putString(ARG_MAIN_TITLE_KEY, challenge.categoryTitle)

                putString(ARG_LEVEL_KEY, challenge.levelNumber.toString())

                // A challenge with finished == true shows 0 points; false or null shows its
                // knowledgePoints.
                putString(ARG_KP_KEY, if (challenge.finished == true)
                    "0" else "${challenge.knowledgePoints}")
            }
            fragment.arguments = args

            // These companion fields are shared by all instances, so each newInstance call
            // replaces whatever an earlier popup left.
            pendingChallenge = challenge

            pendingDetails = details

            return fragment
        }
    }

}
