/*
 * Wraps a private SharedPreferences file of string values; getString passes the stored value
 * through toString, and setString writes asynchronously through apply.
 */
package com.dp.sleeptimer

import android.content.Context
import android.content.SharedPreferences

class Settings(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("prefs_name", Context.MODE_PRIVATE)
    fun getString(key: String, defValue: String): String = prefs.getString(key, defValue).toString()
    fun setString(key: String, str: String) = prefs.edit().putString(key, str).apply()
}
