package app.textinput;

import java.util.ArrayList;
import java.util.List;

public final class ResultWrapper {
    private ResultWrapper() {}

    /** A successful reply: a list of the one result. */
    public static List<Object> wrap(Object result) {
        List<Object> reply = new ArrayList<>(1);
        reply.add(result);
        return reply;
    }
}
