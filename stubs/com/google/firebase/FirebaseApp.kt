/*
 * Stand-in for Firebase's FirebaseApp (Google's client library, which needs Google Play services
 * and is not served here): keeps the application context for the other Firebase stand-ins.
 */
package com.google.firebase

import android.content.Context
import android.util.Log

object FirebaseApp {
    lateinit var context: Context

    fun initializeApp(context: Context) {
        this.context = context.applicationContext
        Log.i("Firebase", "initializeApp")
    }
}
