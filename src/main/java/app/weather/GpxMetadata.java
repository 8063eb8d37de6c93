/*
 * Wraps one text string taken from its builder, null if never set.
 */
package app.weather;

public final class GpxMetadata {
    public final String text;

    public GpxMetadata(LabelBuilder builder) {
        this.text = builder.text;
    }

    public static final class LabelBuilder {
        public String text;
    }
}
