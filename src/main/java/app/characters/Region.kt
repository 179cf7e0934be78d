/*
 * Derives a culture from a region id: ids in the west set, compared after lowercasing, give WEST,
 * and every other id, the default "ru" included, gives EAST.
 */
package app.characters

/** Where the landscape is: its culture picks the characters' skins (an American or a Russian grandma). */
class Region(val id: String = "ru", val culture: Culture = cultureOf(id)) {
    enum class Culture { WEST, EAST }

    companion object {
        private val west = setOf("us", "ca", "gb", "au", "nz", "ie")

        /**
         * "GB" lowercases to "gb" and gives WEST; "de" gives EAST.
         */
        fun cultureOf(id: String) = if (id.lowercase() in west) Culture.WEST else Culture.EAST
    }
}

/** Whether the village the view shows lies in the western region (the characters' American skins). */
fun landscape.LandscapeView.isWest() = (landscape() as? VillageLandscape)?.region?.culture == Region.Culture.WEST
