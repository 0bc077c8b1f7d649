package com.dalrovia.commons.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import coil.Coil
import coil.request.ImageRequest
import coil.transform.RoundedCornersTransformation
import com.dalrovia.commons.logging.Console

/*
Messages
 */

fun Context.toast(message: String) = AsyncExecutor.toast(this, message)

fun Context.toast(@StringRes message: Int) = AsyncExecutor.toast(this, getString(message))

fun Context.toastMessage(message: String) = AsyncExecutor.toast(this, message)

/**
 * A message the user should have time to read: a long toast.
 */
fun Context.showMessage(message: String) = AsyncExecutor.onUiThread {

    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}

fun Activity.hideKeyboard(view: View) = AsyncExecutor.hideKeyboard(this, view)

fun openUrl(context: Context, url: String) {

    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/*
Screens and dialogs
 */

/**
 * Shows a dialog from the UI thread and then reports it shown; nothing happens once the activity
 * is finishing or destroyed, since a dialog can no longer be attached then.
 */
fun Activity.presentDialog(show: () -> Unit, onPresented: () -> Unit) = runOnUiThread {

    if (isFinishing || isDestroyed) {

        Console.warning("Present dialog :: SKIPPED :: Activity '${javaClass.simpleName}' is gone")

        return@runOnUiThread
    }

    show()
    onPresented()
}

/**
 * A dialog fragment's window spans the screen with a transparent background, so the fragment's
 * own layout draws the visible card.
 */
fun adjustDialog(fragment: DialogFragment) {

    fragment.dialog?.window?.let { window ->

        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
}

/**
 * Called by BaseFragment when it starts.
 */
fun handleFragment(fragment: DialogFragment) = adjustDialog(fragment)

/**
 * A screen of its own (image viewer, notices): no action bar.
 */
fun Activity.configure() {

    (this as? AppCompatActivity)?.supportActionBar?.hide()
}

/**
 * The id of the animation resource with that name, or 0 when there is none.
 */
fun getAnimationResource(context: Context, name: String): Int =
    context.resources.getIdentifier(name, "anim", context.packageName)

fun dpToPx(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

/*
Views
 */

fun TextView.applyText(value: String?) {

    text = value
}

fun TextView.setStyledText(value: StyledText) {

    text = value.toCharSequence()
}

/**
 * Loads the image at the address into the view with rounded corners (radius in px).
 */
fun ImageView.load(imageUrl: String?, cornerRadius: Int) = loadImage(imageUrl, cornerRadius, false)

fun ImageView.loadImage(url: String?, radius: Int, crossfade: Boolean) {

    val builder = ImageRequest.Builder(context)
        .data(url)
        .crossfade(crossfade)
        .target(this)

    if (radius > 0) builder.transformations(RoundedCornersTransformation(radius.toFloat()))

    Coil.imageLoader(context).enqueue(builder.build())
}
