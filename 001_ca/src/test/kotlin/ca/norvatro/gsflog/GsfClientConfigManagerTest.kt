/*
 * Checks that GsfClientConfigManager and ImportInputListsPreference read files from the GsfConfig
 * folder in storage into AppSettings. The machine name is imported once. With no folder the flag
 * stays unset, so a later call tries again, and after a successful import a changed file is
 * ignored. The list import counts as done only once .list or .listid files exist. Their
 * pipe-separated entries become lists, and each listid entry splits at the semicolon into a name
 * and a code.
 */
package ca.norvatro.gsflog

import androidx.appcompat.app.AppCompatActivity
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Settings.ImportInputListsPreference
import ca.norvatro.gsflog.Storage.StorageManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class GsfClientConfigManagerTest {
    /**
     * A getter, so the path follows StorageManager.storagePath at the moment it is used.
     */
    private val configFolder get() = File(StorageManager.storagePath, "GsfConfig")

    @Test
    fun machineNameIsImportedFromGsfConfigOnlyOnce() {
        val defaultMachine = AppSettings.instance.machine
        // No GsfConfig yet: nothing is imported and the next start tries again.
        GsfClientConfigManager.importDefaultSettingsIfNeeded()
        assertEquals(defaultMachine, AppSettings.instance.machine)
        assertFalse(AppSettings.instance.gsfClientMachineNameImported)

        configFolder.mkdirs()
        File(configFolder, "machine_name").writeText("Abatteuse-9")
        GsfClientConfigManager.importDefaultSettingsIfNeeded()
        assertEquals("Abatteuse-9", AppSettings.instance.machine)

        File(configFolder, "machine_name").writeText("Porteur-2")
        GsfClientConfigManager.importDefaultSettingsIfNeeded()
        // The second call after a successful import does not repeat it, so the first name stays.
        assertEquals("Abatteuse-9", AppSettings.instance.machine)
    }

    @Test
    fun importListsPreferenceImportsTheListFilesOfGsfConfig() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val preference = ImportInputListsPreference(activity)
        configFolder.mkdirs()
        File(configFolder, "notes.txt").writeText("Lot 1")

        // Only a .txt file is present, so the click imports nothing and the flag stays false.
        preference.performClick()
        assertFalse(AppSettings.instance.gsfClientListsImported)

        File(configFolder, "chantier_Nord.list").writeText("Lot 12|Lot 14")
        File(configFolder, "operateur_Equipe.listid").writeText("Alpha;42|Bravo;7")
        preference.performClick()
        // Idled so any work the click posted to the main thread runs before the settings are read.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(AppSettings.instance.gsfClientListsImported)
        assertEquals(listOf("Lot 12", "Lot 14"), AppSettings.instance.worksiteList)
        assertEquals(listOf("Alpha", "Bravo"), AppSettings.instance.driverNameList)
        // Alpha;42|Bravo;7 splits into the names Alpha and Bravo and the codes 42 and 7.
        assertEquals(listOf("42", "7"), AppSettings.instance.driverCodeList)
    }
}
