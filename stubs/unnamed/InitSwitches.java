/*
 * Stand-in for the Mobile Ads initialization switches; both init paths on executors are off.
 */
package unnamed;

public final class InitSwitches {
    public static final InitSwitches backgroundInit = new InitSwitches(false);
    public static final InitSwitches secondaryInit = new InitSwitches(false);

    private final Boolean value;

    private InitSwitches(Boolean value) {
        this.value = value;
    }

    public Object get() {
        return value;
    }
}
