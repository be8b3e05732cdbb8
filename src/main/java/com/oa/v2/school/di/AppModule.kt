/*
 * Provides the objects every feature module draws on. Retrofit and Gson are singletons, so all
 * feature APIs share one client configuration, while the other providers are unscoped and run on
 * each injection.
 */
package com.oa.v2.school.di

import android.app.Application
import android.content.Context
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.oa.v2.school.R
import com.oa.v2.school.data.api.LoginAPI
import dagger.Module
import dagger.Provides
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import javax.inject.Singleton

/**
 * The app-wide objects: the context, JSON, Firebase, and the school server's Retrofit APIs.
 */
@Module
class AppModule {
    /**
     * The Context is the Application, so holders of it never keep an Activity alive.
     */
    @Provides
    fun context(app: Application): Context = app

    /**
     * This single Gson instance is also the one Retrofit's converter uses.
     */
    @Provides
    @Singleton
    fun gson() = Gson()

    /**
     * Unscoped, so every injection creates a new JsonParser.
     */
    @Provides
    fun parser() = JsonParser()

    @Provides
    fun remoteConfig(): FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    @Provides
    fun database(): FirebaseDatabase = FirebaseDatabase.getInstance()

    /**
     * The base URL comes from R.string.domain. Retrofit rejects a base URL that does not end in
     * "/".
     */
    @Provides
    @Singleton
    fun retrofit(context: Context, gson: Gson): Retrofit = Retrofit.Builder()
            .baseUrl(context.getString(R.string.domain))
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

    /**
     * Each injection creates a new LoginAPI proxy over the shared Retrofit.
     */
    @Provides
    fun loginAPI(retrofit: Retrofit): LoginAPI = retrofit.create(LoginAPI::class.java)
}
