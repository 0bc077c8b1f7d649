package com.valrenix.screens.story

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalrovia.commons.extensions.configure
import com.dalrovia.commons.logging.Console
import screens.R

 class CopyrightActivity : AppCompatActivity() {

    override fun finish() {

        val finishMessage = "ACTIVITY Activity = '${CopyrightActivity::class.java.simpleName}' " +
                ":: TERMINATE :: FINISH"

        Console.log("$finishMessage START")

        // Zero transitions are set on both sides of finishAndRemoveTask, so the screen closes with
        // no animation.
        overridePendingTransition(0, 0)
        finishAndRemoveTask()
        overridePendingTransition(0, 0)

        Console.log("$finishMessage END")
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_copyright)

        configure()

        var imageCopyrightValue = intent.extras?.let {

            it.getString(EXTRA_IMAGE_COPYRIGHT_KEY)
        }

        imageCopyrightValue?.let {

            findViewById<TextView>(R.id.copyright_value).text = it
        }

        val copyrightMessage = getString(strings.R.string.copyright_notice)

        findViewById<TextView>(R.id.copyright_message).text = copyrightMessage

        findViewById<LinearLayout>(R.id.close_button).setOnClickListener {

            finish()
        }

        // Because the container is also clickable, a tap anywhere on it closes the screen, not
        // only a tap on the button.
        findViewById<LinearLayout>(R.id.copyright_container).setOnClickListener {

            finish()
        }
    }

    companion object {

        const val EXTRA_IMAGE_COPYRIGHT_KEY = "IMAGE_COPYRIGHT_KEY"
    }
}
