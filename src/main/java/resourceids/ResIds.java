/*
 * Holds one fixed int resource id, set once in a static initializer and read through iconResId.
 */
package resourceids;

public abstract class ResIds
{
    public static final int iconResId;

        static {
            iconResId = 2131230864;
        }
}
