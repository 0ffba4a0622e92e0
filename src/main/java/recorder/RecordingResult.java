package recorder;

import java.util.Arrays;

public final class RecordingResult {

    public final byte[] data;

    public final long duration;

    public final int byteCount;

    /**
     * data is the complete WAV file, duration is in milliseconds, and byteCount excludes the
     * header.
     */
    public RecordingResult(byte[] data, long duration, int byteCount) {
        this.data = data;
        this.duration = duration;
        this.byteCount = byteCount;
    }

    /**
     * The order data, duration, byteCount is relied on by equals, hashCode and toString.
     */
    public final Object[] components() {
        Long durationValue = duration;
        Integer byteCountValue = byteCount;
        return new Object[]{data, durationValue, byteCountValue};
    }

    @Override
    public final boolean equals(Object o) {
        boolean equal = false;
        if (o != null) {
            Class<?> otherClass = o.getClass();
            if (RecordingResult.class == otherClass) {
                // The byte array is compared by reference here, so equal contents in distinct
                // arrays are not equal.
                equal = Arrays.equals(components(), ((RecordingResult) o).components());
            }
        }
        return equal;
    }

    @Override
    public final int hashCode() {
        int hash = Arrays.hashCode(components()) * 31;
        return RecordingResult.class.hashCode() + hash;
    }

    @Override
    public final String toString() {
        Object[] values = components();
        String[] names;
        // Labels the components a, b and c, in components() order.
        if ("a;b;c".length() == 0) {
            names = new String[0];
        } else {
            names = "a;b;c".split(";");
        }
        StringBuilder builder = new StringBuilder();
        builder.append(RecordingResult.class.getSimpleName());
        builder.append("[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
