/*
 * Shows a grid of the hex values from GeopackageManager.Color. A tap returns that color's code and
 * hex under the two keys with RESULT_OK, and the cancel button returns RESULT_CANCELED.
 */
package ca.norvatro.gsflog

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import ca.norvatro.gsfmap.geopackage.GeopackageManager

class ChooseColorActivity : GsfLogActivity() {
    companion object {
        const val SELECTED_CODE_RESULT_KEY = "SELECTED_CODE_RESULT_KEY"
        const val SELECTED_HEX_RESULT_KEY = "SELECTED_HEX_RESULT_KEY"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_choose_color)
        val gridView = findViewById<ColorGridView>(R.id.gridView)
        val enumValues = GeopackageManager.Color.entries
        val colors = enumValues.map { it.hex }.toList()
        gridView.colors = colors
        gridView.setOnColorSelectedListener{ selectedColor ->
            val colorCode = enumValues[colors.indexOf(selectedColor)].code
            val returnIntent = Intent().apply {
                putExtra(SELECTED_CODE_RESULT_KEY, colorCode)
                putExtra(SELECTED_HEX_RESULT_KEY, selectedColor)
            }
            setResult(RESULT_OK, returnIntent)
            finish()
        }

        findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            setResult(RESULT_CANCELED, Intent())
            finish()
        }
    }
}
