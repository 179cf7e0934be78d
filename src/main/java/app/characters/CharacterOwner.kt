/*
 * Maps each owner to the child name scripts look it up by.
 */
package app.characters

/** The human a character (the dog, at the bench) turns to. */
enum class CharacterOwner(val actorName: String) {
    GRANDPA("grandpa"),
    GRANDMA("grandma"),
}
