/*
 * Update-check response whose helpers read only the first data entry, falling back to no cache and
 * empty strings when the list is null or empty.
 */
package com.lorvetor.jsbridge.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ResInfo(
    val status: Int,
    val msg: String,
    @SerializedName(value = "lasttime")
    val lastTime: Long,
    val data: List<Data>?
) {
    /**
     * Only status 0 counts as no update.
     */
    fun noUpdate() = status == 0
    fun useCache(): Boolean {
        val cache = data?.getOrNull(0)?.cache ?: 0
        return cache == 1
    }

    fun getMd5() = data?.getOrNull(0)?.md5 ?: ""
    fun getUrl() = data?.getOrNull(0)?.url ?: ""

    @Keep
    data class Data(
        val cache: Int,
        val id: Int,
        val md5: String,
        val url: String,
        val utype: String?
    )
}
