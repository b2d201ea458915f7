package site.alrevo.app

/**
 * A story-mode cheat: a title, a description and the sequence of inputs that enters it.
 * Each input is turned into a PadState by [state].
 */
class StoryCheat(val title: String, val detail: String, val inputs: List<Int>) {

    /**
     * Every entry in all is built from these constants, so changing a bit here changes every cheat
     * that uses it.
     */
    companion object {
        // Button bits; LT and RT are negative ids standing for the triggers.
        private const val L = (1 shl 15)
        private const val D = (1 shl 14)
        private const val R = (1 shl 13)
        private const val A = (1 shl 6)
        private const val B = (1 shl 5)
        private const val X = (1 shl 7)
        private const val Y = (1 shl 4)
        private const val LB = (1 shl 2)
        private const val RB = (1 shl 3)
        /**
         * These are negative so they can never equal a button mask, which is zero or positive with
         * bits no higher than 15.
         */
        const val LT = -1
        const val RT = -2

        /**
         * Inputs are entered in list order, and repeats such as LB three times each become their
         * own PadState.
         */
        val all = listOf(
            StoryCheat("Invincibility", "About 5 minutes. Tap again to refresh. You can still wreck the car.",
                listOf(R, A, R, L, R, RB, R, L, A, Y)),
            StoryCheat("Health and armor", "Fills health and armor.",
                listOf(B, LB, Y, RT, A, X, B, R, X, LB, LB, LB)),
            StoryCheat("Weapons and ammo", "Gives weapons and fills ammo.",
                listOf(Y, RT, L, LB, A, R, Y, D, X, LB, LB, LB)),
            StoryCheat("Raise wanted level", "Adds one star.",
                listOf(RB, RB, B, RT, L, R, L, R, L, R)),
            StoryCheat("Lower wanted level", "Removes one star.",
                listOf(RB, RB, B, RT, R, L, R, L, R, L)),
            StoryCheat("Skyfall", "Drops you from the sky. A parachute is a separate cheat.",
                listOf(LB, LT, RB, RT, L, R, L, R, LB, LT, RB, RT, L, R, L, R)),
            StoryCheat("Spawn Buzzard", "Attack helicopter. Needs open space or it will not appear.",
                listOf(B, B, LB, B, B, B, LB, LT, RB, Y, B, Y)),
            StoryCheat("Spawn Comet", "Sports car. Needs room on the road.",
                listOf(RB, B, RT, R, LB, LT, A, A, X, RB)),
            StoryCheat("Fast run", "Sprint speed. Tap again to turn it off.",
                listOf(Y, L, R, R, LT, LB, X)),
            StoryCheat("Fast swim", "Swim speed. Tap again to turn it off.",
                listOf(L, L, LB, R, R, RT, L, LT, R)),
            StoryCheat("Parachute", "Puts a parachute on you.",
                listOf(L, R, LB, LT, RB, RT, RT, L, L, R, LB)),
        )

        // The trigger ids pull their trigger fully; any other input is a button mask.
        internal fun state(input: Int): PadState {
            // A trigger id gives an empty button mask with that trigger at 1f. Any other value
            // passes through as the mask, so A becomes PadState(64).
            return when (input) {
                RT -> PadState(0, rightTrigger = 1f)
                LT -> PadState(0, leftTrigger = 1f)
                else -> PadState(input)
            }
        }
    }
}
