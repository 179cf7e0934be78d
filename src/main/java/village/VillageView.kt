/*
 * Builds a layer named "village" with one named content child, which contentContainer returns so
 * callers can add to it.
 */
package village

import rs.lib.mp.pixi.Container

/** The village's part of the landscape view: a layer whose content container holds the props and the actors. */
class VillageView : Container() {
    private val content = Container()

    init {
        setName("village")
        content.setName("village_content")
        addChild(content)
    }

    fun contentContainer(): Container = content
}
