/*
 * Task that passes true to resolveClick with an UnlockOnSuccess; the third argument tells whether
 * code is non-null.
 */
package app.click

import bridge.SafeTask
import core.ClickTarget

internal class ResolvedCallbackAsync(
    private val target:Any,
    private val owner: ClickRouter,
    private val code: Int?):SafeTask{
 override fun perform(){
    val clickTarget=target as ClickTarget
    owner.resolveClick(
        clickTarget,
        true,
        code!=null,
        UnlockOnSuccess(clickTarget))
    }
}
