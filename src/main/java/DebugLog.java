/**
 * The game's debug log, printed to System.out.
 */
public final class DebugLog {
    /**
     * Each overload prints exactly one line to standard output.
     */
    public static void log(String text){
        System.out.println(text);
    }

    public static void log(int value){
        System.out.println(value);
    }

    /**
     * Joins with one space: ("hp", 3) prints "hp 3".
     */
    public static void log(String text, int value){
        System.out.println(text + " " + value);
    }
}
