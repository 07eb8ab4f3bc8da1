/*
 * Resolves the target by key and reports a missing or wrongly typed target through the owner.
 * Otherwise it posts a SetFlagTask carrying the flag.
 */
package app.click

import core.TaskDispatcher

suspend fun setFlagCoroutine(
    owner:ClickRouter,
    key:String,
    method:String,
    type:Class<*>,
    desc:String,
    flag:Boolean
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

        else-> if(type.isInstance(t))TaskDispatcher.post(SetFlagTask(
            t,
            flag))
    }
}
