package unnamed;

public final class TimeoutConfig extends ii3 {
    private static final TimeoutConfig DEFAULT_INSTANCE = new TimeoutConfig();
    private int bitField0_;
    private int connectTimeout_;
    private int readTimeout_;
    private int writeTimeout_;
    private int idleTimeout_;

    private static volatile gj3 PARSER;

    static {
        ii3.s(TimeoutConfig.class, DEFAULT_INSTANCE);
    }

    public TimeoutConfig() {
        this.connectTimeout_ = 1000;
        this.readTimeout_ = 1000;
        this.writeTimeout_ = 1000;
        this.idleTimeout_ = 1000;
    }

    // Dispatches the message runtime's per-type requests.
    @Override
    public final Object u(int method, ii3 arg) {
        switch (DynamicMethods.caseIndex(method)) {
            case 0: {
                // memoized "is initialized" state
                return (byte) 1;
            }
            case 2: {
                // message layout info: presence bits followed by each field and its value verifier
                Object[] objects = new Object[9];
                objects[0] = "";
                objects[1] = "";
                TimeoutVerifier verifier = TimeoutVerifier.INSTANCE;
                objects[2] = verifier;
                objects[3] = "";
                objects[4] = verifier;
                objects[5] = "";
                objects[6] = verifier;
                objects[7] = "";
                objects[8] = verifier;
                return new kj3(DEFAULT_INSTANCE,
                        "",
                        objects);
            }
            case 3: {
                return new TimeoutConfig();
            }
            case 4: {
                return new TimeoutConfigBuilder(DEFAULT_INSTANCE);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
            case 6: {
                // lazily created, double-checked parser
                gj3 parser = PARSER;
                if (parser == null) {
                    synchronized (TimeoutConfig.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new hi3(DEFAULT_INSTANCE);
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
