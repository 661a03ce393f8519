/*
 * Shows the cloud image when online; otherwise it is GONE and takes no layout space.
 */
package ca.norvatro.gsflog

import android.view.View

fun checkInternetConnectedUi(isNetworkAvailable : Boolean, activity: MainActivity) { if(isNetworkAvailable) activity. _imgCloud.visibility = View. VISIBLE else activity. _imgCloud.visibility = View. GONE }
