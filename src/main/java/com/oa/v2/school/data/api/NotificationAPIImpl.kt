/*
 * Sends notification requests by publishing JSON payloads through the application's publish method
 * and returns the replies from a shared subject. Each method builds a payload with the client id,
 * an audience type derived from auth and a user key built from MD5 hashes of uid and auth. It
 * publishes that payload to a method-specific topic. It then returns the matching subject with a
 * 10-second timeout, a success mapper and an error mapper. getNotifList reads
 * NotifItemModel.subject, while the count, tab-seen and mark-all-read calls all read
 * NotifCount.subject, so their replies share one stream.
 */
package com.oa.v2.school.data.api

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.getUserType
import com.oa.v2.school.common.log
import com.oa.v2.school.common.toMD5
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.common.ResponseListAPI
import com.oa.v2.school.data.model.NotifCount
import com.oa.v2.school.data.model.NotifItemModel

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

import javax.inject.Inject

class NotificationAPIImpl @Inject constructor(
    private val context: Context,
    private val gson: Gson
) : NotificationAPI {

  override fun getNotifList(uid: Long?, auth: Int?, request: Int?): Observable<ResponseListAPI<NotifItemModel>> {
    val jsonObject = JsonObject().also {
      it.addProperty("client_id", AppDelegate.clientId)
      it.addProperty("aud_type", "nsp_pt6z/" + getUserType(auth))
      // A null uid puts the text "null" after the prefix, and a null auth is hashed as the string
      // "null", because toString on a null Int? returns that text.
      it.addProperty("user_key", "nsp_pt6z/" + uid?.toString()?.toMD5() + "-" + auth.toString().toMD5())
      it.addProperty("request", request)
    }
    // Only this method logs its payload before publishing.
    log(jsonObject)
    (context.applicationContext as AppDelegate).publish("getnotifications_nsp_pt6z/", jsonObject.toString())
    // If no item arrives within 10 seconds of subscription or of the previous item, the timeout
    // error goes through NotifListErrorMapper, which supplies the stream to continue with.
    return NotifItemModel
        .subject
        .timeout(10, TimeUnit.SECONDS)
        .flatMap(NotifListMapper)
        .onErrorResumeNext(NotifListErrorMapper)
  }

  override fun getNotifCount(uid: Long?, auth: Int?): Observable<ResponseAPI<Int>> {
    val jsonObject = JsonObject().also {
      it.addProperty("client_id", AppDelegate.clientId)
      it.addProperty("aud_type", "nsp_pt6z/" + getUserType(auth))
      it.addProperty("user_key", "nsp_pt6z/" + uid?.toString()?.toMD5() + "-" + auth.toString().toMD5())
      // Here request is fixed at 1, whereas getNotifList takes it from the caller.
      it.addProperty("request", 1)
    }
    (context.applicationContext as AppDelegate).publish("getnotifications_nsp_pt6z/", jsonObject.toString())
    return NotifCount
        .subject
        .timeout(10, TimeUnit.SECONDS)
        .flatMap(NotifCountMapper)
        .onErrorResumeNext(NotifCountErrorMapper)
  }

  override fun tabSeen(uid: Long?, auth: Int?, ids: List<Long>?): Observable<ResponseAPI<Int>> {
    val jsonObject = JsonObject()
    val arr = JsonArray()
    jsonObject.also {
      it.addProperty("client_id", AppDelegate.clientId)
      it.addProperty("aud_type", "nsp_pt6z/" + getUserType(auth))
      it.addProperty("user_key", "nsp_pt6z/" + uid?.toString()?.toMD5() + "-" + auth.toString().toMD5())
    }
    // A null ids list still sends nkeys, as an empty array.
    ids?.forEach { n -> arr.add(n) }
    jsonObject.add("nkeys", arr)
    (context.applicationContext as AppDelegate).publish("tab_seen_nsp_pt6z/", jsonObject.toString())
    return NotifCount
        .subject
        .timeout(10, TimeUnit.SECONDS)
        .flatMap(TabSeenMapper)
        .onErrorResumeNext(TabSeenErrorMapper)
  }

  override fun markAllAsRead(uid: Long?, auth: Int?): Observable<ResponseAPI<Int>> {
    val jsonObject = JsonObject().also {
      it.addProperty("client_id", AppDelegate.clientId)
      it.addProperty("aud_type", "nsp_pt6z/" + getUserType(auth))
      it.addProperty("user_key", "nsp_pt6z/" + uid?.toString()?.toMD5() + "-" + auth.toString().toMD5())
    }
    (context.applicationContext as AppDelegate).publish("mark_all_read_nsp_pt6z/", jsonObject.toString())
    // The mark-all-read reply is read from the same NotifCount subject as the count and tab-seen
    // calls, and only the mapper tells them apart.
    return NotifCount
        .subject
        .timeout(10, TimeUnit.SECONDS)
        .flatMap(MarkAllReadMapper)
        .onErrorResumeNext(MarkAllReadErrorMapper)
  }
}
