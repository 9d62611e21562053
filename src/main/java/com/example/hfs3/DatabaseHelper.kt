package com.example.hfs3

import android.content.Context

// Login creates it; the app's data is kept on the server, so nothing is stored here yet.
class DatabaseHelper(private val context: Context)
