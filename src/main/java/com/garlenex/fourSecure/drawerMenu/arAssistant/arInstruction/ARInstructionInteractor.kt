/*
 * Holds the output link the presenter sets, and does no work of its own.
 */
package com.garlenex.fourSecure.drawerMenu.arAssistant.arInstruction

class ARInstructionInteractor : ARInstructionContract.Interactor {

	override var output: ARInstructionContract.InteractorOutput? = null
	
}
