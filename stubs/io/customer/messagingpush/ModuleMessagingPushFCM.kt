// Stand-in for the Customer.io push module: it keeps the configuration handed to it.
package io.customer.messagingpush

import io.customer.messagingpush.data.communication.CustomerIOPushNotificationCallback
import io.customer.sdk.CustomerIOModule

class ModuleMessagingPushFCM(val moduleConfig: MessagingPushModuleConfig) : CustomerIOModule

class MessagingPushModuleConfig private constructor(val notificationCallback: CustomerIOPushNotificationCallback?) {
    class Builder {
        private var notificationCallback: CustomerIOPushNotificationCallback? = null

        fun setNotificationCallback(callback: CustomerIOPushNotificationCallback) = apply { notificationCallback = callback }

        /**
         * This ignores its argument, while in Customer.io it lets push links open other apps.
         */
        fun setRedirectDeepLinksToOtherApps(redirect: Boolean) = this

        fun build() = MessagingPushModuleConfig(notificationCallback)
    }
}
