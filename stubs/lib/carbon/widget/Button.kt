// Stand-in for Carbon's carbon.widget.Button (not served): the layouts' plain button.
package carbon.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class Button @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    val isVisible: Boolean get() = visibility == VISIBLE
}
