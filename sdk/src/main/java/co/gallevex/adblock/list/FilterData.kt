/*
 * Holds the metadata that describes one downloaded filter file.
 */
package co.gallevex.adblock.list

import java.io.File
import java.time.Duration

data class FilterData(
	val file: File,
	val checksum: String,
	val title: String,
	val description: String,
	val version: String,
	val expiresAfter: Duration? = null
)
