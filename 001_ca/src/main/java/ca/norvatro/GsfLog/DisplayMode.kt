package ca.norvatro.gsflog

/**
 * Display modes: data with accelerometer, data only, or map.
 */
enum class DisplayMode {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal values.
     */
    DataAndAccelerometer,
    Data,
    Map
}
