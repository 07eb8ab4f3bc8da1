/*
 * Resolves a target by key through the router and reports a missing or wrongly typed target.
 * Otherwise it posts an ActivateTask for that target to TaskDispatcher.
 */
package app.click

import core.TaskDispatcher

suspend fun activateCoroutine(
    owner:ClickRouter,
    key:String,
    method:String,
    type:Class<*>,
    desc:String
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

        else-> if(type.isInstance(t))TaskDispatcher.post(ActivateTask(t))
    }
}
