/*
 * Holds an observable integer index: callers set it through refreshIndex and observe it through
 * the read-only index.
 */
package ca.norvatro.gsflibrary.ViewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class DataIndexViewModel : ViewModel() {

    private val _index = MutableLiveData<Int>()
    val index: LiveData<Int> = this._index

    fun refreshIndex(newIndex: Int) {
        this._index.value = newIndex
    }

}
