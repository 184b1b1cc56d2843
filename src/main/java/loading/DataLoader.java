package loading;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Runs task in the background and hands its result to callback. */
public interface DataLoader {
    void load(Function0 task, Function1 callback);
}
