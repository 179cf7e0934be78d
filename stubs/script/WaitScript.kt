// Engine stand-in: a script that waits its time on its ticker, then finishes.
package script

class WaitScript(delay: Long) : ScriptTimer(delay)
