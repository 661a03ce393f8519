// Stand-in for Google Play services' OssLicensesMenuActivity (play-services-oss-licenses, not served): the screen
// that lists the open-source libraries the app ships with and shows each one's licence. As with the real library,
// the list comes from the app's raw resources third_party_license_metadata (one line per library:
// "<offset>:<length> <library name>") and third_party_licenses (the licence texts the offsets point into).
package com.google.android.gms.oss.licenses

import android.app.AlertDialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity

class OssLicensesMenuActivity : AppCompatActivity() {

    companion object {
        private var _activityTitle: String? = null

        /** Title of the next licence screens opened. */
        @JvmStatic
        fun setActivityTitle(title: String) {
            _activityTitle = title
        }
    }

    private class License(val name: String, val text: String) {
        override fun toString() = name
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        _activityTitle?.let { title = it }

        val licenses = readLicenses().sortedBy { it.name.lowercase() }
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, licenses)
        list.setOnItemClickListener { _, _, position, _ ->
            val license = licenses[position]
            AlertDialog.Builder(this).setTitle(license.name).setMessage(license.text)
                .setPositiveButton(android.R.string.ok, null).show()
        }
        setContentView(list)
    }

    private fun readRaw(name: String): ByteArray? {
        val id = resources.getIdentifier(name, "raw", packageName)
        if (id == 0) return null
        return resources.openRawResource(id).use { it.readBytes() }
    }

    private fun readLicenses(): List<License> {
        val metadata = readRaw("third_party_license_metadata") ?: return emptyList()
        val texts = readRaw("third_party_licenses") ?: return emptyList()
        return String(metadata, Charsets.UTF_8).lines().filter { it.isNotBlank() }.map { line ->
            val (range, name) = line.split(' ', limit = 2)
            val (start, length) = range.split(':').map { it.toInt() }
            License(name, String(texts, start, length, Charsets.UTF_8))
        }
    }
}
