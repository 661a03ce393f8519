package ca.norvatro.gsflog.Transfer.WifiDirect

/**
 * Matches the data.gpkg file name, ignoring case.
 */
internal object DataGpkgFilter : (String) -> Boolean
{
	// Whole-name match, so "DATA.GPKG" matches but "old_data.gpkg" does not.
	override fun invoke(fileName: String) = fileName.equals("data.gpkg", true)
}
