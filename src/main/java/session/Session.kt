/*
 * Runs a CompletionHandler through start, perform and end, logging each phase under a session
 * identifier that reset replaces with a fresh random UUID. end is called only when start and
 * perform both succeed and the identifier has not changed since execute began. The name tracks the
 * identifier only while it still equals the identifier's text.
 */
package session

import com.dalrovia.commons.execution.Executor
import com.dalrovia.commons.logging.Console
import state.Resettable
import java.util.UUID

class Session(
    identifier: UUID = UUID.randomUUID(),
    name: String = identifier.toString()
) : Resettable, Executor<CompletionHandler> {

	var identifier: UUID = identifier
		private set

	var name: String = name
		private set

	init {

		Console.debug("Created :: Session: $identifier @ $name")
	}

	override fun execute(what: CompletionHandler): Boolean {

		var ret = false

		// This is captured so that a reset during start or perform is detected before end would
		// run.
		val sessionID = identifier

		Console.log("$name :: Execute :: START :: Session: $sessionID")

		if (what.start()) {

			Console.log("$name :: Execute :: STARTED :: Session: $sessionID")

			if (what.perform()) {

				Console.log("$name :: Execute :: PERFORMED :: Session: $sessionID :: Success")
				ret = true

			} else {

				Console.error("$name :: Execute :: PERFORMED :: Session: $sessionID :: Failure")
				ret = false
			}

			// When perform fails and no reset happened, neither branch runs, so false is returned
			// and end is never called.
			if (ret && sessionID == identifier) {

				Console.log("$name :: Execute :: ENDING :: Session: $sessionID")

				ret = what.end()

				if (ret) {

					Console.log("$name :: Execute :: ENDED :: Session: $sessionID :: Success")

				} else {

					Console.log("$name :: Execute :: ENDED :: Session: $sessionID :: Failure")
				}

			} else if (sessionID != identifier) {

				Console.warning("$name :: Execute :: ENDED :: Session: Skipped")
				ret = false
			}
		}

		return ret
	}

	override fun reset(): Boolean {

		val u1 = identifier
		val n1 = name

		identifier = UUID.randomUUID()

		// A default name, equal to the old UUID's text, becomes the new UUID's text; a custom name
		// is kept.
		name = if (name == u1.toString()) {

			identifier.toString()

		} else {

			name
		}

		Console.debug("$n1 :: Reset :: Session: $u1 -> $identifier")

		// Reports whether the identifier changed, which random UUIDs make the expected outcome.
		return u1 != identifier
	}
}
