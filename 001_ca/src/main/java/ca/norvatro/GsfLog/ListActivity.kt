/*
 * Shows the caller's list of strings and returns the tapped row's position. The title and items
 * come from intent extras under TITLE_KEY and ITEMS_KEY, and a click sets RESULT_OK with
 * SELECTED_ITEM_POSITION_KEY, then finishes.
 */
package ca.norvatro.gsflog

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

class ListActivity : GsfLogActivity() {
    companion object {
        const val TITLE_KEY = "KEY"
        const val ITEMS_KEY = "ITEMS"

        const val SELECTED_ITEM_POSITION_KEY = "SELECTED_ITEM_POSITION"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val items = intent.getStringArrayListExtra(ITEMS_KEY)
        title = intent.getStringExtra(TITLE_KEY)

        val listView = findViewById<ListView>(R.id.listView)
        // ITEMS_KEY is required: the !! throws if the caller left it out.
        listView.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            items!!.toList()
        )

        listView.setOnItemClickListener { _, _, position, _ ->
            val resultIntent = Intent().apply {
                putExtra(SELECTED_ITEM_POSITION_KEY, position)
            }

            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }
}
