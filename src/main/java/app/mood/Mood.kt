/*
 * Holds a mood level and an energy, each clamped to 0..1 at construction and on every change, and
 * answers threshold questions about them. The season affects only type and isHot. The level
 * thresholds run 0.3 grumpy, 0.4 sociable, 0.5 good, 0.7 happy and 0.9 full.
 */
package app.mood

import kotlin.math.abs
import kotlin.random.Random

/**
 * A character's mood: a level (0 sad .. 1 cheerful) and an energy (0 tired .. 1 lively), and the
 * season, which sets what he wears. The scripts ask it yes/no questions under many names.
 */
class Mood(level: Float = 0.5f, energy: Float = 0.5f, var season: String = "summer") {

    enum class MoodType { NAKED, HEADBAND, WINTER_HAT }

    private var level = level.coerceIn(0f, 1f)
    private var energy = energy.coerceIn(0f, 1f)

    /** How far the mood is from neutral, 0 .. 1. */
    fun getIntensity() = abs(level - 0.5f) * 2f
    fun intensity() = getIntensity()
    fun getLevel() = level
    fun getEnergy() = energy
    fun getActivity() = energy
    fun getCalmness() = 1f - energy

    fun isGood() = level >= 0.5f
    fun isHappy() = level >= 0.7f
    val isFull: Boolean get() = level >= 0.9f
    val isGrumpy: Boolean get() = level < 0.3f
    fun isActive() = energy >= 0.5f
    fun isEnergetic() = energy >= 0.7f
    /**
     * Needs both a level of 0.4 or more and an energy of 0.3 or more.
     */
    fun isSociable() = level >= 0.4f && energy >= 0.3f
    fun isCareful() = energy < 0.5f
    fun wantsToFetch() = energy >= 0.6f
    /**
     * Hot only in summer, and only with an energy below 0.6.
     */
    fun isHot() = season == "summer" && energy < 0.6f

    /** How often he pauses: 1 after every effort, 2 now and then, 0 never. */
    fun getIdleLevel() = when {
        energy < 0.4f -> 1
        energy < 0.7f -> 2
        else -> 0
    }

    /** What he wears for sport: bare in the summer heat, a hat in winter, else a headband. */
    fun type() = when (season) {
        "winter" -> MoodType.WINTER_HAT
        "summer" -> if (level >= 0.5f) MoodType.NAKED else MoodType.HEADBAND
        else -> MoodType.HEADBAND
    }

    /**
     * True for a headband or a winter hat.
     */
    fun hasAccessory() = type() != MoodType.NAKED

    fun addValue(value: Float) {
        level = (level + value).coerceIn(0f, 1f)
    }

    fun addEnergy(value: Float) {
        energy = (energy + value).coerceIn(0f, 1f)
    }

    override fun toString() = "Mood(level=$level, energy=$energy, season=$season)"

    companion object {
        /**
         * Energy is 0.2 + 0.8·r, so a random mood never has less than 0.2 energy; the level is
         * uniform over 0..1.
         */
        fun random(season: String, random: Random = Random) = Mood(random.nextFloat(), 0.2f + 0.8f * random.nextFloat(), season)
    }
}
