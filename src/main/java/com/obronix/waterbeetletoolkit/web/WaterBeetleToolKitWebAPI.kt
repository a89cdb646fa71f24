/*
 * Holds one process-wide Retrofit client for the toolkit's web API and forwards each call to it.
 * SetWebAPI must run first: it turns a factory code into a base URL, then builds the client and
 * the RetrofitInterface proxy and stores them in lateinit fields. Until then, every forwarding
 * method and GetWebAPI() throw. A later successful SetWebAPI replaces both objects for all calls
 * that follow.
 */
package com.obronix.waterbeetletoolkit.web

import com.obronix.waterbeetletoolkit.entity.EntityBundleInfo
import com.obronix.waterbeetletoolkit.entity.EntityDefectReason
import com.obronix.waterbeetletoolkit.entity.EntityLoginInfo
import com.obronix.waterbeetletoolkit.entity.EntityQueryLoadingStatus
import com.obronix.waterbeetletoolkit.entity.EntityResult
import com.obronix.waterbeetletoolkit.entity.EntitySubProcess
import com.obronix.waterbeetletoolkit.entity.EntityWorkLine
import com.obronix.waterbeetletoolkit.entity.Region

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object WaterBeetleToolKitWebAPI {

    /**
     * Built by SetWebAPI; GetWebAPI() reads its base URL back from it.
     */
    private lateinit var restAdapter: Retrofit

    /**
     * Lets callers check whether SetWebAPI has succeeded before they use the forwarding methods.
     */
    fun sciWebApiIsNull() : Boolean {
        return !this::sciWebApi.isInitialized
    }

    /**
     * Returns empty when the code is null or is in no region. The regions are tried in the order
     * PH1, PH2, ESP, and the first match wins.
     */
    private fun GetWebAPI(factory: String?) : String{
        var apiUrl = ""
        // A "*" in the factory code selects the alternate port
        val portNo =
            if (factory == null){
                return ""
            }else{
                if (factory.contains("*")) "9666" else "9665"
            }
        // Example: "abc*" gives port 9666, and then the code "abc" is uppercased to "ABC" for the
        // region lookups.
        val factoryCode = factory.replace("*","")
        if (Region.PH1.contains(factoryCode.toUpperCase())) {
            apiUrl = "http://172.28.48.10:"+ portNo + "/"
        }
        else if (Region.PH2.contains(factoryCode.toUpperCase())) {
            apiUrl = "http://192.168.202.71:"+ portNo + "/"
        }
        else if (Region.ESP.contains(factoryCode.toUpperCase())) {
            apiUrl = "http://172.16.0.45:"+ portNo + "/"
        }
        // The JVM property wbt.webapi.host, when set, replaces the region's host; the port stays.
        val host = System.getProperty("wbt.webapi.host")
        // The override applies only after a region has matched, so an unknown factory still gives
        // empty.
        if (!host.isNullOrEmpty() && apiUrl.isNotEmpty()) apiUrl = "http://$host:$portNo/"
        return apiUrl
    }

    fun GetWebAPI() : String {
        return restAdapter.baseUrl().url().toString()
    }

    /**
     * Returns "ok" on success. For an unknown factory it returns an error text and leaves any
     * earlier client in place.
     */
    fun SetWebAPI(factory: String) : String {
        var tempUrl = GetWebAPI(factory)
        if (tempUrl.isEmpty())
            return "<Factory> $factory Not found"
        // Only the connect timeout is set; read and write keep OkHttp's defaults.
        val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
        // Scalars first, so calls that return a String take the server's plain text as it is;
        // every other type falls through to Gson.
        restAdapter = Retrofit.Builder().baseUrl(tempUrl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client.build())
            .build()
        this.sciWebApi = restAdapter.create(RetrofitInterface::class.java)
        return "ok"
    }

    /**
     * Every forwarding method below uses this proxy with no check, so a call made before SetWebAPI
     * throws.
     */
    private lateinit var sciWebApi: RetrofitInterface

    fun checkUser( requestBody: RequestBody): Call<EntityLoginInfo> {
        return sciWebApi.checkUser(requestBody)
    }

    fun getWorkLine(factoryID: String): Call<EntityWorkLine> {
        return sciWebApi.getWorkLine(factoryID)
    }

    fun getDefectReason(subProcess: String): Call<EntityDefectReason> {
        return sciWebApi.getDefectReason(subProcess)
    }

    fun getSubProcess(): Call<EntitySubProcess>{
        return sciWebApi.getSubProcess()
    }

    fun getBundleInfo(bundleNo: String, subProcess: String): Call<EntityBundleInfo> {
        return sciWebApi.getBundleInfo(bundleNo, subProcess)
    }

    fun saveBundleDefect(params: RequestBody): Call<EntityResult> {
        return sciWebApi.saveBundleDefect(params)
    }

    fun SaveBundleReplacement(params: RequestBody): Call<EntityResult> {
        return sciWebApi.SaveBundleReplacement(params)
    }

    fun getBundleLoadStatus(orderID: String): Call<EntityQueryLoadingStatus> {
        return sciWebApi.getBundleLoadStatus(orderID)
    }

    fun UpdateCrashInfo(
        params: RequestBody
    ): Call<String> {
        return sciWebApi.UpdateCrashInfo(params)
    }

    fun SaveBundle(
        factory: String,
        sewingLineID: String,
        subProcessID: String,
        stockType: String,
        scanContent: String
    ): Call<String> {
        // Passes the five values on unchanged. The caller must still execute or enqueue the
        // returned Call.
        return sciWebApi.SaveBundle(factory, sewingLineID, subProcessID, stockType, scanContent)
    }

}
