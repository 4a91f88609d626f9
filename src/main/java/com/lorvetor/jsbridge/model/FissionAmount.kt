/*
 * Holds a status, message and optional count and total, kept from shrinking.
 */
package com.lorvetor.jsbridge.model

import androidx.annotation.Keep

@Keep
data class FissionAmount(
    val status: Int,
    val msg: String,
    val data: Data?
) {
    @Keep
    data class Data(
        val count: Int,
        val total: Int
    )
}
