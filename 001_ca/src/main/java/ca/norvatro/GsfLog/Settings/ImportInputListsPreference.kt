/*
 * A validation preference that reports whether client input lists have been imported. A click runs
 * the import through GsfClientConfigManager. On success it records the flag in AppSettings,
 * refreshes the validation state and confirms in a dialog. Otherwise a dialog says there is no
 * list to import.
 */
package ca.norvatro.gsflog.Settings

import android.content.Context
import android.util.AttributeSet
import ca.norvatro.gsfdebug.ValidationPreference
import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.GsfClientConfigManager
import ca.norvatro.gsflog.R

class ImportInputListsPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ValidationPreference(context, context.getString(R.string.import_input_lists), attrs) {

    override suspend fun validate(): ValidationResult {
        return when {
            // Validity depends only on the stored flag, not on the lists themselves.
            AppSettings.instance.gsfClientListsImported -> ValidationResult(true)
            else -> ValidationResult(false)
        }
    }

    override fun onClick() {
        super.onClick()
        // The boolean from the import chooses between the success and no-list branches.
        if (GsfClientConfigManager.importInputLists()) {
            // The flag is set before refreshValidation so the re-run validate sees true.
            AppSettings.instance.gsfClientListsImported = true
            refreshValidation()
            MessageDialog.show(context, context.getString(R.string.lists_imported), title)
        }
        else
            MessageDialog.show(
                    context,
                    context.getString(R.string.no_list_to_import),
                    title
            )
    }
}
