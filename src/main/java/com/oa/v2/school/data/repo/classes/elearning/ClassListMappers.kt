package com.oa.v2.school.data.repo.classes.elearning

import com.oa.v2.school.common.handle
import com.oa.v2.school.data.common.ResponseAPI
import com.oa.v2.school.data.common.checked
import com.oa.v2.school.data.model.ClassItemModel
import com.oa.v2.school.data.model.ClassItemModelMapper
import com.oa.v2.school.domain.entity.ClassItem
import com.oa.v2.school.domain.entity.None
import com.oa.v2.school.presentation.common.Response
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function

/**
 * The joined class (or none) with the server's message.
 */
object JoinClassMapper : Function<ResponseAPI<Any>, ObservableSource<Response<Any>>> {
    override fun apply(res: ResponseAPI<Any>) = res.checked { data, message -> (data ?: None()).handle(message) }
}

/**
 * A deleted or left class is removed from the cache too.
 */
class DeleteClassMapper(private val repo: ClassListRepoImpl, private val cId: Long?) : Function<ResponseAPI<Any>, ObservableSource<Response<None>>> {
    override fun apply(res: ResponseAPI<Any>) = res.checked { _, message ->
        repo.classItemDao.delete(ClassSpecification(cId))
        None().handle(message)
    }
}

/**
 * How many requests wait for the user (collaboration invites and students asking to join).
 */
object RequestCountMapper : Function<ResponseAPI<Int>, ObservableSource<Response<Int>>> {
    override fun apply(res: ResponseAPI<Int>) = res.checked { data, message -> (data ?: 0).handle(message) }
}

/**
 * The class as the user may enter it: with owner 1 when the user teaches it.
 */
object EnterClassMapper : Function<ResponseAPI<ClassItemModel>, ObservableSource<Response<ClassItem>>> {
    private val mapper = ClassItemModelMapper()

    override fun apply(res: ResponseAPI<ClassItemModel>) = res.checked { data, message ->
        if (data == null) Observable.error(Throwable(message)) else mapper.toOutput(data).handle(message)
    }
}
