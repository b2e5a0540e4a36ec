/*
 * Stand-ins for the protobuf-lite runtime that TimeoutConfig is generated against; only the
 * members TimeoutConfig calls, with plain bodies.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/** The generated-message base. */
abstract class ii3 {
    private static final ConcurrentHashMap<Class, ii3> defaults = new ConcurrentHashMap<>();

    static void s(Class type, ii3 defaultInstance) {
        defaults.put(type, defaultInstance);
    }

    protected abstract Object u(int method, ii3 argument);
}

class DynamicMethods {
    static int caseIndex(int method) {
        return method;
    }
}

class TimeoutVerifier {
    static final TimeoutVerifier INSTANCE = new TimeoutVerifier();
}

/** The raw message layout info. */
class kj3 {
    kj3(ii3 defaultInstance, String info, Object[] objects) {}
}

class TimeoutConfigBuilder {
    final ii3 defaultInstance;
    TimeoutConfigBuilder(ii3 defaultInstance) { this.defaultInstance = defaultInstance; }
}

/** The parser. */
abstract class gj3 {}

/** The parser that works from a default instance. */
class hi3 extends gj3 {
    final ii3 defaultInstance;
    hi3(ii3 defaultInstance) { this.defaultInstance = defaultInstance; }
}
