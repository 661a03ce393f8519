/*
 * Runs the first-time setup screen, where the user names the machine and picks its type; both are
 * saved to the app settings before the app moves on to choosing an operator and worksite. Machine
 * type labels and codes come from two index-aligned resource arrays. The labels are sorted for
 * display and the codes are reordered to stay aligned, so the chosen label can be mapped back to
 * its code. The OK handler validates in order and stops at the first failure, and it writes
 * settings only when every check passes.
 */
package ca.norvatro.gsflog

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import ca.norvatro.gsflog.Settings.AppSettings
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.text.Collator
import java.util.Locale

class FirstTimeSetupActivity : FullScreenActivity() {
    private lateinit var _layoutMachineName: TextInputLayout
    private lateinit var _txtMachineName: TextInputEditText
    private lateinit var _inputMachineType: EditableListInput

    override fun onCreate(savedInstanceState: Bundle?) {
        // Saved state is passed as null and onRestoreInstanceState does nothing, so earlier input
        // is not brought back.
        super.onCreate(null)
        setContentView(R.layout.activity_first_time_setup)

        _layoutMachineName = findViewById(R.id.layout_machine_name)
        _txtMachineName = findViewById(R.id.txt_machine_name)
        _inputMachineType = findViewById(R.id.input_machine_type)
        val labelDeviceID = findViewById<TextView>(R.id.lbl_machine_id)
        labelDeviceID.text = DeviceID.deviceID

        val machineTypes = resources.getTextArray(R.array.machineTypeLabels).map { it.toString() }
        val machineTypeCodes = resources.getTextArray(R.array.machineTypeCodes).map { it.toString() }

        // Sort machine types in alphabetical order using French collation
        val sortedMachineTypes = machineTypes.sortedWith(Collator.getInstance(Locale("fr")))
        // Sort machine type codes to match machine types
        val sortedMachineTypeCodes = sortedMachineTypes.map {
            // Labels are expected to be unique, because indexOf finds only the first match and a
            // repeated label would take the code of its first occurrence. For example, labels [b,
            // a] with codes [1, 2] sort to [a, b] with codes [2, 1].
            machineTypeCodes[machineTypes.indexOf(it)]
        }
        _inputMachineType.setValues(sortedMachineTypes)

        val btnOK = findViewById<Button>(R.id.btn_ok)
        btnOK.setOnClickListener {
            // A name that is empty or only whitespace is rejected here; whitespace inside a name
            // is caught by the character check below.
            if (_txtMachineName.text.isNullOrBlank()) {
                _layoutMachineName.error = getString(R.string.required)
                return@setOnClickListener
            }
            // Allow only simple characters
            for (c in _txtMachineName.text.toString()) {
                // isInvalidCharacter stays true when the character is not ASCII letter, digit, '-' or '_'. The
                // first such character is shown in the error.
                var isInvalidCharacter = true
                for (ch in "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890-_") {
                    if (c == ch) {
                        isInvalidCharacter = false
                        break
                    }
                }
                if (isInvalidCharacter) {
                    _layoutMachineName.error = getString(R.string.machine_name_invalid_character) + "\n'" + c + "'"
                    return@setOnClickListener
                }
            }
            // Clears any earlier name error once the name is valid.
            _layoutMachineName.error = ""

            // The type is checked only after the name has passed.
            if (_inputMachineType.getValue() == null) {
                _inputMachineType.error = getString(R.string.required)
                return@setOnClickListener
            }
            AppSettings.instance.machine = _txtMachineName.text.toString()
            // The selected label's position in the sorted list indexes the realigned codes; in the
            // example above, choosing a gives code 2.
            val typeMachine = sortedMachineTypeCodes[sortedMachineTypes.indexOf(_inputMachineType.getValue()!!)]
            AppSettings.instance.typeMachine = typeMachine
            // Marks setup as done only after the machine name and type are stored.
            AppSettings.instance.IsFirstTimeSetup = false

            startActivity(Intent(this, ChooseOperatorWorksiteActivity::class.java))
            // Finishing removes this screen from the back stack, so pressing Back on the next
            // screen does not return here.
            finish()
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // Instance state is intentionally not restored
    }
}
