/*
 * Checks that getCommonThreads returns the threads every given key lists.
 */
package com.oa.v2.school.data.repo.messages

import com.oa.v2.school.presentation.main.messages.ChatTestKit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatUserListRepoImplTest {

    private val repo = ChatTestKit().userListRepo
    /**
     * Each key is a name followed by underscore-separated thread ids. The first key doubles as the
     * user's own, and only the returned keys are compared.
     */
    private fun common(vararg keys: String) = repo.getCommonThreads(keys.toList(), keys[0]).test().values().single().data!!.map { it.key }.toSet()

    @Test
    fun theThreadsSharedByEveryKeyAreFoundOneForTwoUsersAllForMore() {
        assertEquals(setOf("t1"), common("me_t1_t2", "dan_t1_t3"))
        assertEquals(emptySet<String>(), common("me_t1", "lia_t4"))
        assertEquals(setOf("t3", "t5"), common("me_t1_t3_t5", "ben_t3_t5", "carla_t5_t3_t9"))
    }
}
