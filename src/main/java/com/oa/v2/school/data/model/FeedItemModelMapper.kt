package com.oa.v2.school.data.model

import com.oa.v2.school.domain.entity.FeedItem
import javax.inject.Inject

class FeedItemModelMapper @Inject constructor() {

    fun toOutput(model: FeedItemModel) = FeedItem().apply {
        id = model.id
    }
}
