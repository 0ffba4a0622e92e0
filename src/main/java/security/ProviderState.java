package security;

import org.conscrypt.Conscrypt;

public final class ProviderState {

    private ProviderState() {}

    /**
     * Conscrypt is available and its version supported.
     */
    public static final boolean enabled = Conscrypt.isAvailable() && ProviderUtils.isConscryptVersionSupported();
}
