// Stand-in for the Customer.io push module's parsed push.
package io.customer.messagingpush.data.model

class CustomerIOParsedPushPayload(val deepLink: String?)
