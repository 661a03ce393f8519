/*
 * Suspending entry point that hands data sending to FMService.sendData.
 */
package ca.norvatro.gsflog

import ca.norvatro.gsflog.FM.FMService
import ca.norvatro.gsflog.FM.sendData

suspend fun fmTransferSend() { FMService.sendData() }
