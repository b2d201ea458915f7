package site.alrevo.app

/** Semantic tone of a piece of content. */
enum class Tone { NORMAL, DIM, WARNING, PROBLEM, ACTION }
