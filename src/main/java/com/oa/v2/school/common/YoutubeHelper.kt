package com.oa.v2.school.common

import java.util.regex.Pattern

object YoutubeHelper {

    // youtube.com/watch?v=ID (any query position), youtu.be/ID, and the /embed/, /v/ and /shorts/
    // paths on youtube.com or youtube-nocookie.com. Video ids are 11 characters.
    private val pattern: Pattern = Pattern.compile(
            "^(?:https?://)?(?:www\\.|m\\.)?" +
                    "(?:youtu\\.be/|(?:youtube\\.com|youtube-nocookie\\.com)/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/))" +
                    "([\\w-]{11})(?:[?&#/].*)?$",
            Pattern.CASE_INSENSITIVE)

    /**
     * Returns the video id, or null when the text is not a YouTube video link.
     */
    fun extractVideoIdFromUrl(url: String?): String? {
        if (url.isNullOrBlank()) return null
        val matcher = pattern.matcher(url.trim())
        return if (matcher.matches()) matcher.group(1) else null
    }
}
