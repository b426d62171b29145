package com.bridavia.bridavia

/**
 * Compile-time constant, so readers inline it; changing it needs dependents rebuilt.
 */
const val PARTNER = true
