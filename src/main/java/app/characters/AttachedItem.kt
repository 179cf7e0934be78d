/*
 * Describes how one item sits in an actor's slot: the slot and bone it follows, which may be
 * renamed after creation, and a fixed scale, angle, start and later offsets, depth and hand flag,
 * together with its skeleton.
 */
package app.characters

import rs.lib.mp.spine.SpineObject

/** A skeleton or image held in one of an actor's slots, with how it sits there. */
class AttachedItem(
    private var slotName: String,
    private var boneName: String,
    private val scaleX: Float,
    private val scaleY: Float,
    private val angle: Float,
    private val startOffsetX: Float,
    private val startOffsetY: Float,
    private val offsetX: Float,
    private val offsetY: Float,
    private val depth: Float,
    private val handItem: Boolean,
    private val obj: SpineObject?,
) {
    fun getSlotName() = slotName
    fun setSlotName(value: String) {
        slotName = value
    }
    fun getBoneName() = boneName
    fun setBoneName(value: String) {
        boneName = value
    }
    fun getScaleX() = scaleX
    fun getScaleY() = scaleY
    fun getAngle() = angle
    fun getStartOffsetX() = startOffsetX
    fun getStartOffsetY() = startOffsetY
    fun getOffsetX() = offsetX
    fun getOffsetY() = offsetY
    fun getDepth() = depth
    fun isHandItem() = handItem
    /**
     * Null when the item was built without a skeleton object.
     */
    fun getObject() = obj
}
