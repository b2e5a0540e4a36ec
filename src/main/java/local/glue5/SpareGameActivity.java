/*
 * A separate activity class that keeps Glue5Activity's behavior unchanged.
 */
package local.glue5;

public final class SpareGameActivity extends Glue5Activity {
}
