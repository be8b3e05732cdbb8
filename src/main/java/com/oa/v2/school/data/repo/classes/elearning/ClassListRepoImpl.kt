/*
 * Loads e-learning classes from ClassAPI, mirrors them into local storage through ClassItemDao and
 * serves them back from that store page by page. A remote page first deletes the stored classes in
 * the id span it covers, then saves the received models and maps them to ClassItem. The local path
 * reads every stored class, keeps a prefix of five per page and filters it by name. The join,
 * delete, request-count and enter calls go straight to ClassAPI and hand the reply to a dedicated
 * mapper.
 */
package com.oa.v2.school.data.repo.classes.elearning

import com.oa.v2.school.AppDelegate
import com.oa.v2.school.common.handleList
import com.oa.v2.school.data.api.ClassAPI
import com.oa.v2.school.data.model.ClassItemDao
import com.oa.v2.school.data.model.ClassItemModel
import com.oa.v2.school.data.model.ClassItemModelMapper
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import com.oa.v2.school.presentation.common.ResponseList
import com.vicpin.krealmextensions.saveAll

import io.reactivex.Observable

import javax.inject.Inject

class ClassListRepoImpl @Inject constructor(
    private val classAPI: ClassAPI,
    internal val classItemDao: ClassItemDao,
    private val classItemModelMapper: ClassItemModelMapper
) : ClassListRepo {
  override fun getClassesFromRemote(uid: Long?, auth: Int?, schoolId: Int?, owner: Int?, page: Int?, search: String?): Observable<ResponseList<ClassItem>> {
    return classAPI
        .getClasses("Elearning", "EClasses", "getClasses", owner, AppDelegate.SCHOOL_ID, uid, auth, page, search)
        .flatMap { res ->
          when (res.status!=1) {
            // Any status other than 1 fails the stream with the server message before any stored
            // data is touched.
            true -> Observable.error<ResponseList<ClassItem>>(Throwable(res.message))
            else -> {
              /*remove locally stored classes between the reference id
                (greatest stored id on the first page, otherwise the highest
                received id) and the lowest received id*/
              val minId = res
                  .data
                  ?.minByOrNull { it.id!! }
                  ?.id
              // Page 0 uses the greatest stored id, so stored classes above the newest received
              // one are cleared as well. Later pages clear their own span. For example, a page
              // with ids 11..20 gives minId 11 and maxId 20.
              val maxId = when (page) {
                0 -> classItemDao.getBy(MaxIdSpecification())?.id
                else -> res.data?.maxByOrNull { it.id!! }?.id
              }

              // The delete runs before the save, so stored classes inside the span that are absent
              // from the reply are dropped, and received ones are written back just below. Every
              // received item needs a non-null id, because the min and max lookups force it with
              // !!.
              classItemDao.delete(IdRangeSpecification(maxId, minId))

              /*save classes in local storage*/
              res
                  .data
                  ?.also {
                    // An empty list skips the save, but the delete above has already run.
                    if (it.size > 0) {
                      it.saveAll()
                    }
                  }

              /*map received models to domain entities*/
              val classes = mutableListOf<ClassItem>()
              res
                  .data
                  ?.forEach {
                    classes.add(classItemModelMapper.toOutput(it))
                  }

              // If data is null, an empty list is handed to handleList.
              return@flatMap handleList(classes)
            }
          }
        }
  }

  /**
   * Ignores uid, auth, schoolId and owner, and page and search must be non-null. It keeps the
   * first (page + 1) * 5 stored classes, capped at the list size: with 12 stored, page 1 keeps 10
   * and page 2 keeps all 12.
   */
  override fun getClassesFromLocal(uid: Long?, auth: Int?, schoolId: Int?, owner: Int?, page: Int?, search: String?): Observable<ResponseList<ClassItem>> {
    return Observable.just(classItemDao.getAll(null))
        .flatMap { list ->
          val mList = mutableListOf<ClassItem>()
          var newlist = emptyList<ClassItemModel>()
          if (list.isNotEmpty()) {
            newlist = list.subList(0, when {
              (list.size < (page!! + 1) * 5) -> list.size
              else -> (page + 1) * 5
            })
          }
          newlist.forEach { mList.add(classItemModelMapper.toOutput(it)) }
          // The name filter runs only over the kept prefix, so a match stored beyond it is not
          // returned for this page.
          handleList(
              if (!search!!.isBlank())
                mList.filter { it.className?.contains(search, ignoreCase = true) == true }
              else mList)
        }
  }

  override fun joinClass(uid: Long, auth: Int?, code: String?): Observable<Response<Any>> {
    return classAPI
        .joinClass("Elearning", "EClass", "joinClass", uid, auth, code)
        .flatMap(JoinClassMapper)
  }

  /**
   * DeleteClassMapper receives this repo and the class id along with the API reply.
   */
  override fun deleteClass(uid: Long?, auth: Int?, cId: Long?, password: String?): Observable<Response<None>> {
    return classAPI
        .deleteClass("Elearning", "EClass", "deleteClass", uid, auth, cId, password)
        .flatMap(DeleteClassMapper(this, cId))
  }

  override fun getRequestCount(uid: Long?, auth: Int?): Observable<Response<Int>> {
    return classAPI
        .getRequestCount("Elearning", "ECollab", "getAllRequestCount", uid, auth)
        .flatMap(RequestCountMapper)
  }

  /**
   * Parameters arrive as cId, uid, auth but are passed to the API as uid, auth, cId.
   */
  override fun enterClass(cId: Long?, uid: Long?, auth: Int?): Observable<Response<ClassItem>> {
    return classAPI
        .enterClass("Elearning", "EClasses", "checkClassPriv", uid, auth, cId)
        .flatMap(EnterClassMapper)
  }
}
