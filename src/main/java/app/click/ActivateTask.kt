/*
 * Task that casts its target to Activatable and activates it when performed.
 */
package app.click

import bridge.Activatable
import bridge.SafeTask

internal class ActivateTask(private val target:Any):SafeTask{
    override fun perform(){(target as Activatable).activate()}}
