package com.oa.v2.school.data.common

/**
 * What the feed repositories share: which feed a class id or event id names, as the server's type
 * and as the table the cache keeps that feed's posts under. A class id wins over an event id; with
 * neither it is the newsfeed.
 */
open class BaseRepo {

    fun getType(cId: Long?, eId: Long?): String = when {
        cId != null -> "classfeed"
        eId != null -> "eventfeed"
        else -> "home"
    }

    fun getTable(cId: Long?, eId: Long?): String = when {
        cId != null -> "class_$cId"
        eId != null -> "event_$eId"
        else -> "home"
    }
}
