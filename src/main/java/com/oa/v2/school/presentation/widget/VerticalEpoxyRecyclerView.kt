package com.oa.v2.school.presentation.widget

import android.content.Context
import android.util.AttributeSet
import com.airbnb.epoxy.EpoxyRecyclerView

/**
 * An EpoxyRecyclerView for lists that scroll vertically (the screen sets its layout manager).
 */
class VerticalEpoxyRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        EpoxyRecyclerView(context, attrs, defStyleAttr)
