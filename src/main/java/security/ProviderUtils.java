package security;

import org.conscrypt.Conscrypt;

/** Utilities for working with security providers. */
public abstract class ProviderUtils {

    public static boolean isEnabled() {
        return ProviderState.enabled;
    }

    /** Checks if the linked Conscrypt version is at least 2.1.0. */
    public static boolean isConscryptVersionSupported() {
      // Passes any 3.x or later, any 2.2 or later, and 2.1 with a patch of 0 or more.
      Conscrypt.Version version = Conscrypt.version();
      if (version.major() != 2) {
        return version.major() > 2;
      }
      if (version.minor() != 1) {
        return version.minor() > 1;
      }
      return version.patch() >= 0;
    }
}
