package client;

/**
 * Console output. printCLI, printxCLI and printDecCLI talk to the console user, printPlay to
 * the program that drives play mode, printInfo and printError write the log to standard error.
 * In play mode standard output carries only printPlay lines, and the user's lines go to the log.
 * A format with no arguments is printed as it is.
 */
public class Message {
    public static boolean enable_play = false;

    public static void printCLI(String format, Object... args) {
        user().println(format(format, args));
    }

    public static void printxCLI(String format, Object... args) {
        user().print(format(format, args));
        user().flush();
    }

    public static void printDecCLI(String format, Object... args) {
        user().println(String.format("=== %s ===", format(format, args)));
    }

    public static void printPlay(String format, Object... args) {
        if (enable_play) {
            System.out.println(format(format, args));
            System.out.flush();
        }
    }

    public static void printInfo(String format, Object... args) {
        System.err.println(format(format, args));
    }

    public static void printError(String format, Object... args) {
        System.err.println(format(format, args));
    }

    private static java.io.PrintStream user() {
        return enable_play ? System.err : System.out;
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }
}
