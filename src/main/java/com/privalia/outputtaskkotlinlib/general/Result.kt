package com.privalia.outputtaskkotlinlib.general

/**
 * Outcome of a time-sheet step: Success or Failure, each carrying its data (a status, a value, an
 * error message or the network error).
 */
sealed class Result<out T>(val data: T) {

    class Success<out T>(data: T) : Result<T>(data)

    class Failure<out T>(data: T) : Result<T>(data)

    val isSuccess: Boolean
        get() = this is Success
}
