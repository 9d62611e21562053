/*
 * Reads go to the in-memory field, so callers run loadUserId first to fill it from the preferences
 * file. saveUserId and clearUserId set the field before queuing the file write, so both copies end
 * up changed together.
 */
package com.example.hfs3

import android.content.Context

// Holds the logged-in user's id for the whole app; SharedPreferences keep it across restarts.
object AppGlobals {
    private const val PREFS_NAME = "AppGlobals"
    private const val KEY_USER_ID = "currentUserId"

    @JvmField
    var currentUserId: String? = null

    fun getCurrentUserId(): String? {
        return currentUserId
    }

    fun loadUserId(context: Context) {
        currentUserId = prefs(context).getString(KEY_USER_ID, null)
    }

    fun saveUserId(context: Context, userId: String) {
        currentUserId = userId
        // apply() writes to disk in the background, but the field above already holds the new id
        // for readers in this process.
        prefs(context).edit().putString(KEY_USER_ID, userId).apply()
    }

    fun clearUserId(context: Context) {
        currentUserId = null
        prefs(context).edit().remove(KEY_USER_ID).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
