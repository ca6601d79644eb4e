/**
 * Only a static array of three ints; no methods or state.
 */
public final class Lanes {
    /**
     * Three values, in ascending order.
     */
    public static final int[] values = {21, 77, 104};
}
