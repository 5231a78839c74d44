/*
 * Switches to the main dispatcher and runs a PaidPackHolderUpdate for the given holder and pack,
 * cast to a suspend scope lambda so that withContext accepts it as its block.
 */
package app.ui

import com.calnebex.ralnovik.activities.PaidPack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.ralnovik.views.PackViewHolder

class PaidPackLoadingCoroutine(private val binding: PackViewHolder, private val pack: PaidPack) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        @Suppress("UNCHECKED_CAST")
        withContext(Dispatchers.Main, PaidPackHolderUpdate(binding, pack, null) as Any as suspend CoroutineScope.() -> Unit)
    }
}
