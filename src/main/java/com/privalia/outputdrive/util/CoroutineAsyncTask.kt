package com.privalia.outputdrive.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * CoroutineAsyncTask class is java like behaviour using kotlin coroutines.
 * Type parameters:
 * <Params>:Input type
 * <Progress>:progress return type
 * <Result>:Result type
 */
abstract class CoroutineAsyncTask<in Params, Progress, Result> {
    //Presenter will extend CoroutineScope to have context
    private val presenter = Presenter()

    //Current status
    var status = Status.PENDING

    //true once the task is cancelled
    protected var isCancelled = false

    /**
     * statuses
     */
    enum class Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    /**
     * Runs on the calling thread, invoked before doInBackground
     */
    open fun onPreExecute() {}

    /**
     * Do long time async work on background thread
     * @param params values passed to execute
     */
    abstract fun doInBackground(vararg params: Params?): Result?

    /**
     * Runs on UIThread, invoked after doInBackground and on cancel
     * @param result result from doInBackground, null when cancelled
     */
    open fun onPostExecute(result: Result?) {}

    /**
     * Runs on UIThread, while invoke publishProgress
     */
    open fun onProgressUpdate(vararg values: Progress) {}

    open fun onCancelled(result: Result?) {}


    /**
     * A task runs once: executing it again, whether running or finished, throws
     * IllegalStateException.
     */
    fun execute(vararg params: Params) {
        if (status != Status.PENDING) {
            when (status) {
                Status.RUNNING -> throw IllegalStateException(
                    "Cannot execute task: the task is already running."
                )
                Status.FINISHED -> throw IllegalStateException(
                    "Cannot execute task: the task has already been executed (a task can be executed only once)"
                )
                else -> {

                }
            }
        }
        status = Status.RUNNING //current status
        // Runs on the calling thread before the background work is launched.
        onPreExecute()
        presenter.launch(Dispatchers.Default) {
            //This line will run on Default Thread
            val result = doInBackground(*params)
            withContext(Dispatchers.Main) {
                //This line run on UIThread
                // Status becomes FINISHED on Main, so a cancel made before this point still
                // suppresses onPostExecute.
                status = Status.FINISHED
                if (isCancelled.not()) {
                    onPostExecute(result)
                }
            }
        }
    }

    /**
     * send the progress while doInBackground is running
     */
    fun publishProgress(vararg progress: Progress) {
        // Each update is posted to Main on its own and is dropped if the task is cancelled before
        // it runs.
        presenter.launch(Dispatchers.Main) {
            if(isCancelled.not()) {
                onProgressUpdate(*progress)
            }
        }
    }

    /**
     * cancel current work
     */
    fun cancel(mayInterruptIfRunning: Boolean) {
        // cancel does not cancel the coroutine job, and a later execute throws because status is
        // FINISHED.
        if (status == Status.FINISHED) return
        isCancelled = true
        status = Status.FINISHED
        presenter.launch(Dispatchers.Main) {
            this@CoroutineAsyncTask.onPostExecute(null as Result)
        }
    }

    /**
     * Each task has its own Job, so its coroutines are kept apart from other tasks'.
     */
    private inner class Presenter : CoroutineScope {
        private var job: Job

        init {
            job = Job()
        }

        /**
         * Main is the default; execute moves the work itself onto Dispatchers.Default.
         */
        override val coroutineContext: CoroutineContext
            get() = Dispatchers.Main + job
    }

}
