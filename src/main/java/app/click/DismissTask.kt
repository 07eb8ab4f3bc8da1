/*
 * Task that dismisses its target with the stored Payload argument when performed. A target that is
 * not Dismissable fails the cast.
 */
package app.click

import bridge.Dismissable
import bridge.SafeTask
import model.Payload

internal class DismissTask(
    private val target:Any,
    private val argument: Payload):SafeTask{
    override fun perform(){
        (target as Dismissable).dismiss(argument)
        }}
