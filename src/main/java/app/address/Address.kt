package app.address

import item.Item
import model.Model

/**
 * Base type for an address.
 *
 * @property address The string value of the address.
 */
abstract class Address(address: String) : Model, Comparable<Address>, Item {
    /**
     * Mutable after construction; subclasses must supply compareTo.
     */
    var address: String = address
}
