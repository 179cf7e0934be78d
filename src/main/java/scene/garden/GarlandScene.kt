/*
 * Builds a garden scene: the constructor adds a two-layer landscape, and onInit pulls named rooms
 * from the director's layout, fading each one in and wiring actions, a link and a hidden room.
 * onInit then places two door actors in a room of their own. onRoomCreated runs per room and sets
 * its visual offset and visibility from the current weather, drawing from the two spans in the
 * companion object.
 */
package scene.garden

import math.MathUtils
import config.LandscapeConfig
import geom.Vector2
import kotlin.random.Random
import rooms.Room
import rooms.RoomAction
import scenery.DoorActor
import scenery.SceneBase
import scenery.SceneLayout
import util.Span

class GarlandScene(path: String, scale: Float) : SceneBase(path, scale) {
  private lateinit var leftDoor: DoorActor
  private lateinit var rightDoor: DoorActor

  init {
    val landscapeConfig = LandscapeConfig("garland")
    landscapeConfig.width = 310f
    landscapeConfig.layers = 2
    landscapeConfig.interval = 5000
    landscapeConfig.speed = 0.6f
    addLayer(landscapeConfig)
  }

  /**
   * Every room fetched through here gets the same fade(0.9f, 1500000) before the caller adds
   * actions or links to it.
   */
  private fun createRoom(id: String): Room {
    val room = director().layout.findRoom(id)
    room.visual.fade(0.9f, 1500000)
    return room
  }

  override fun onInit() {
    val layout: SceneLayout = director().layout

    var room = this.createRoom("w1")
    room.add(RoomAction(room, "w2"))

    this.createRoom("w3")
    this.createRoom("w4")
    this.createRoom("w5")
    this.createRoom("w6")
    this.createRoom("w7")

    room = this.createRoom("w8")
    layout.link(room, "w9")

    room = this.createRoom("w10")
    room.add(RoomAction(room, "w11"))

    this.createRoom("w12")
    this.createRoom("w13")

    // w14 is only hidden and never passed through createRoom, so it gets no fade.
    layout.hide("w14")

    // Doors
    room = Room(this, 1)

    val leftDoor = DoorActor(room, "door1")
    this.leftDoor = leftDoor
    leftDoor.openAnimation = "door_open-01"
    leftDoor.closeAnimation = "door_close-03"
    // Both doors share this y and differ only in x, 798 against 834, so the pair sits 36 units
    // apart before scaleFactor() is applied.
    var y = 1040f
    leftDoor.setPosition(Vector2(798f * scaleFactor(), y * scaleFactor()))
    leftDoor.layer = 4
    leftDoor.settings().speed = 120f
    leftDoor.settings().variant = 1
    room.add(leftDoor)

    val rightDoor = DoorActor(room, "door2")
    this.rightDoor = rightDoor
    rightDoor.openAnimation = "door_open-02"
    rightDoor.closeAnimation = "door_close-02"
    rightDoor.setPosition(Vector2(834f * scaleFactor(), y * scaleFactor()))
    rightDoor.layer = 4
    rightDoor.settings().speed = 120f
    rightDoor.settings().variant = 2
    room.add(rightDoor)
  }

  override fun onRoomCreated(room: Room) {
    val visual = room.visual
    var dx = 0f
    var dy = 0f
    // In rain the offsets become NaN and the visual is hidden, so nothing is drawn with them.
    if (stage().weather().isRaining()) {
      dx = Float.NaN
      dy = Float.NaN
      visual.visible = false
    } else {
      // The spans lie below 24, so % 24 leaves the draw unchanged: dx stays in 8 to 8.1 and dy in
      // 15 to 17.
      dx = MathUtils.randomIn(offsetRangeA) % 24
      dy = MathUtils.randomIn(offsetRangeB) % 24
      // Without rain a room is shown only when the draw is under 0.05, about one room in twenty.
      visual.visible = Random.nextFloat() < 0.05f
    }
    visual.offsetX = dx
    visual.offsetY = dy
  }

  companion object {
    private val offsetRangeA = Span(8f, 8.1f)
    private val offsetRangeB = Span(15f, 17f)
  }
}
