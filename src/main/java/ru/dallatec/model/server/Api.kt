/*
 * Declares the Retrofit endpoints: a GET for the minimum version per platform, and two
 * form-encoded POSTs that save a push token, one for each push service.
 */
package ru.dallatec.model.server

import io.reactivex.Single

import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

import ru.dallatec.model.data.ServerResult
import ru.dallatec.model.data.Version

/**
 * Keeps Map<String, Any> as Map<String, Object> in the generated signatures, because Retrofit
 * rejects wildcard types such as FieldMap's Map<String, ? extends Object>.
 */
@JvmSuppressWildcards
interface Api {

    @GET("platforms/get-min-version")
    fun getVersion(@Query("platform") platform: String): Single<Version>

    @POST("api/firebase/save_token")
    @FormUrlEncoded
    fun sendFirebaseToken(@FieldMap parameters: Map<String, Any>): Single<ServerResult>

    @POST("api/huawei/save_token")
    @FormUrlEncoded
    fun sendHMSToken(@FieldMap parameters: Map<String, Any>): Single<ServerResult>
}
