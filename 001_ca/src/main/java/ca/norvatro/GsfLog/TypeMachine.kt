/*
 * Returns the label for the machine type code stored in AppSettings. The label comes from
 * machineTypeLabels at the index where that code sits in machineTypeCodes, so the two arrays must
 * stay in the same order. An unknown code gives an empty string.
 */
package ca.norvatro.gsflog

import android.content.Context

import ca.norvatro.gsflog.Settings.AppSettings

class TypeMachine {
    companion object {
        fun getCurrentTypeMachineLabel(context: Context): String {
            val machineTypeCodes : Array<String> =  context.resources.getStringArray(R.array.machineTypeCodes)
            val machineTypeLabels : Array<String> =  context.resources.getStringArray(R.array.machineTypeLabels)
            if (!machineTypeCodes.contains(AppSettings.getInstance().typeMachine)){
                return ""
            }
            return machineTypeLabels[machineTypeCodes.indexOf(AppSettings.getInstance().typeMachine)]
        }
    }


}
