/*
 * Task that calls finish(true) on its ClickTarget when performed.
 */
package app.click

import bridge.SafeTask
import core.ClickTarget

internal class UnlockOnSuccess(private val target:ClickTarget):SafeTask{
    override fun perform(){target.finish(true)}}
