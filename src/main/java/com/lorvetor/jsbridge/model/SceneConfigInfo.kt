/*
 * Response that maps the scene_id and popup_id JSON keys into scenes, each holding a list of popup
 * ids.
 */
package com.lorvetor.jsbridge.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SceneConfigInfo(
    val status: Int,
    val msg: String,
    val data: List<Data>?
) {
    @Keep
    data class Data(
        @SerializedName("scene_id")
        val sceneId: String,
        @SerializedName("popup_id")
        val popupIds: List<String>
    )
}
