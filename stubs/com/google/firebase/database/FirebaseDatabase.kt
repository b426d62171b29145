// Stand-in for the Firebase Realtime Database: a reference reads its path from the project's
// "database" tree; a path that isn't there reads as null, as the real service answers.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase

import org.json.JSONObject

class FirebaseDatabase internal constructor() {
    fun getReference(path: String) = DatabaseReference(path)
}

class DatabaseReference internal constructor(private val path: String) {
    fun get(): Task<DataSnapshot> {
        var node: Any? = Firebase.project().getJSONObject("database")
        for (key in path.split("/").filter { it.isNotEmpty() }) {
            node = (node as? JSONObject)?.opt(key)
        }
        // Returns a task that has already finished, while the real database answers later over the
        // network.
        return Tasks.forResult(DataSnapshot(node))
    }
}

class DataSnapshot internal constructor(val value: Any?)
