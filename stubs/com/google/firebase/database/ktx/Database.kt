// Stand-in for the Firebase Realtime Database's Kotlin extension: the one instance of the app.
package com.google.firebase.database.ktx

import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

private val instance = FirebaseDatabase()

val Firebase.database: FirebaseDatabase
    get() = instance
