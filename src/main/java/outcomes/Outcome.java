package outcomes;

/** The result of a call: value is the result, or a Failure. */
public final class Outcome {
    public final Object value;

    public Outcome(Object value) {
        this.value = value;
    }
}
