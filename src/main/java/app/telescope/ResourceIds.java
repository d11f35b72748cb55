/*
 * Holds a fixed array of three drawable ids, in the order first, second, third.
 */
package app.telescope;

public abstract class ResourceIds {
    public static int[] iconResIds = new int[] {
            res.Drawables.firstIcon,
            res.Drawables.secondIcon,
            res.Drawables.thirdIcon };
}
