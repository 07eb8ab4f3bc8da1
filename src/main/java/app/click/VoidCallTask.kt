/*
 * Task that calls its VoidCallTarget with no arguments when performed.
 */
package app.click

import bridge.SafeTask
import bridge.VoidCallTarget

internal class VoidCallTask(private val target:Any):SafeTask{
    override fun perform(){(target as VoidCallTarget).call()}}
