package app.click

import core.TaskDispatcher

// Looks up the target by key and posts the task only when it has the expected type.
suspend fun resolveClickCoroutine(
    owner:ClickRouter,
    key:String,
    method:String,
    type:Class<*>,
    desc:String,
    clickOwner:ClickRouter,
    code:Int?
){
    val t=owner.findTarget(key)

    when {
        // Checked first because isInstance(null) is false, so a missing target would otherwise be
        // reported as a type mismatch.
        t==null-> owner.reportMissingTarget(
            method,
            key)

        !type.isInstance(t)->owner.reportTargetTypeMismatch(
            method,
            key,
            desc)

        else-> if(type.isInstance(t))TaskDispatcher.post(ResolvedCallback(
            t,
            clickOwner,
            code))
    }
}
