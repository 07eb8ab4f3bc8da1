/*
 * Task that casts its target to Triggerable and triggers it.
 */
package app.click

import bridge.SafeTask
import bridge.Triggerable

internal class DisposeTask(
    private val target:Any):SafeTask{
 override fun perform(){
    (target as Triggerable).trigger()
    }}
