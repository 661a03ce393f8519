/*
 * Recognizes list files by their extension ("list" or "listid") and by a name prefix in English or
 * French, and loads their contents into the app settings. Each ListType has a group of two
 * prefixes, so a list of events, operators or worksites can come from either prefix of its group.
 * isFileCompatible and isFileOfType look only at the file name. importFile reads the text, splits
 * it on '|' and writes the items to the settings list chosen by the first matching group,
 * replacing what was stored there.
 */
package ca.norvatro.gsflog

import ca.norvatro.gsflog.Settings.AppSettings
import java.io.File

class EditableListInputManager {
    companion object {
        /**
         * Operator lists with this extension carry a code after each name; the other list types
         * read it the same way as EXTENSION.
         */
        private const val EXTENSION_CODE = "listid"
        private const val EXTENSION = "list"

        private const val EVENT_FILE_PREFIX = "event_"
        private const val OPERATOR_FILE_PREFIX = "operator_"
        private const val WORKSITE_FILE_PREFIX = "worksite_"
        private const val TYPE_TRAVAIL_FILE_PREFIX = "type_travail_"
        private const val OPERATEUR_FILE_PREFIX = "operateur_"
        private const val CHANTIER_FILE_PREFIX = "chantier_"

        private val EVENT_FILE_PREFIXES = arrayOf(TYPE_TRAVAIL_FILE_PREFIX, EVENT_FILE_PREFIX)
        private val OPERATOR_FILE_PREFIXES = arrayOf(OPERATOR_FILE_PREFIX, OPERATEUR_FILE_PREFIX)
        private val WORKSITE_FILE_PREFIXES = arrayOf(CHANTIER_FILE_PREFIX, WORKSITE_FILE_PREFIX)
        /**
         * Union of the three prefix groups, used wherever any list type is accepted.
         */
        private val SUPPORTED_FILE_PREFIXES: Array<String> = arrayOf(TYPE_TRAVAIL_FILE_PREFIX, EVENT_FILE_PREFIX, OPERATOR_FILE_PREFIX, OPERATEUR_FILE_PREFIX, CHANTIER_FILE_PREFIX, WORKSITE_FILE_PREFIX)

        enum class ListType {
            Event,
            Operator,
            Worksite
        }

        /**
         * Both checks ignore case: "CHANTIER_Nord.LIST" passes, while "notes_a.list" returns false
         * as soon as its extension has matched but no prefix has.
         */
        fun isFileCompatible(file: File): Boolean {
            for (extension in listOf(EXTENSION, EXTENSION_CODE)) {
                if (file.extension.equals(extension, true)) {
                    for (prefix in SUPPORTED_FILE_PREFIXES) {
                        if (file.nameWithoutExtension.startsWith(prefix, true)) {
                            return true
                        }
                    }
                    return false
                }
            }
            return false
        }

        fun isFileOfType(
            file: File,
            type: ListType
        ): Boolean {
            for (prefix in when (type) {
                ListType.Event -> EVENT_FILE_PREFIXES
                ListType.Operator -> OPERATOR_FILE_PREFIXES
                ListType.Worksite -> WORKSITE_FILE_PREFIXES
            }) {
                // This check matches against the full name including the extension, and it does
                // not look at the extension at all.
                if (file.name.startsWith(prefix, true)) {
                    return true
                }
            }
            return false
        }

        /**
         * For example, "chantier_nord.list" gives "nord". A name that starts with no supported
         * prefix throws, so callers should pass the file through isFileCompatible first.
         */
        fun getFileNameWithoutPrefixAndExtension(file: File): String {
            val fileName = file.nameWithoutExtension

            for (prefix in SUPPORTED_FILE_PREFIXES) {
                if (fileName.startsWith(prefix, true)) {
                    return fileName.substring(prefix.length)
                }
            }
            throw UnsupportedOperationException()
        }

        /**
         * Groups are tried in the order event, operator, worksite, and the first matching prefix
         * wins. A name that matches no group leaves the settings unchanged. The extension is only
         * used to pick the operator format.
         */
        fun importFile(file: File) {
            // An empty file yields one empty item, because splitting an empty string returns a
            // single empty string.
            val items = file.readText().split("|")

            for (prefix in EVENT_FILE_PREFIXES) {
                if (file.name.startsWith(prefix, true)) {
                    AppSettings.instance.workTypeList = items
                    return
                }
            }
            for (prefix in OPERATOR_FILE_PREFIXES) {
                if (file.name.startsWith(prefix, true)) {
                    if (file.extension.equals(EXTENSION_CODE, true)) {
                        // Each item has the form "name;code": the text "A;1|B;2" gives names [A,
                        // B] and codes [1, 2]. An item with no ';' uses the whole item as both its
                        // name and its code.
                        AppSettings.instance.driverNameList = items.map { it.split(";").first() }
                        AppSettings.instance.driverCodeList = items.map { it.split(";").last() }
                    } else {
                        AppSettings.instance.driverNameList = items
                        // Plain lists carry no codes, so any codes left from an earlier import are
                        // cleared.
                        AppSettings.instance.driverCodeList = listOf()
                    }
                    return
                }
            }
            for (prefix in WORKSITE_FILE_PREFIXES) {
                if (file.name.startsWith(prefix, true)) {
                    AppSettings.instance.worksiteList = items
                    return
                }
            }
        }
    }
}
