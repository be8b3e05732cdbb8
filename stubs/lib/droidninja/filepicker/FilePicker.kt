// Stand-in for FilePicker (droidninja.filepicker, not served): the builder the documents screens
// call and a plain picker screen. It lists the photos (Pictures, DCIM) or the documents (Documents,
// Download) in shared storage, up to maxCount of them can be checked, and Done returns their paths
// under SELECTED_PHOTOS or SELECTED_DOCS. Camera capture and select-all are not offered.
package droidninja.filepicker

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.os.Environment
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.fragment.app.Fragment
import java.io.File

class FilePickerBuilder {
    private val options = Bundle()

    fun setMaxCount(count: Int) = apply { options.putInt(MAX_COUNT, count) }
    fun showGifs(show: Boolean) = apply { options.putBoolean(GIFS, show) }
    fun enableVideoPicker(enable: Boolean) = apply { options.putBoolean(VIDEOS, enable) }
    fun enableSelectAll(enable: Boolean) = this
    fun enableCameraSupport(enable: Boolean) = this
    fun setSelectedFiles(paths: ArrayList<String>) = apply { options.putStringArrayList(SELECTED, paths) }
    fun setActivityTheme(theme: Int) = apply { options.putInt(THEME, theme) }
    fun withOrientation(orientation: Int) = apply { options.putInt(ORIENTATION, orientation) }

    fun pickPhoto(fragment: Fragment, requestCode: Int) = pick(fragment, requestCode, true)
    fun pickFile(fragment: Fragment, requestCode: Int) = pick(fragment, requestCode, false)

    private fun pick(fragment: Fragment, requestCode: Int, photos: Boolean) = fragment.startActivityForResult(
            Intent(fragment.requireContext(), FilePickerActivity::class.java).putExtras(options).putExtra(PHOTOS, photos), requestCode)

    companion object {
        @get:JvmName("newInstance")
        val instance get() = FilePickerBuilder()

        fun getInstance() = FilePickerBuilder()

        internal const val MAX_COUNT = "maxCount"
        internal const val GIFS = "gifs"
        internal const val VIDEOS = "videos"
        internal const val SELECTED = "selected"
        internal const val THEME = "theme"
        internal const val ORIENTATION = "orientation"
        internal const val PHOTOS = "photos"
    }
}

class FilePickerActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.getIntExtra(FilePickerBuilder.THEME, 0).takeIf { it != 0 }?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        if (intent.getIntExtra(FilePickerBuilder.ORIENTATION, 0) == Configuration.ORIENTATION_PORTRAIT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        val photos = intent.getBooleanExtra(FilePickerBuilder.PHOTOS, false)
        val max = intent.getIntExtra(FilePickerBuilder.MAX_COUNT, Int.MAX_VALUE)
        val files = files(photos)
        val list = ListView(this).apply {
            choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_multiple_choice, files.map { it.name })
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        val selected = intent.getStringArrayListExtra(FilePickerBuilder.SELECTED).orEmpty()
        files.forEachIndexed { i, file -> if (file.path in selected) list.setItemChecked(i, true) }
        list.setOnItemClickListener { _, _, position, _ ->
            if (list.checkedItemCount > max) {
                list.setItemChecked(position, false)
                Toast.makeText(this, "You can choose up to $max files.", Toast.LENGTH_SHORT).show()
            }
        }
        val done = Button(this).apply {
            text = "Done"
            setOnClickListener {
                val paths = files.filterIndexed { i, _ -> list.isItemChecked(i) }.map { it.path }
                setResult(RESULT_OK, Intent().putStringArrayListExtra(if (photos) "SELECTED_PHOTOS" else "SELECTED_DOCS", ArrayList(paths)))
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(list)
            addView(done)
        })
    }

    private fun files(photos: Boolean): List<File> {
        val extensions = if (photos) listOf("jpg", "jpeg", "png", "webp") +
                (if (intent.getBooleanExtra(FilePickerBuilder.GIFS, true)) listOf("gif") else emptyList()) +
                (if (intent.getBooleanExtra(FilePickerBuilder.VIDEOS, true)) listOf("mp4", "3gp", "mkv") else emptyList())
        else listOf("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt")
        val folders = if (photos) listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_DCIM)
        else listOf(Environment.DIRECTORY_DOCUMENTS, Environment.DIRECTORY_DOWNLOADS)
        // Files are found by walking these public folders on disk and matched by their extension
        // alone, whereas FilePicker itself lists photos and documents through MediaStore queries.
        return folders.flatMap { Environment.getExternalStoragePublicDirectory(it).walk().filter { f -> f.isFile }.toList() }
                .filter { it.extension.lowercase() in extensions }.sortedByDescending { it.lastModified() }
    }
}
