/*
 * Stand-in for the Mobile Ads mediation adapter creator; no adapters here.
 */
package unnamed;

public final class AdapterCreator {
}
