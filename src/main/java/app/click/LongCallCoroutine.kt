/*
 * Resolves the keyed target and reports it as missing or mistyped through the owner. Otherwise it
 * posts a LongCallTask that passes the Long value on.
 */
package app.click

import core.TaskDispatcher

suspend fun longCallCoroutine(
    owner:ClickRouter,
    key:String,
    method:String,
    type:Class<*>,
    desc:String,
    value:Long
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

        else-> if(type.isInstance(t))TaskDispatcher.post(LongCallTask(
            t,
            value))
        }
}
