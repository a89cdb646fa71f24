/*
 * Declares the server's HTTP endpoints as a Retrofit interface, from which Retrofit builds the
 * implementation. Each method returns a Call that has not yet been sent. The reply body is read
 * into an entity class, or kept as plain text for the String methods.
 */
package com.obronix.waterbeetletoolkit.web

import com.obronix.waterbeetletoolkit.entity.EntityBundleInfo
import com.obronix.waterbeetletoolkit.entity.EntityDefectReason
import com.obronix.waterbeetletoolkit.entity.EntityLoginInfo
import com.obronix.waterbeetletoolkit.entity.EntityQueryLoadingStatus
import com.obronix.waterbeetletoolkit.entity.EntityResult
import com.obronix.waterbeetletoolkit.entity.EntitySubProcess
import com.obronix.waterbeetletoolkit.entity.EntityWorkLine

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface RetrofitInterface {
    /**
     * The caller builds and encodes the RequestBody itself. No header or content type is added
     * here.
     */
    @POST("api/Token/CheckUser")
    fun checkUser(@Body params: RequestBody): Call<EntityLoginInfo>

    /**
     * Retrofit puts the argument in place of {FactoryID} in the path, URL-encoding it.
     */
    @GET("api/SetFactoryWorkLine/GetWorkLine/{FactoryID}")
    fun getWorkLine(@Path("FactoryID") factoryID: String): Call<EntityWorkLine>

    @GET("api/BundleScan/GetDefectReason")
    fun getDefectReason(
        @Query("subProcess") subProcess: String
    ): Call<EntityDefectReason>

    @GET("api/BundleScan/GetSubProcess")
    fun getSubProcess(): Call<EntitySubProcess>

    @GET("api/BundleScan/GetBundleInfo/{bundleNo}/{subProcess}")
    fun getBundleInfo(
        @Path("bundleNo") bundleNo: String,
        @Path("subProcess") subProcess: String
    ): Call<EntityBundleInfo>

    @POST("api/BundleScan/SaveBundleDefect")
    fun saveBundleDefect(
        @Body params: RequestBody
    ): Call<EntityResult>

    @POST("api/BundleScan/SaveBundleReplacement")
    fun SaveBundleReplacement(
        @Body params: RequestBody
    ): Call<EntityResult>

    @GET("api/QueryLoadStatus/GetBundleLoadStatus/{orderID}")
    fun getBundleLoadStatus(
        @Path("orderID") orderID: String
    ): Call<EntityQueryLoadingStatus>

    /**
     * The reply is kept as a raw String rather than parsed into an entity.
     */
    @POST("api/Utility/UpdateCrashInfo")
    fun UpdateCrashInfo(
        @Body params: RequestBody
    ): Call<String>

    /**
     * All five values go as query parameters on a POST with no body. The text reply relies on the
     * scalars converter that WaterBeetleToolKitWebAPI registers.
     */
    @POST("api/BundleScan/SaveBundle")
    fun SaveBundle(
        @Query("factory") factory: String,
        @Query("sewingLineID") sewingLineID: String,
        @Query("subProcessID") subProcessID: String,
        @Query("stockType") stockType: String,
        @Query("scanContent") scanContent: String
    ): Call<String>
}
