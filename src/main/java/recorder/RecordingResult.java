/*
 * Holds a finished recording. Equality, hashing and the text form are all built from one
 * components array holding data, duration and byteCount.
 */
package recorder;

import java.util.Arrays;

public final class RecordingResult {

    public final byte[] data;

    public final long duration;

    public final int byteCount;

    public RecordingResult(byte[] data, long duration, int byteCount) {
        this.data = data;
        this.duration = duration;
        this.byteCount = byteCount;
    }

    public final Object[] components() {
        // duration and byteCount are boxed, and data goes in as the same array reference.
        return new Object[]{data, duration, byteCount};
    }

    @Override
    public final boolean equals(Object o) {
        boolean equal = false;
        if (o != null) {
            if (RecordingResult.class == o.getClass()) {
                // Arrays.equals compares these elements with equals, which for a byte array means
                // identity. So two results are equal only if they share one data array and have
                // equal duration and byteCount.
                equal = Arrays.equals(components(), ((RecordingResult) o).components());
            }
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        // Adds the class hash to 31 times the components hash. data hashes by identity here, which
        // matches how equals treats it.
        return RecordingResult.class.hashCode() + Arrays.hashCode(components()) * 31;
    }

    @Override
    public final String toString() {
        Object[] values = components();
        // Labels the components in components() order.
        String[] names = "data;duration;byteCount".split(";");
        StringBuilder builder = new StringBuilder();
        builder.append(RecordingResult.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            // data prints as the array's identity string rather than its bytes, for example
            // RecordingResult[data=[B@1a2b, duration=1200, byteCount=88200].
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
