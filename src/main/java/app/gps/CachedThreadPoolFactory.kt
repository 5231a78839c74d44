/*
 * Returns a new cached thread pool every time it is invoked.
 */
package app.gps

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object CachedThreadPoolFactory : () -> ExecutorService {

    override fun invoke(): ExecutorService =
        Executors.newCachedThreadPool()
}
