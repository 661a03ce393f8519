package ca.norvatro.gsflog

import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.capture.CaptureResult
import ca.norvatro.gsfmap.geopackage.GeopackageManager

class SaveFeatureCallback(private val captureResult: CaptureResult) :
    (String, GeopackageManager.Color) -> Unit {
    override fun invoke(label: String, color: GeopackageManager.Color) {
        // Set label based on callback
        captureResult.label = label
        captureResult.color = color

        // Set operator name from app settings
        captureResult.attributes["Operator"]?.value =
            AppSettings.instance.driverName

        // Save the feature
        captureResult.save()
    }
}
