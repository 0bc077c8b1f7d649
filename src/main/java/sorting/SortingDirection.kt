/*
 * Maps sort directions to the codes ASC and DESC.
 */
package sorting

enum class SortingDirection(private val direction: String) {

	ASCENDING("ASC"),
	DESCENDING("DESC");

	companion object {

		/**
		 * Matches codes exactly and case-sensitively; unknown input returns null.
		 */
		fun fromDirection(direction: String) : SortingDirection? {

			var ret: SortingDirection? = null

			for (entry in entries) {

				if (entry.direction == direction) {

					ret = entry
					break
				}
			}

			return ret
		}
	}
}
