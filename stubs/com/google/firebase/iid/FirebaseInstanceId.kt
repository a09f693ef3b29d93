// Stand-in for Firebase Instance ID, which needs Google Play services and Google's servers:
// only the members this app calls. The token is made once per app instance.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult(val token: String)

class FirebaseInstanceId private constructor() {
    val token: String = UUID.randomUUID().toString()

    // Set by a test to make the fetch fail, as it does when Google's servers can't be reached
    var failure: Exception? = null

    val instanceId: Task<InstanceIdResult>
        get() = failure?.let { Tasks.forException<InstanceIdResult>(it) } ?: Tasks.forResult(InstanceIdResult(token))

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance
    }
}
