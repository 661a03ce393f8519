/*
 * Builds the machine type picker from two parallel resource arrays, labels and codes. Labels are
 * listed in French alphabetical order, and each one keeps the code from its original index. The
 * summary shows the chosen label.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import ca.norvatro.gsflog.R
import java.text.Collator
import java.util.Locale

class MachineTypePreference @JvmOverloads constructor(context: Context, attrs:AttributeSet?=null) : ListPreference(context, attrs) {

    init {
        setDefaultValue(context.getString(R.string.default_type_machine))

        summaryProvider = SimpleSummaryProvider.getInstance()
        val labelsArray = context.resources.getTextArray(R.array.machineTypeLabels)
        val codesArray = context.resources.getTextArray(R.array.machineTypeCodes)

        // Sort labels alphabetically (French collation) and keep each code paired with its label
        val labels = labelsArray.sortedWith(Collator.getInstance(Locale("fr"))).toTypedArray()
        // Each sorted label finds its code by its index in the unsorted array, so two equal labels
        // would both get the first one's code.
        val codes = labels.map { label->
            codesArray[labelsArray.indexOf(label)]
        }.toTypedArray()
        entries = labels
        entryValues = codes
    }

    override fun getTitle(): CharSequence? {
        return context.getString(R.string.machine_type)
    }

}
