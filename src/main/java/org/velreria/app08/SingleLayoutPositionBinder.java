/*
 * Returns the stored layout resource for every position and the fixed value 30 for every binding
 * variable query, ignoring the argument of both.
 */
package org.velreria.app08;

public class SingleLayoutPositionBinder implements PositionBinder {
    protected final int layoutId;

    public SingleLayoutPositionBinder(final int layoutId) {
        this.layoutId = layoutId;
    }

    @Override
    public int getBindingVariableId(final int layoutId) {
        return 30;
    }

    @Override
    public int getLayoutResId(final int layoutId) {
        return this.layoutId;
    }
}
