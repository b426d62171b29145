// Stand-in for Firebase Remote Config: fetchAndActivate() takes the project's "remoteConfig"
// parameters; a key that isn't there reads as "" or 0, as the real service answers.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.ktx.Firebase

import org.json.JSONObject

class FirebaseRemoteConfig internal constructor() {
    private var activated = JSONObject()

    fun fetchAndActivate(): Task<Boolean> {
        activated = Firebase.project().getJSONObject("remoteConfig")
        // This is always true and finished at once, while real Remote Config answers later and can
        // return false.
        return Tasks.forResult(true)
    }

    fun getString(key: String): String = activated.optString(key)

    fun getLong(key: String): Long = activated.optLong(key)
}
