package com.oa.v2.school.presentation.controller

import com.oa.v2.school.domain.entity.Question

/**
 * A question's answer fields report here.
 */
interface QuestionCallback {
    fun onAnswer(question: Question, answer: String)
}
