/*
 * Handles a driver pick. When the code and name lists are the same size, it opens a numeric code
 * dialog and passes the picked name on. Otherwise it stores the name at once.
 */
package ca.norvatro.gsflog

import ca.norvatro.gsflog.Dialog.NumericInputDialog
import ca.norvatro.gsflog.Settings.AppSettings

class DriverValueChangedListener(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(selectedValue: String) {
        // Ask for the driver code only when every name has a matching code
        if (AppSettings.instance.driverCodeList.size == AppSettings.instance.driverNameList.size) {
            NumericInputDialog.show(
                activity,
                activity.getString(R.string.entrez_le_code),
                callback = DriverCodeDialogCallback(selectedValue, activity)
            )
        } else {
            // If the sizes differ, no code is asked for. If both lists are empty, the sizes are 0
            // and 0, so the dialog still opens.
            AppSettings.instance.driverName = selectedValue
        }
    }
}
