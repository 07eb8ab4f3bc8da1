/*
 * Task that hands its ClickTarget to the router's resolveClick with false, a flag telling whether
 * code is non-null, and an UnlockOnFailure.
 */
package app.click

import bridge.SafeTask
import core.ClickTarget

internal class ResolvedCallback(
    private val target:Any,
    private val owner: ClickRouter,
    private val code: Int?):SafeTask{
    override fun perform(){
        val clickTarget=target as ClickTarget
        owner.resolveClick(
            clickTarget,
            false,
            code!=null,
            UnlockOnFailure(clickTarget))
    }
}
