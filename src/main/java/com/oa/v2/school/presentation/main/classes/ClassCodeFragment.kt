/*
 * Shows a class code in a full-screen dialog with a copy button and several ways to close it.
 * newInstance puts the code into the arguments bundle, and the lazy property reads it on first
 * use. onStart sizes and dims the window and intercepts the back key. The back key, the close icon
 * and a swipe reported by SwipeableLayout all call onClose. onClose animates the layout out and
 * dismisses the dialog only when the animation ends.
 */
package com.oa.v2.school.presentation.main.classes

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import carbon.widget.Button
import com.oa.v2.school.R
import com.oa.v2.school.common.copyText
import com.oa.v2.school.presentation.common.BaseDialogFragment
import com.oa.v2.school.presentation.widget.SwipeableLayout

class ClassCodeFragment : BaseDialogFragment(), SwipeableLayout.OnCloseListener {

    /**
     * Throws if the fragment has no arguments, so it must be created through newInstance.
     */
    private val classCode by lazy { arguments!!.getString("classCode") }

    companion object {
        fun newInstance(classCode: String): ClassCodeFragment {
            return ClassCodeFragment().apply {
                val bundle = Bundle()
                bundle.putString("classCode", classCode)
                arguments = bundle
            }
        }
    }

    override fun onStart() {
        super.onStart()
        val width = ViewGroup.LayoutParams.MATCH_PARENT
        val height = ViewGroup.LayoutParams.MATCH_PARENT
        // This runs in onStart, after the dialog window exists, so the full-screen size applies.
        dialog?.window?.setLayout(width, height)
        // this is to get darker background
        val attributes = dialog?.window?.attributes
        attributes?.dimAmount = 0.7f
        // Replaces the window flags with FLAG_DIM_BEHIND alone, which makes the 0.7 dim amount
        // take effect.
        attributes?.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        dialog?.window?.attributes = attributes

        // listens to backpress
        dialog?.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Acting only on ACTION_UP means one press closes the dialog once. ACTION_DOWN and
                // any other key fall through and return false.
                if (event.action == KeyEvent.ACTION_UP) {
                    // If mainActivity is null or its back stack is empty, the event is left
                    // unconsumed and the dialog's default back handling applies.
                    if ((mainActivity?.onBackStackSize() ?: 0) > 0) {
                        // Passing up = false makes the layout slide downward as it fades.
                        onClose(requireView().findViewById(R.id.sl_class_code), false)
                        return@OnKeyListener true
                    }
                }
            }
            false
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Makes the dialog window transparent so that only the inflated layout is drawn over the
        // dimmed background.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.fragment_class_code, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        dialog?.window?.attributes?.windowAnimations = R.style.BounceUpInAnimation
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The code must have at least eight characters; a shorter one throws at get, and
        // characters past the eighth are not shown. A null code makes each slot show "null". For
        // example, "AB12CD34" appears as eight underlined characters separated by spaces.
        val classCodeChars = classCode?.toCharArray()
        requireView().findViewById<TextView>(R.id.tv_class_code).text = Html.fromHtml(
                "<u>${classCodeChars?.get(0)}</u> " +
                        "<u>${classCodeChars?.get(1)}</u> " +
                        "<u>${classCodeChars?.get(2)}</u> " +
                        "<u>${classCodeChars?.get(3)}</u> " +
                        "<u>${classCodeChars?.get(4)}</u> " +
                        "<u>${classCodeChars?.get(5)}</u> " +
                        "<u>${classCodeChars?.get(6)}</u> " +
                        "<u>${classCodeChars?.get(7)}</u>")
        initListeners()
    }

    fun initListeners() {
        // Registering this fragment means swipe-closes call onClose with the swipe direction.
        requireView().findViewById<SwipeableLayout>(R.id.sl_class_code).setListener(this)
        requireView().findViewById<Button>(R.id.btn_copy_code)
                .setOnClickListener {
                    copyText(activity, classCode)
                    Toast.makeText(requireActivity(), "Class code copied", Toast.LENGTH_SHORT).show()
                }
        requireView().findViewById<ImageView>(R.id.img_close_diag)
                .setOnClickListener {
                    onClose(requireView().findViewById(R.id.sl_class_code), false)
                }
    }

    /**
     * Moves y by 200 pixels and fades alpha to 0 together over 165 ms. For example, a layout at y
     * = 300 ends at 100 when up is true and at 500 when it is false.
     */
    override fun onClose(layout: SwipeableLayout, up: Boolean) {
        val slideUp = ObjectAnimator.ofPropertyValuesHolder(layout,
                PropertyValuesHolder.ofFloat("y", layout.y, if (up) layout.y - 200 else layout.y + 200),
                PropertyValuesHolder.ofFloat("alpha", layout.alpha, 0f))
        slideUp.duration = 165
        slideUp.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            // Dismissing here, rather than after start, lets the exit animation finish first. A
            // cancelled animator also calls onAnimationEnd, so cancelling still dismisses.
            override fun onAnimationEnd(animation: Animator?) {
                dismiss()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        slideUp.start()
    }
}
