/*
 * Stand-in for the Mobile Ads AdError: a code (a) and a message (b).
 */
package unnamed;

public class z0 {
    public final int a;
    public final String b;

    public z0(int code, String message) {
        this.a = code;
        this.b = message;
    }

    @Override
    public String toString() {
        return "{ Code: " + a + ", Message: " + b + " }";
    }
}
