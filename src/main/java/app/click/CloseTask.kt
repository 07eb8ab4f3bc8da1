/*
 * Task that triggers its target when performed; the target must be a Triggerable.
 */
package app.click

import bridge.SafeTask
import bridge.Triggerable

internal class CloseTask(private val target:Any):SafeTask{
    override fun perform(){
        (target as Triggerable).trigger()
        }}
