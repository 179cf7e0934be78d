package o3

/** Picks among the waypoint ids an actor may idle at. */
object i_2 {
    /** The first of the ids: where an actor starts. */
    fun T(ids: Array<Int>) = ids.first()

    /** The ids as a list. */
    fun Z(ids: Array<Int>) = ids.toList()
}

/** Picks the ends of a route of waypoint ids. */
object o_2 {
    /** The route's first id, at the left end. */
    fun V(ids: List<Int>) = ids.first()

    /** The route's last id, at the right end. */
    fun N(ids: List<Int>) = ids.last()
}
