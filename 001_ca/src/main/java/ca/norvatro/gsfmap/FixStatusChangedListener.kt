/*
 * Shows the GPS error view when a FixStatus reports no fix and hides it on a fix.
 */
package ca.norvatro.gsfmap

import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import ca.norvatro.gsfmap.location.FixStatus
import kotlinx.coroutines.launch

internal class FixStatusChangedListener(private val context: Context, private val mapView: GsfMapView) : (FixStatus) -> Unit {
    override fun invoke(fixStatus: FixStatus) {
        (context as AppCompatActivity).lifecycleScope.launch {
            mapView._gpsErrorView.visibility = when (fixStatus) {
                FixStatus.Fix -> View.GONE
                FixStatus.NoFix -> View.VISIBLE
            }
        }
    }
}
