/*
 * Task that sets the given flag on its target, cast to ClickTarget.
 */
package app.click

import bridge.SafeTask
import core.ClickTarget

internal class SetFlagTask(
    private val target:Any,
    private val flag:Boolean):SafeTask{
    override fun perform(){
        (target as ClickTarget).setFlag(flag)
        }}
