/*
 * Declares an abstract serializable line-symbol type that adds nothing to Symbol.
 */
package mil.nga.geopackage.symbology

import kotlinx.serialization.Serializable

@Serializable
abstract class LineSymbol: Symbol() {

}
