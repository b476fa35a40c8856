/*
 * Nested settings whose states, possibly null, say whether location is present and usable.
 */
package settings

class LocationSettingsResult(@JvmField val settings: Settings) {
    class Settings(@JvmField val states: States?)
    class States(@JvmField val locationPresent: Boolean, @JvmField val locationUsable: Boolean)
}
