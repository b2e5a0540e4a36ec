/*
 * Stand-in for the Mobile Ads flag registry: the flag store answers each flag's default value.
 */
package unnamed;

import android.content.Context;

public final class FlagRegistry {
    public static final AdFlags backgroundInitFlag = new AdFlags(false);
    public static final FlagRegistry instance = new FlagRegistry();

    public final Store store = new Store();

    public static final class Store {
        public Object get(AdFlags flag) {
            return flag.defaultValue;
        }
    }

    public static void initialize(Context context) {
    }
}
