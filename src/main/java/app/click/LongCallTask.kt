/*
 * Task that calls its LongCallTarget with the stored Long value.
 */
package app.click

import bridge.LongCallTarget
import bridge.SafeTask

internal class LongCallTask(
    private val target:Any,
    private val value:Long):SafeTask{
 override fun perform(){
    (target as LongCallTarget).call(value)
    }}
