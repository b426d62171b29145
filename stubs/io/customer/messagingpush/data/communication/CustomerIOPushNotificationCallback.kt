// Stand-in for the Customer.io push module's callback: by default a composed notification is left
// as it is, and a push opens no task stack of the app's own.
package io.customer.messagingpush.data.communication

import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import io.customer.messagingpush.data.model.CustomerIOParsedPushPayload

interface CustomerIOPushNotificationCallback {
    fun createTaskStackFromPayload(context: Context, payload: CustomerIOParsedPushPayload): TaskStackBuilder? = null

    fun onNotificationComposed(payload: CustomerIOParsedPushPayload, builder: NotificationCompat.Builder) {}
}
