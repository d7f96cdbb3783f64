/*
 * Server reply mapped by Gson. It counts as successful when success is true or status is
 * "success".
 */
package ru.dallatec.model.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ServerResult(
    @SerializedName("success") val success: Boolean? = null,
    @SerializedName("status") val status: String? = null
) : Serializable
