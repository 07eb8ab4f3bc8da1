/*
 * Looks up the target by key on owner and reports a missing or mistyped target. Otherwise it posts
 * a ResolvedCallbackAsync bound to clickOwner and code, so the router that resolves the click is
 * passed separately.
 */
package app.click

import core.TaskDispatcher

suspend fun resolveClickCoroutineAsync(
    owner: ClickRouter,
    key:String,
    method:String,
    type:Class<*>,
    desc:String,
    clickOwner:ClickRouter,
    code:Int?
){
    val t=owner.findTarget(key)

    when {
        t==null-> owner.reportMissingTarget(
            method,
            key)

        !type.isInstance(t)->owner.reportTargetTypeMismatch(
            method,
            key,
            desc)

        else-> if(type.isInstance(t))TaskDispatcher.post(ResolvedCallbackAsync(
            t,
            clickOwner,
            code))
    }
}
