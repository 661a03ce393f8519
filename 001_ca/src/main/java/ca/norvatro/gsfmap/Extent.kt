package ca.norvatro.gsfmap

import kotlinx.serialization.Serializable

/*
  * Object describing geographic map extents
  */
@Serializable
data class Extent (
		val minLongitude : Double,
		val maxLongitude : Double,
		val minLatitude : Double,
		val maxLatitude : Double )
