package com.oa.v2.school.domain.entity

/**
 * A lesson plan of a class.
 */
class LessonItem(val id: Long?, val classId: Int?, val title: String?, val content: String?)

/**
 * An activity (quiz) of a class: its questions grouped by type.
 */
class QuestionWrapper(val id: Long?, val title: String?, val items: List<QuestionItem>?)

/**
 * The questions of one type: "Multiple Choice", "True or False", "Fill in the blanks" or "Essay".
 */
class QuestionItem(val type: String?, val question: List<Question>?)

/**
 * One question; timeLimit is in minutes. isShown: it is the one open; isDiverted: the user left
 * it for another while its time ran.
 */
data class Question(val questId: Long, val question: String?, val timeLimit: Double, val choices: List<String>?,
                    var isShown: Boolean = false, var isDiverted: Boolean = false)

/**
 * A student's standing on an activity or assignment: "Submitted", "Late" or "Not submitted", and
 * the score once graded.
 */
class StudentActivity(val title: String?, val status: String?, val score: Double?)

/**
 * A class's collaborating teachers (or the invites pending for it), and how many in all.
 */
class CollabList(val list: List<CollabItem>, val total: Int?)

class CollabItem(val id: Long?, val name: String?, val avatar: String?)

/**
 * An invitation to teach a class with its teacher.
 */
class CollabRequestItem(val classId: Long?, val className: String?, val from: String?)

/**
 * A class's students, members (status 1) and those asking to join (status 0), and how many in all.
 */
class StudentList(val list: List<StudentListItem>, val total: Int?)

class StudentListItem(val id: Long?, val name: String?, val avatar: String?, val status: Int?)
