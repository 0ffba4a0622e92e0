/*
 * A mutable holder for a double array of samples, with no length or null rules.
 */
package recorder;

public final class SampleBuffer {

    public double[] samples;
}
