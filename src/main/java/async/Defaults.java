/*
 * Holds one shared Config instance, created with its no-argument constructor.
 */
package async;

import config.Config;

public abstract class Defaults {

    public static final Config defaults = new Config();

}
