package org.velreria.app08;

/**
 * Tells a data-bound list which layout to inflate for a position and under which binding variable
 * the position's item goes.
 */
public interface PositionBinder {
    int getBindingVariableId(int position);

    int getLayoutResId(int position);
}
