package app.grandpa

import yo.lib.mp.gl.landscape.parts.skeleton.SpineActor

/**
 * A scene script of grandpa's that plays at one place of the village (the bench, the workout
 * spot): an [ActorScript] whose start flags are the scene's start state. [place] is what the
 * scene plays with, if anything.
 */
abstract class GrandpaScene(id: String, controller: SceneController, actor: SpineActor, startState: Int = 0, val place: Any? = null) :
    ActorScript(id, controller, actor, startState)
