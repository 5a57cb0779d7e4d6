package arc.mf.client.gui.util;

import java.awt.Component;
import java.awt.Container;

import javax.swing.Spring;
import javax.swing.SpringLayout;

/**
 * Grid layouts built from the springs of a SpringLayout container.
 */
public final class SpringUtilities {

    private SpringUtilities() {
    }

    /**
     * Places the first rows * cols children of parent, which must use a SpringLayout, in a grid,
     * filled row by row. Each column is as wide as its widest cell and each row as high as its
     * highest cell. The grid starts at (initialX, initialY), cells are xPad apart across and yPad
     * apart down, and the parent is sized to the grid plus the same margin on the far sides.
     */
    public static void makeCompactGrid(Container parent, int rows, int cols, int initialX, int initialY, int xPad, int yPad) {
        // Throws ClassCastException if the parent does not use a SpringLayout.
        SpringLayout layout = (SpringLayout) parent.getLayout();

        Spring x = Spring.constant(initialX);
        for (int c = 0; c < cols; c++) {
            Spring width = Spring.constant(0);
            for (int r = 0; r < rows; r++) {
                // The column is as wide as its widest cell.
                width = Spring.max(width, cell(layout, parent, r, c, cols).getWidth());
            }
            for (int r = 0; r < rows; r++) {
                SpringLayout.Constraints cc = cell(layout, parent, r, c, cols);
                cc.setX(x);
                cc.setWidth(width);
            }
            x = Spring.sum(x, width);
            // Padding goes only between columns, so x ends at the right edge of the last column.
            if (c < cols - 1) {
                x = Spring.sum(x, Spring.constant(xPad));
            }
        }

        Spring y = Spring.constant(initialY);
        for (int r = 0; r < rows; r++) {
            Spring height = Spring.constant(0);
            for (int c = 0; c < cols; c++) {
                height = Spring.max(height, cell(layout, parent, r, c, cols).getHeight());
            }
            for (int c = 0; c < cols; c++) {
                SpringLayout.Constraints cc = cell(layout, parent, r, c, cols);
                cc.setY(y);
                cc.setHeight(height);
            }
            y = Spring.sum(y, height);
            if (r < rows - 1) {
                y = Spring.sum(y, Spring.constant(yPad));
            }
        }

        SpringLayout.Constraints pc = layout.getConstraints(parent);
        // Example: initialX 4, column widths 50 and 100, xPad 8: x = 4+50+8+100 = 162, and the
        // parent's EAST edge is at 166.
        pc.setConstraint(SpringLayout.EAST, Spring.sum(x, Spring.constant(initialX)));
        pc.setConstraint(SpringLayout.SOUTH, Spring.sum(y, Spring.constant(initialY)));
    }

    private static SpringLayout.Constraints cell(SpringLayout layout, Container parent, int row, int col, int cols) {
        // Row-major index. If rows * cols is more than the number of children, getComponent
        // throws.
        Component c = parent.getComponent(row * cols + col);
        return (layout.getConstraints(c));
    }

}
