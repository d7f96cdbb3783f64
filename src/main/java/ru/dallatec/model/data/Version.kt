/*
 * Minimum-version reply mapped by Gson: the required version, a forced-update flag from is_force,
 * and an optional contact email.
 */
package ru.dallatec.model.data

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Version(
    @SerializedName("version") val version: String,
    @SerializedName("is_force") val isForced: Boolean,
    @SerializedName("contact_email") val email: String? = null
) : Serializable
