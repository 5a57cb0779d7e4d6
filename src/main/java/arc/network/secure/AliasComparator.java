/*
 * Orders aliases with the non-numeric ones first, in String.compareTo order, and the numeric ones
 * after them by value. For example, "b", "10", "a", "9" sorts as "a", "b", "9", "10", not as the
 * text order "10", "9", "a", "b".
 */
package arc.network.secure;

import arc.utils.NumberUtil;

import java.util.Comparator;

/**
 * A comparator for (entry) aliases.
 */
public class AliasComparator implements Comparator<String> {

    public int compare(String leftAlias, String rightAlias) {
        int result;

        boolean isLeftNumber = NumberUtil.isInteger(leftAlias);
        boolean isRightNumber = NumberUtil.isInteger(rightAlias);

        if (isLeftNumber && isRightNumber) {
            result = compare(Long.parseLong(leftAlias), Long.parseLong(rightAlias));
        } else if (isLeftNumber) {
            result = 1;
        } else if (isRightNumber) {
            result = -1;

        } else {
            result = leftAlias.compareTo(rightAlias);
        }

        return result;
    }

    private int compare(long left, long right) {
        if (left == right) {
            return 0;
        } else if (left < right) {
            return -1;
        } else {
            return 1;
        }
    }

}
