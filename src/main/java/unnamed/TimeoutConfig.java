/*
 * A protobuf-lite message carrying four int timeouts and a presence bit field, each timeout
 * starting at 1000 rather than zero. The message runtime calls dynamicMethod to get new instances,
 * builders, the shared default instance, a lazily built parser and a field layout in which every
 * timeout is checked by the same verifier.
 */
package unnamed;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Parser;

public final class TimeoutConfig extends GeneratedMessageLite<TimeoutConfig, TimeoutConfigBuilder> {
    /**
     * Registered with the runtime in the static block; default lookups, builders and the parser
     * all start from this one instance.
     */
    private static final TimeoutConfig DEFAULT_INSTANCE = new TimeoutConfig();
    private int bitField0_;
    private int connectTimeout_;
    private int readTimeout_;
    private int writeTimeout_;
    private int idleTimeout_;

    /**
     * Volatile so the unlocked first read in GET_PARSER sees a fully constructed parser.
     */
    private static volatile Parser<TimeoutConfig> PARSER;

    static {
        GeneratedMessageLite.registerDefaultInstance(TimeoutConfig.class, DEFAULT_INSTANCE);
    }

    /**
     * Instances made by NEW_MUTABLE_INSTANCE and the default instance both get these 1000 values.
     */
    public TimeoutConfig() {
        this.connectTimeout_ = 1000;
        this.readTimeout_ = 1000;
        this.writeTimeout_ = 1000;
        this.idleTimeout_ = 1000;
    }

    // Dispatches the message runtime's per-type requests.
    @Override
    public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case GET_MEMOIZED_IS_INITIALIZED: {
                // memoized "is initialized" state
                return (byte) 1;
            }
            case BUILD_MESSAGE_INFO: {
                // message layout info: presence bits followed by each field and its value verifier
                Object[] objects = new Object[9];
                objects[0] = "";
                objects[1] = "";
                // One shared verifier instance follows each of the four field entries.
                TimeoutVerifier verifier = TimeoutVerifier.INSTANCE;
                objects[2] = verifier;
                objects[3] = "";
                objects[4] = verifier;
                objects[5] = "";
                objects[6] = verifier;
                objects[7] = "";
                objects[8] = verifier;
                return newMessageInfo(DEFAULT_INSTANCE,
                        "",
                        objects);
            }
            case NEW_MUTABLE_INSTANCE: {
                return new TimeoutConfig();
            }
            case NEW_BUILDER: {
                // Builders start from the default instance, so timeouts that are never set stay at
                // 1000.
                return new TimeoutConfigBuilder(DEFAULT_INSTANCE);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                // lazily created, double-checked parser
                Parser<TimeoutConfig> parser = PARSER;
                if (parser == null) {
                    synchronized (TimeoutConfig.class) {
                        // Re-read under the lock so that two threads that both saw null create
                        // only one parser.
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            default:
                throw null;
        }
    }

}
