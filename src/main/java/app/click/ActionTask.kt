/*
 * Casts the stored target to Triggerable and triggers it when performed.
 */
package app.click

import bridge.SafeTask
import bridge.Triggerable

internal class ActionTask(
    private val target:Any):SafeTask{
    override fun perform(){
        (target as Triggerable).trigger()
        }}
