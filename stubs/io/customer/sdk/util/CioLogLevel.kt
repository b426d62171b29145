// Stand-in for the Customer.io SDK's log levels.
package io.customer.sdk.util

/**
 * This has only DEBUG, while Customer.io also has NONE, ERROR and INFO.
 */
enum class CioLogLevel { DEBUG }
