package com.oa.v2.school.common

/**
 * The device is on a network, but the internet cannot be reached.
 */
class InternetConnectionException(message: String = "No internet connection.") : Exception(message)
