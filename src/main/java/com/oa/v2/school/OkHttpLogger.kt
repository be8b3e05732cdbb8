/*
 * Routes each line OkHttp's logging interceptor emits to the app's log function.
 */
package com.oa.v2.school

import okhttp3.logging.HttpLoggingInterceptor

class OkHttpLogger : HttpLoggingInterceptor.Logger {
    override fun log(message: String) = com.oa.v2.school.common.log(message)
}
