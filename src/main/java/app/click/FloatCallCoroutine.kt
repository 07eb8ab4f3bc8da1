/*
 * Looks up a target by key and reports a null result by method and key, or a wrong type by method,
 * key and desc. Otherwise it posts a FloatCallTask that carries the timeout, interval and factor
 * unchanged.
 */
package app.click

import core.TaskDispatcher

suspend fun floatCallCoroutine(
    owner:ClickRouter,
    key:String,
    method:String,
    type:Class<*>,
    desc:String,
    timeout:Long,
    interval:Long,
    factor:Float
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

        else-> if(type.isInstance(t))TaskDispatcher.post(FloatCallTask(
            t,
            timeout,
            interval,
            factor))
        }

}
