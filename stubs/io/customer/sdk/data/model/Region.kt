// Stand-in for the Customer.io SDK's data centre regions.
package io.customer.sdk.data.model

/**
 * This has only EU, while Customer.io also has US.
 */
enum class Region { EU }
