/*
 * Task that passes the stored timeout, interval and factor to its FloatCallTarget's call when
 * performed.
 */
package app.click

import bridge.FloatCallTarget
import bridge.SafeTask

internal class FloatCallTask(
    private val target:Any,
    private val timeout:Long,
    private val interval:Long,
    private val factor:Float):SafeTask{
    override fun perform(){(target as FloatCallTarget)
        .call(timeout,interval,factor)}}
