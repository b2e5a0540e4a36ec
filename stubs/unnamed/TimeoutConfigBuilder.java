/*
 * Stand-ins for the generated builder and field verifier of TimeoutConfig, which the protobuf-lite
 * runtime asks for; plain bodies.
 */
package unnamed;

import com.google.protobuf.GeneratedMessageLite;

final class TimeoutConfigBuilder extends GeneratedMessageLite.Builder<TimeoutConfig, TimeoutConfigBuilder> {
    TimeoutConfigBuilder(TimeoutConfig defaultInstance) {
        super(defaultInstance);
    }
}

class TimeoutVerifier {
    static final TimeoutVerifier INSTANCE = new TimeoutVerifier();
}
