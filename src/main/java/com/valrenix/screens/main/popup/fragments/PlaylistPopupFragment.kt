package com.valrenix.screens.main.popup.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import app.async.ResultHandler
import com.dalrovia.commons.activity.BaseFragment
import com.dalrovia.commons.logging.Console
import com.valrenix.api.managers.content.ContentManager
import com.valrenix.design.ResourceIds
import localization.QuizStringResources
import java.util.UUID

/**
 * Shown when a playlist is finished. Tapping like or dislike sends that vote and then closes the
 * popup.
 */
class PlaylistPopupFragment : BaseFragment() {

    companion object {

        private const val pointsKey = "POINTS_KEY"
        private const val playlistUuidKey = "PLAYLIST_UUID_KEY"
        private const val playlistCountKey = "PLAYLIST_COUNT_KEY"

        fun newInstance(
            playlistId: String,
            playlistCount: Int,
            points: Int
        ): PlaylistPopupFragment {

            val instance = PlaylistPopupFragment()
            val bundle = Bundle()
            bundle.putInt(pointsKey, points)
            bundle.putString(playlistUuidKey, playlistId)
            bundle.putInt(playlistCountKey, playlistCount)
            instance.arguments = bundle

            Console.log(
                "Created playlist finished popup new instance :: Hash code = ${instance.hashCode()}"
            )

            return instance
        }
    }

    private var pointsText: TextView? = null
    private var likeButton: LinearLayout? = null
    private var dislikeButton: LinearLayout? = null

    /**
     * These callbacks only log the outcome, and nothing in the popup waits for them, so the popup
     * can close before the request finishes. If an error has no message, the logged text is
     * "null".
     */
    class LikeCallback : ResultHandler<Unit> {

        override fun onError(error: Throwable) {
            Console.error(error.message.toString())
        }

        override fun onSuccess(value: Unit) {
            Console.info("Like Playlist Completed")
        }
    }

    class DislikeCallback : ResultHandler<Unit> {

        override fun onError(error: Throwable) {
            Console.error(error.message.toString())
        }

        override fun onSuccess(value: Unit) {
            Console.info("Dislike Playlist Completed")
        }
    }

    /**
     * A like is reported through finishPlaylist. The request is sent first and the popup closes
     * right after, without waiting for the result.
     */
    private fun likePlaylist(playlistUuid: String?, popup: PlaylistPopupFragment, v: View) {

        // UUID.fromString throws IllegalArgumentException when the text is not a valid UUID.
        UUID.fromString(playlistUuid).let {

            ContentManager.FACTORY.supply().finishPlaylist(it, LikeCallback())
        }

        popup.dismiss()
    }

    private fun dislikePlaylist(playlistUuid: String?, popup: PlaylistPopupFragment, v: View) {

        UUID.fromString(playlistUuid).let {

            ContentManager.FACTORY.supply().dislikePlaylist(it, DislikeCallback())
        }

        popup.dismiss()
    }

    override fun getTheme(): Int = ResourceIds.StyleIds.popup_dialog

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?):
    View? {

        return inflater.inflate(
            ResourceIds.StringIds.popup_playlist_finished,
            container,
            false
        ).also { v ->


            dislikeButton = v.findViewById(ResourceIds.ValueResources.dislike_button)
            likeButton = v.findViewById(ResourceIds.ValueResources.like_button)

            pointsText = v.findViewById(ResourceIds.ValueResources.points_text)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        var playlistUuid: String? = null
        var points: Int? = null
        var playlistCount: Int? = null

        arguments?.also { b ->

            playlistUuid = b.getString(playlistUuidKey)
            // A missing count falls back to 0.
            points = b.getInt(pointsKey, 0)
            playlistCount = b.getInt(playlistCountKey, 0)
        }

        // The format takes the playlist count first and the points second.
        pointsText?.text = getString(
            QuizStringResources.QuizStringKeys.playlist_finished_points,
            playlistCount.toString(),
            points.toString()
        )

        likeButton?.setOnClickListener { v -> likePlaylist(playlistUuid, this, v) }
        dislikeButton?.setOnClickListener { v -> dislikePlaylist(playlistUuid, this, v) }
    }
}
