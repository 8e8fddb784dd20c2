/*
 * Fixes the program name passed to GNU getopt, so callers give only the arguments and the option
 * string.
 */
package terminal;

/**
 * Command-line option parser of AppPeuplement: java-getopt's GNU getopt, under the program's
 * name, which it prints in its error messages.
 */
public class Getopt extends gnu.getopt.Getopt {

    public Getopt(String[] argv, String optstring) {
        super("AppPeuplement", argv, optstring);
    }
}
