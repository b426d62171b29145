// Stand-in for Firebase's Kotlin entry point. The services read what the Firebase project would hold,
// its Remote Config parameters and its database tree, from one JSON file: stubs/firebase.json, or the
// file that the system property firebase.project names.
package com.google.firebase.ktx

import java.io.File

import org.json.JSONObject

object Firebase {
    internal fun project(): JSONObject =
        JSONObject(File(System.getProperty("firebase.project", "stubs/firebase.json")).readText())
}
