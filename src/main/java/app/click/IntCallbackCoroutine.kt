/*
 * Finds the target for the key and reports a missing target or a type mismatch through the router.
 * Otherwise it posts an IntCallbackTask carrying the possibly null value.
 */
package app.click

import core.TaskDispatcher

suspend fun intCallbackCoroutine(
    owner:ClickRouter,
    key:String,
    method:String,
    type:Class<*>,
    desc:String,
    value:Int?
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

        else-> if(type.isInstance(t))TaskDispatcher.post(IntCallbackTask(
            t,
            value))
    }
}
