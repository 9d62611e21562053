/*
 * Shares one OkHttpClient across the app and sends JSON POST requests without blocking the caller.
 * Results arrive through the given OkHttp callback.
 */
package com.example.hfs3

import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object NetworkClient {
    val client = OkHttpClient()

    fun post(url: String, json: String, callback: Callback) {
        val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), json)
        val request = Request.Builder()
            .url(url)
            .post(body)
            .build()

        // enqueue runs the call on OkHttp's own threads and returns at once.
        client.newCall(request).enqueue(callback)
    }
}
