/*
 * Runs a one-shot background job in AsyncTask style on coroutines. execute checks and advances
 * status, then calls onPreExecute on the caller's thread. It runs doInBackground on
 * Dispatchers.Default, then switches to Main to mark the task FINISHED and deliver onPostExecute
 * unless cancelled. publishProgress and cancel post their callbacks to Main through the same
 * Presenter scope. The status and isCancelled fields are read and written from all of these paths.
 */
package com.privalia.outputtaskkotlinlib.util

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
Coroutine-based replacement for AsyncTask
 */

abstract class CoroutineAsyncTask<Params, Progress, Result> {

    /**
     * Moves only forward, from PENDING to RUNNING to FINISHED; any value other than PENDING makes
     * execute throw.
     */
    var status = Status.PENDING
    /**
     * Checked on Main before onPostExecute and onProgressUpdate run, so a set flag suppresses
     * both.
     */
    private var isCancelled = false

    private val presenter = Presenter()

    enum class Status {

        PENDING,
        RUNNING,
        FINISHED

    }

    open fun onPreExecute() {

    }

    abstract fun doInBackground(vararg params: Params?): Result?

    open fun onProgressUpdate(vararg values: Progress?) {

    }

    open fun onCancelled(result: Result?) {

    }

    open fun onPostExecute(result: Result?) {

    }

    /**
     * Scope whose context defaults to Main plus one Job; each launch below overrides the
     * dispatcher with Default or Main.
     */
    private inner class Presenter : CoroutineScope {

        override val coroutineContext: CoroutineContext
            get() = Dispatchers.Main + job
        private val job: Job = Job()

    }

    protected fun isCancelled(): Boolean {
        return isCancelled
    }

    protected fun setCancelled(isCancelled: Boolean) {
        this.isCancelled = isCancelled
    }

    /**
     * A second call throws IllegalStateException, whether the first run is still going or has
     * finished.
     */
    fun execute(vararg params: Params) {
        if (status != Status.PENDING) {
            when (status) {
                Status.RUNNING ->
                    throw IllegalStateException("Cannot execute task:" + " the task is already running.")
                Status.FINISHED ->
                    throw IllegalStateException("Cannot execute task:" + " the task has already been executed "
                            + "(a task can be executed only once)")
                else -> {}
            }
        }

        // Status is set before onPreExecute, so calling execute again from inside it also throws.
        status = Status.RUNNING
        onPreExecute()

        presenter.launch(Dispatchers.Default) {
            // The vararg array is spread back into doInBackground, which runs off the main thread.
            val result: Result? = doInBackground(*params)
            withContext(Dispatchers.Main) {
                status = Status.FINISHED
                if (!isCancelled()) {
                    onPostExecute(result)
                }
            }
        }
    }

    /**
     * The flag is accepted for AsyncTask-style call sites but is never read.
     */
    @Suppress("UNUSED_PARAMETER")
    fun cancel(mayInterruptIfRunning: Boolean) {
        // Cancelling twice, or after finishing, does nothing. A doInBackground already running is
        // not stopped; its result is dropped later because isCancelled is true.
        if (isCancelled || status == Status.FINISHED) return
        isCancelled = true
        status = Status.FINISHED

        // Callers learn of cancellation through onPostExecute(null) on Main; onCancelled is not
        // called here.
        presenter.launch(Dispatchers.Main) {
            onPostExecute(null)
        }
    }

    fun publishProgress(vararg progress: Progress?) {
        // Progress is posted to Main and dropped if the task has been cancelled by the time the
        // post runs.
        presenter.launch(Dispatchers.Main) {
            if (!isCancelled()) {
                onProgressUpdate(*progress)
            }
        }
    }

}
