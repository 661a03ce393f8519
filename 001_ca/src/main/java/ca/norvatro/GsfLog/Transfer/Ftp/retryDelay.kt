/*
 * Suspends before the next attempt: 5000 ms when success is set, otherwise 15000 ms.
 */
package ca.norvatro.gsflog.Transfer.Ftp

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

private suspend fun retryDelay(success: Ref.BooleanRef) =
	delay(if (success.element) 5000L else 15000L)
