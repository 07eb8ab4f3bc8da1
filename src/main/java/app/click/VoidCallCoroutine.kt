/*
 * Looks up the keyed target and reports it as missing or of the wrong type. Otherwise it posts a
 * VoidCallTask that calls the target with no arguments.
 */
package app.click

import core.TaskDispatcher

suspend fun voidCallCoroutine(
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

        else-> if(type.isInstance(t))TaskDispatcher.post(VoidCallTask(t))
        }
}
