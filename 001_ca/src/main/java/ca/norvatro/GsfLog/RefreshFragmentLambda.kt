/*
 * Callback that refreshes the chart fragment from a file, launched in the fragment's lifecycle
 * scope so it is cancelled when the fragment is destroyed.
 */
package ca.norvatro.gsflog

import androidx.lifecycle.lifecycleScope

import ca.norvatro.gsflog.DayActivityChart.DayActivityChartsFragment

import kotlinx.coroutines.launch

private class RefreshFragmentLambda(private val fragment: DayActivityChartsFragment, private val file: String): () -> Unit {
    override fun invoke() { fragment.lifecycleScope.launch { fragment.refresh(file) } }
}
