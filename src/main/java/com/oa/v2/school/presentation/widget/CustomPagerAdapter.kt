package com.oa.v2.school.presentation.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.oa.v2.school.R
import com.oa.v2.school.domain.entity.WalkData

/**
 * The walkthrough pages: picture, title and text, and a button that leaves the walkthrough
 * ("Get Started" on the last page, "Skip" before it).
 */
class CustomPagerAdapter(private val context: Context, private val list: ArrayList<WalkData>,
                         private val callback: Callback) : PagerAdapter() {

    interface Callback {
        fun onSkip()
    }

    override fun getCount(): Int = list.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(context).inflate(R.layout.item_walk, container, false)
        val walkData = list[position]
        view.findViewById<ImageView>(R.id.img_walk).setImageResource(walkData.image)
        view.findViewById<TextView>(R.id.txt_walk_title).text = walkData.title
        view.findViewById<TextView>(R.id.txt_walk_desc).text = walkData.desc
        view.findViewById<TextView>(R.id.btn_walk_skip).apply {
            text = if (position == list.size - 1) "Get Started" else "Skip"
            setOnClickListener { callback.onSkip() }
        }
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
