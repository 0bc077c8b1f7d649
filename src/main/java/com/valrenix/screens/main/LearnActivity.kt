package com.valrenix.screens.main

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.R
import app.async.ResultHandler
import com.google.android.material.tabs.TabLayout
import com.dalrovia.commons.extensions.runOnUi
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.api.managers.learn.LearnManager
import com.valrenix.api.models.content.BucketData
import com.valrenix.navigation.TabNavigator
import com.valrenix.screens.main.learn.HowItWorksActivity
import com.valrenix.screens.main.learn.LearnTextProvider
import strings.QuizStringResources

/**
 * The learn tab: how many answered questions are due for review now, and how many come back
 * after 7, 14 and 30 days. The review itself runs in LearnQuizActivity.
 */
class LearnActivity : HomeBaseActivity() {

    private var loadingView: View? = null
    private var statusText: TextView? = null
    private var countText: TextView? = null
    private var badgeImage: ImageView? = null
    private var period7Count: TextView? = null
    private var period14Count: TextView? = null
    private var period30Count: TextView? = null
    private var startButton: LinearLayout? = null

    private val countsCallback = object : ResultHandler<BucketData?> {

        override fun onSuccess(data: BucketData?) {

            runOnUi {

                // A null answer keeps the counts already shown.
                data?.let { showCounts(it) }

                loadingView?.visibility = View.GONE
            }
        }

        override fun onError(error: Throwable) {

            Console.error(error)

            runOnUi { loadingView?.visibility = View.GONE }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_learn)

        loadingView = findViewById(R.id.learn_loading)
        statusText = findViewById(R.id.learn_status_text)
        countText = findViewById(R.id.learn_count_text)
        badgeImage = findViewById(R.id.learn_badge_image)
        period7Count = findViewById(R.id.period_7_count)
        period14Count = findViewById(R.id.period_14_count)
        period30Count = findViewById(R.id.period_30_count)
        startButton = findViewById(R.id.learn_start_button)

        findViewById<TextView>(R.id.learn_hint_text).text = LearnTextProvider.getHintText(this)

        findViewById<TextView>(R.id.period_7_text).text =
            getString(QuizStringResources.QuizStringKeys.period_format, 7)

        findViewById<TextView>(R.id.period_14_text).text =
            getString(QuizStringResources.QuizStringKeys.period_format, 14)

        findViewById<TextView>(R.id.period_30_text).text =
            getString(QuizStringResources.QuizStringKeys.period_format, 30)

        startButton?.setOnClickListener { startActivity(Intent(this, LearnQuizActivity::class.java)) }

        findViewById<LinearLayout>(R.id.how_it_works_button).setOnClickListener {

            startActivity(Intent(this, HowItWorksActivity::class.java))
        }

        // The counts stored by the last fetch are shown until the server answers.
        showCounts(LearnManager.obtain().getQuestionsPerBucket(true, false) ?: BucketData())
    }

    override fun onResume() {

        super.onResume()

        TabNavigator.setupTabNavigation(3, findViewById<TabLayout>(R.id.tab_layout), this)

        loadingView?.visibility = View.VISIBLE

        // The progress (hearts) is refreshed first; ContentCallback then calls
        // onContentLoadFinished, which fetches the counts.
        ContentManager.supply().getProgress("LearnActivity.onResume", ContentCallback(this), false)
    }

    /**
     * Called once the progress load ends, whether it succeeded or failed. The loading view goes
     * when the counts arrive.
     */
    fun onContentLoadFinished() {

        LearnManager.obtain().fetchQuestionCounts(countsCallback)
    }

    private fun showCounts(data: BucketData) {

        statusText?.text = LearnTextProvider.getStatusLabel(this, data.due)
        countText?.text = LearnTextProvider.getCountLabel(this, data.due)
        badgeImage?.setImageResource(LearnTextProvider.getBadgeResId(data.due))

        period7Count?.text = data.days7.toString()
        period14Count?.text = data.days14.toString()
        period30Count?.text = data.days30.toString()

        // With nothing due there is no review to start.
        startButton?.isEnabled = data.due > 0
    }
}
