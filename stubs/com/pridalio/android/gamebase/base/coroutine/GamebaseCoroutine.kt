// Stand-in for the Gamebase SDK (which can't be had): launches the SDK's coroutines.
package com.pridalio.android.gamebase.base.coroutine

import com.pridalio.android.gamebase.base.log.Logger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object GamebaseCoroutine {
    private val scope = CoroutineScope(SupervisorJob())

    /** Runs block on dispatcher; a failure is logged under message instead of crashing the app. */
    fun coroutine(
        message: String,
        dispatcher: CoroutineDispatcher = Dispatchers.Default,
        block: suspend CoroutineScope.() -> Unit,
    ): Job {
        val handler = CoroutineExceptionHandler { _, e -> Logger.e("GamebaseCoroutine", "$message failed : $e") }
        return scope.launch(dispatcher + handler, block = block)
    }
}
