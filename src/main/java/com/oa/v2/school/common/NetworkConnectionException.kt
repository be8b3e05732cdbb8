package com.oa.v2.school.common

/**
 * The device is not connected to any network.
 */
class NetworkConnectionException(message: String = "No network connection.") : Exception(message)
