// Stand-in for the game launcher's main: loads the mods, then runs a main class through the loader (see README).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

public final class Launch {
    private Launch() {}

    /** {@code Launch <main class> [args...]}. */
    public static void main(String[] args) throws Throwable {
        ClassLoader loader = Loader.start();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(args[0], true, loader).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
