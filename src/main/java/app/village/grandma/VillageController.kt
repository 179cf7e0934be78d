package app.village.grandma

/** Grandma's scene scripts take their controller under this name: the one controller of grandma's actor. */
typealias VillageController = grandma.ScriptGrandmaController
