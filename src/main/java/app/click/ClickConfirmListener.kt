package app.click

import bridge.Activatable
import bridge.ResultListener
import kotlinx.coroutines.launch

// On confirmation the target is resolved in a coroutine; the confirmation view is hidden in every case.
internal class ClickConfirmListener internal constructor(
    private val owner: ClickRouter,
    private val key:String):ResultListener{
    /**
     * Any non-Boolean result, including null, throws ClassCastException here.
     */
    override fun onResult(o:Any?){onConfirmed(o as Boolean)}
    fun onConfirmed(confirmed:Boolean){
        if(confirmed){
            owner.scopeFor(owner).launch(
                owner.dispatchersFor(owner).dispatcher())
            {
                activateCoroutine(
                    owner,
                    key,
                    method="onClickResolved",
                    type=Activatable::class.java,
                    desc="TargetObject")}}

        // Runs without waiting for the launched lookup to complete.
        owner.confirmationView()?.hide()}}
