/*
 * Task that delivers its nullable Int value to an IntCallback target.
 */
package app.click

import bridge.IntCallback
import bridge.SafeTask

internal class IntCallbackTask(
    private val target:Any,
    private val value:Int?):SafeTask{
 override fun perform(){
    (target as IntCallback).onValue(value)
    }}
