// Stand-in for the Customer.io in-app messaging module: it keeps the configuration handed to it.
package io.customer.messaginginapp

import io.customer.messaginginapp.type.InAppEventListener
import io.customer.sdk.CustomerIOModule

class ModuleMessagingInApp(val moduleConfig: MessagingInAppModuleConfig) : CustomerIOModule

class MessagingInAppModuleConfig private constructor(val eventListener: InAppEventListener?) {
    class Builder {
        private var eventListener: InAppEventListener? = null

        fun setEventListener(listener: InAppEventListener) = apply { eventListener = listener }

        fun build() = MessagingInAppModuleConfig(eventListener)
    }
}
