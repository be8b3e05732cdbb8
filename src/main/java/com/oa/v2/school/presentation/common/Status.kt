package com.oa.v2.school.presentation.common

/**
 * State of a Response or ResponseList. DEFAULT is the value a screen starts from or is reset to.
 */
enum class Status {
    SUCCESS,
    ERROR,
    LOADING,
    DEFAULT
}
