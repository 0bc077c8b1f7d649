/*
 * Shows one zoomable image whose address or data comes in the launching intent. Coil loads it with
 * a crossfade and a placeholder. The close button finishes the activity, which removes the task
 * with transitions suppressed and logs before and after.
 */
package com.valrenix.screens.story

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import coil.Coil
import coil.request.ImageRequest
import com.jsibbold.zoomage.ZoomageView
import com.dalrovia.commons.extensions.configure
import com.dalrovia.commons.logging.Console
import screens.R

class ImageActivity : AppCompatActivity() {

    override fun finish() {

        val finishMessage = "ACTIVITY Activity = '${ImageActivity::class.java.simpleName}' " +
                ":: TERMINATE :: FINISH"

        Console.log("$finishMessage START")

        overridePendingTransition(0, 0)
        finishAndRemoveTask()
        overridePendingTransition(0, 0)

        Console.log("$finishMessage END")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_image)

        configure()

        // With no string under EXTRA_IMAGE_KEY, no request is made and the zoom view keeps
        // whatever the layout gives it.
        val message = intent.extras?.getString(EXTRA_IMAGE_KEY)
        message?.let {

            val imageView = findViewById<ZoomageView>(R.id.zoomable_image)

            val loader = Coil.imageLoader(imageView.context)
            val request = ImageRequest.Builder(imageView.context)
                .data(it)
                .target(imageView)
                .crossfade(true)
                .placeholder(com.valrenix.design.R.drawable.image_placeholder)
                .build()

            // enqueue returns at once, so onCreate does not wait for the download. Coil then puts
            // the image into the view when it arrives, replacing the placeholder.
            loader.enqueue(request)
        }

        findViewById<LinearLayout>(R.id.close_button).setOnClickListener {

            finish()
        }
    }

    companion object {

        const val EXTRA_IMAGE_KEY = "IMAGE_KEY"
    }
}
