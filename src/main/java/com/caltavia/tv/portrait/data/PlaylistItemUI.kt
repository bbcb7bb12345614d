package com.caltavia.tv.portrait.data

import java.io.Serializable

/**
 * One playlist entry. Serializable so that a playlist can be handed to MainActivity in its Intent.
 */
data class PlaylistItemUI(
    val type: String,
    val url: String,
    val localPath: String?
) : Serializable
