package ca.norvatro.gsflog

import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsfmap.tracklog.TracklogManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun valueSetThroughAppSettingsIsStoredUnderTheListenedKeyAndReachesTheTracklog() {
        // Application.onCreate has loaded the settings and registered its listener.
        AppSettings.getInstance().machine = "Abatteuse-7"
        AppSettings.instance.driverName = "Tremblay"

        assertEquals("Abatteuse-7", prefs.getString("Machine", null))
        assertEquals("Tremblay", prefs.getString("DriverName", null))
        assertEquals("Abatteuse-7", TracklogManager.machineName)
        assertEquals("Tremblay", TracklogManager.driverName)
    }

    @Test
    fun stringListsAreStoredSeparatedAndAnEmptyListReadsAsTheDefaults() {
        AppSettings.instance.worksiteList = listOf("Lot 12", "Lot 14")
        assertEquals("Lot 12;Lot 14", prefs.getString("WorksiteList", null))
        assertEquals(listOf("Lot 12", "Lot 14"), AppSettings.instance.worksiteList)

        // An emptied list is stored as "", which reads back as the list_chantier defaults.
        AppSettings.instance.worksiteList = emptyList()
        val defaults = RuntimeEnvironment.getApplication()
            .getString(R.string.list_chantier).split("|")
        assertEquals(defaults, AppSettings.instance.worksiteList)
    }
}
