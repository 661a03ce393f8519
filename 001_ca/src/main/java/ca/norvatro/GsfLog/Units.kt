/*
 * Converts lengths between feet and meters at 3.28084 feet per meter; for example, 10 meters gives
 * 32.8084 feet.
 */
package ca.norvatro.gsflog

class Units {
    companion object {
        private const val METERS_TO_FEET_RATIO : Float = 3.28084f

        fun feetToMeters(feet : Float) : Float {
            return feet / METERS_TO_FEET_RATIO
        }

        fun metersToFeet(meters : Float) : Float {
            return meters * METERS_TO_FEET_RATIO
        }
    }
}
