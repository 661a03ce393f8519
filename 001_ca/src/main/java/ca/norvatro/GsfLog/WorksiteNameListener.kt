/*
 * Stores each chosen worksite name in the shared app settings and replaces the earlier value.
 */
package ca.norvatro.gsflog

import ca.norvatro.gsflog.Settings.AppSettings

object WorksiteNameListener : (String) -> Unit {
    override fun invoke(selectedValue: String) {
        AppSettings.instance.worksiteName = selectedValue
    }
}
