// Stand-in for the Customer.io SDK's client: build() makes the instance that instance() returns, with the
// modules handed to the Builder; identify() stores the identifier on the device, in the application's
// SharedPreferences, where sitePreferenceRepository reads it back.
package io.customer.sdk

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import io.customer.sdk.data.model.Region
import io.customer.sdk.util.CioLogLevel

interface CustomerIOModule

class CustomerIO private constructor(application: Application, val modules: List<CustomerIOModule>) {
    val diGraph = DiGraph(application.getSharedPreferences("customerio", Context.MODE_PRIVATE))

    /**
     * Only stores the identifier and drops the attributes, while the real client also sends both
     * to Customer.io.
     */
    fun identify(identifier: String, attributes: Map<String, Any> = emptyMap()) {
        diGraph.sitePreferenceRepository.saveIdentifier(identifier)
    }

    class DiGraph(preferences: SharedPreferences) {
        val sitePreferenceRepository = SitePreferenceRepository(preferences)
    }

    class SitePreferenceRepository(private val preferences: SharedPreferences) {
        fun getIdentifier(): String? = preferences.getString("identifier", null)

        fun saveIdentifier(identifier: String) = preferences.edit().putString("identifier", identifier).apply()
    }

    class Builder(siteId: String, apiKey: String, region: Region, private val application: Application) {
        private val modules = mutableListOf<CustomerIOModule>()

        /**
         * These setters ignore their argument, while in Customer.io they switch tracking on or off
         * and set the log level.
         */
        fun autoTrackScreenViews(enabled: Boolean) = this

        fun autoTrackDeviceAttributes(enabled: Boolean) = this

        fun setLogLevel(level: CioLogLevel) = this

        fun addCustomerIOModule(module: CustomerIOModule) = apply { modules.add(module) }

        fun build() = CustomerIO(application, modules).also { instance = it }
    }

    companion object {
        private var instance: CustomerIO? = null

        fun instance(): CustomerIO = checkNotNull(instance) { "CustomerIO is not built" }
    }
}
