/*
 * Registers a select clause that waits for a deferred to finish. It rereads the deferred's state
 * until it is no longer Incomplete or tryRegister succeeds; a negative tryRegister result starts
 * another pass. On success a SelectJoinHandler is installed as the completion handler and its
 * handle is kept on the select; an already finished deferred sets the select's result to Unit at
 * once.
 */
package app.coroutines2

import app.selects.SelectInstance
import app.selects.SelectInstanceImpl

object JoinSelectRegistrar :  Function3<DeferredResult<*>, SelectInstance, Any?, Unit> {

    override fun invoke(deferred: DeferredResult<*>, select: SelectInstance, internal: Any?) {

        var result: Any?
        while (true) {
            result = deferred.state
            if (result is Incomplete) {
                if (deferred.tryRegister(result) < 0) continue
                (select as SelectInstanceImpl).disposableHandle = deferred.invokeOnCompletion(SelectJoinHandler(deferred,select))
                return
            } else break
        }
        (select as SelectInstanceImpl).result = Unit
    }
}
