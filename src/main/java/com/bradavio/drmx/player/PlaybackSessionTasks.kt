/*
 * Runs actions on an executor and hands each result to a callback through dispatch, counting tasks
 * in flight. The executor is shut down only once close has been called and the last accepted task
 * has finished. Each accepted task calls finish exactly once, either inside the dispatched
 * runnable or directly when dispatch refuses it.
 */
package com.bradavio.drmx.player

import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException

internal class PlaybackSessionTasks(
  private val executor: ExecutorService,
  private val dispatch: (Runnable) -> Boolean,
) : AutoCloseable {
  private val lock = Any()
  private var closing = false
  private var pending = 0

  fun <T> submit(
    allowDuringClose: Boolean = false,
    action: () -> T,
    callback: (Result<T>) -> Unit,
  ) {
    // While closing, work is only taken if allowed and other tasks still keep the executor alive.
    val accepted = synchronized(lock) {
      // For example, when closing with pending 2 and allowDuringClose set, the task is accepted;
      // with pending 0 the executor is already shut down, so it is refused.
      if (closing && (!allowDuringClose || pending == 0)) {
        false
      } else {
        pending += 1
        true
      }
    }
    if (!accepted) {
      dispatch {
        callback(Result.failure(IllegalStateException("The playback session client is closed.")))
      }
      return
    }

    try {
      executor.execute {
        val result = runCatching(action)
        val delivered = dispatch {
          try {
            callback(result)
          } finally {
            finish()
          }
        }
        // When dispatch refuses, the callback never runs, so the count is lowered here instead.
        if (!delivered) finish()
      }
    } catch (error: RejectedExecutionException) {
      // pending was already raised for this task, so the rejection path must still call finish.
      val delivered = dispatch {
        try {
          callback(Result.failure(error))
        } finally {
          finish()
        }
      }
      if (!delivered) finish()
    }
  }

  private fun finish() {
    synchronized(lock) {
      pending -= 1
      if (closing && pending == 0) executor.shutdown()
    }
  }

  override fun close() {
    synchronized(lock) {
      closing = true
      // With nothing in flight, shutdown happens now; otherwise the last finish does it.
      if (pending == 0) executor.shutdown()
    }
  }
}
