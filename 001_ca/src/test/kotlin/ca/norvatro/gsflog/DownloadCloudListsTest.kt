package ca.norvatro.gsflog

import android.view.View
import android.widget.ListView
import ca.norvatro.gsflog.Settings.AppSettings
import ca.norvatro.gsflog.Transfer.Ftp.SftpTestServer
import ca.norvatro.gsflog.Transfer.Ftp.SftpTestServer.Companion.prepareActivities
import ca.norvatro.gsflog.Transfer.Ftp.SftpTestServer.Companion.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadCloudListsTest {
    private lateinit var server: SftpTestServer

    @Before
    fun setUp() {
        server = SftpTestServer()
        server.pointSettingsHere("/Donnees")
        prepareActivities()
        server.file("Listes/operator_Equipe1.list").writeText("Bob|Alice")
        server.file("Listes/operateur_Equipe2.listid").writeText("Carl;12|Dina;34")
        server.file("Listes/chantier_Nord.list").writeText("Lot 4|Lot 7")
        server.file("Listes/event_Travaux.list").writeText("Abattage")
        server.file("Listes/notes.txt").writeText("not a list")
    }

    @After
    fun tearDown() = server.close()

    private fun startActivity() = Robolectric.buildActivity(DownloadCloudListsActivity::class.java).setup().get().also { activity ->
        waitUntil { activity.findViewById<View>(R.id.progress_cloud).visibility == View.GONE }
    }

    private fun ListView.items() = (0 until adapter.count).map { adapter.getItem(it).toString() }

    @Test
    fun cloudListsAreSplitByTypeAndTheChosenOnesImported() {
        val activity = startActivity()
        val operators = activity.findViewById<ListView>(R.id.lst_operator)
        val worksites = activity.findViewById<ListView>(R.id.lst_worksite)
        assertEquals(listOf("Equipe1", "Equipe2"), operators.items().sorted())
        assertEquals(listOf("Nord"), worksites.items())
        assertEquals(listOf("Travaux"), activity.findViewById<ListView>(R.id.lst_event).items())
        val workTypes = AppSettings.instance.workTypeList

        operators.items().indexOf("Equipe2").let { operators.performItemClick(null, it, it.toLong()) }
        worksites.performItemClick(null, 0, 0)
        activity.findViewById<View>(R.id.btn_ok).performClick()
        waitUntil { activity.isFinishing }

        assertEquals(listOf("Carl", "Dina"), AppSettings.instance.driverNameList)
        assertEquals(listOf("12", "34"), AppSettings.instance.driverCodeList)
        assertEquals(listOf("Lot 4", "Lot 7"), AppSettings.instance.worksiteList)
        assertEquals(workTypes, AppSettings.instance.workTypeList)
    }

    @Test
    fun aFailedConnectionShowsTheCloudError() {
        server.pointSettingsHere("/Donnees", password = "wrong")
        val activity = startActivity()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.lbl_cloud_error).visibility)
    }
}
