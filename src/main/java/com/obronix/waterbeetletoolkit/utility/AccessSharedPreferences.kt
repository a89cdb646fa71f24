/*
 * Keeps one process-wide handle to the private "WBTSet" preferences file, which
 * setSharedPreferences must open before setValue or getValue use pref.
 */
package com.obronix.waterbeetletoolkit.utility

import android.content.Context
import android.content.SharedPreferences

object AccessSharedPreferences {
    lateinit var pref : SharedPreferences

    fun setSharedPreferences(context: Context) {
        pref = context.getSharedPreferences("WBTSet", Context.MODE_PRIVATE)
    }
    fun sharedPreferencesIsNull() : Boolean { return ::pref.isInitialized.not() }
    fun setValue(key: String, value : String): Boolean {
        // commit writes synchronously and returns whether the write reached storage.
        return pref.edit().putString(key, value).commit()
    }
    fun getValue(key: String): String?{
        // A missing key yields an empty string rather than null.
        return pref.getString(key, "")
    }
}
