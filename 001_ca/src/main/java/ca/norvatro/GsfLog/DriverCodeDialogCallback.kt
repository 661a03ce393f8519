/*
 * Callback that checks an entered code against the stored code for the chosen driver name,
 * selecting that driver on a match and showing an invalid-code message otherwise.
 */
package ca.norvatro.gsflog

import ca.norvatro.gsflibrary.Dialog.MessageDialog
import ca.norvatro.gsflog.Settings.AppSettings

class DriverCodeDialogCallback(private val selectedValue: String, private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(code: String) {
        // The name and code lists are parallel, so a name's index also finds its code.
        val driverIndex = AppSettings.getInstance().driverNameList.indexOf(selectedValue)
        if(code == AppSettings.getInstance().driverCodeList[driverIndex]) AppSettings.getInstance().driverName = selectedValue
        else MessageDialog.show(activity, activity.getString(R.string.code_invalide), activity.getString(R.string.operator))
    }
}
