package companions;

/** The companion of an enum of codes; kind tells which enum it serves. */
public final class SharedCompanion {
    public final int kind;

    public SharedCompanion(int kind) {
        this.kind = kind;
    }
}
