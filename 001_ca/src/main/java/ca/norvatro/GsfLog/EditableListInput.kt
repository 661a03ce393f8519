package ca.norvatro.gsflog

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * A read-only text field whose value is picked from a list: a tap opens an EditableListDialog
 * over values (titled with the android:hint), unless a click override is set. The value-changed
 * listener may refuse a pick by returning false. Its callers use both the property and the
 * getX/setX forms, so both are served.
 */
class EditableListInput @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private val _textInputLayout: TextInputLayout
    private val _editText: TextInputEditText
    private var _onValueChangedListener: ((String) -> Boolean)? = null
    private var _clickListenerOverride: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.button_editable_list, this, true)
        _textInputLayout = findViewById(R.id.textInputLayout)
        _editText = findViewById(R.id.text_input_edit_text)
        _textInputLayout.hint = attrs?.getAttributeValue("http://schemas.android.com/apk/res/android", "hint")?.let {
            if (it.startsWith("@")) context.getString(it.substring(1).toInt()) else it
        }
        _editText.setOnClickListener { onClick() }
    }

    @set:JvmName("assignValues")
    var values: List<String> = emptyList()

    @get:JvmName("readValue") @set:JvmName("assignValue")
    var value: String? = null
        set(newValue) {
            field = newValue
            _editText.setText(newValue)
            if (newValue != null) _textInputLayout.error = null
        }

    @get:JvmName("readError") @set:JvmName("assignError")
    var error: CharSequence?
        get() = _textInputLayout.error
        set(newError) { _textInputLayout.error = newError }

    fun setValues(values: List<String>) { this.values = values }
    fun getValue() = value
    fun setValue(value: String?) { this.value = value }
    fun setError(error: CharSequence?) { this.error = error }

    fun setOnValueChangedListener(listener: (String) -> Boolean) { _onValueChangedListener = listener }

    fun setClickListenerOverride(listener: () -> Unit) { _clickListenerOverride = listener }

    private fun onClick() {
        _clickListenerOverride?.let { return it() }
        EditableListDialog(
            context,
            _textInputLayout.hint?.toString() ?: "",
            values.toMutableList(),
            value ?: "",
            { picked -> if (_onValueChangedListener?.invoke(picked) != false) value = picked },
            { list -> values = list }
        ).show()
    }
}
