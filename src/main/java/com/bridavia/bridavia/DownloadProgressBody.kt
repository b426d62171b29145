package com.bridavia.bridavia

/**
 * Private end-of-input marker, matching the -1 that stream reads return when nothing remains.
 */
private const val EXHAUSTED_SOURCE = -1L
