/*
 * Task that calls finish(false) on its ClickTarget when performed.
 */
package app.click

import bridge.SafeTask
import core.ClickTarget

internal class UnlockOnFailure(private val target:ClickTarget):SafeTask{
    override fun perform(){target.finish(false)}}
