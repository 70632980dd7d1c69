package com.quabelix.android.data;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * An immutable money amount. Arithmetic returns new objects, and comparisons ignore the scale, so
 * "5" equals "5.00".
 */
public final class Money {
    private final BigDecimal mAmount;

    /**
     * Accepts plain decimal text such as "12.5" or " -3 ". Empty, null or non-numeric text throws
     * (NumberFormatException or NullPointerException), which callers use to reject bad input.
     */
    public Money(String amount) {
        this(new BigDecimal(amount.trim()));
    }

    public Money(BigDecimal amount) {
        mAmount = amount;
    }

    /**
     * Adds every non-null item to initial; a null initial starts from zero. So ([1.50, 2.25], null)
     * gives 3.75 and an empty list gives 0.
     */
    public static Money sum(List<Money> items, Money initial) {
        BigDecimal total = initial == null ? BigDecimal.ZERO : initial.mAmount;
        for (Money item : items) {
            if (item != null)
                total = total.add(item.mAmount);
        }
        return new Money(total);
    }

    /**
     * Pads the last number in the text to two decimals: "$5" gives "$5.00", "12.5" gives "12.50",
     * "1,234" gives "1,234.00". Text with two or more decimals, no digits, or null is returned
     * unchanged.
     */
    public static String addZerosIfMissing(String amount) {
        if (amount == null)
            return null;
        int end = amount.length();
        while (end > 0 && !Character.isDigit(amount.charAt(end - 1)))
            end--;
        if (end == 0)
            return amount;
        int start = end;
        while (start > 0 && Character.isDigit(amount.charAt(start - 1)))
            start--;

        String zeros;
        if (start > 0 && amount.charAt(start - 1) == '.') {
            int decimals = end - start;
            zeros = decimals >= 2 ? "" : "0";
        } else if (end < amount.length() && amount.charAt(end) == '.') {
            // "5." keeps its point and gets two zeros after it.
            end++;
            zeros = "00";
        } else {
            zeros = ".00";
        }
        return amount.substring(0, end) + zeros + amount.substring(end);
    }

    /**
     * Dollar form with at least two decimals: 5 gives "$5.00", -7.5 gives "-$7.50", 0.125 keeps
     * "$0.125".
     */
    public String getAmountHumanizedString() {
        BigDecimal abs = mAmount.abs();
        String digits = abs.setScale(Math.max(abs.scale(), 2)).toPlainString();
        return (mAmount.signum() < 0 ? "-$" : "$") + digits;
    }

    /**
     * The plain decimal text, without exponent or symbol, which Money(String) reads back.
     */
    public String toPlainString() {
        return mAmount.toPlainString();
    }

    public boolean gt(Money other) {
        return mAmount.compareTo(other.mAmount) > 0;
    }

    public boolean lt(Money other) {
        return mAmount.compareTo(other.mAmount) < 0;
    }

    public boolean gteq(Money other) {
        return mAmount.compareTo(other.mAmount) >= 0;
    }

    public boolean lteq(Money other) {
        return mAmount.compareTo(other.mAmount) <= 0;
    }

    public boolean eq(Money other) {
        return mAmount.compareTo(other.mAmount) == 0;
    }

    public Money plus(Money other) {
        return new Money(mAmount.add(other.mAmount));
    }

    public Money minus(Money other) {
        return new Money(mAmount.subtract(other.mAmount));
    }

    /**
     * Rounded half up to the cent, or to the amount's own scale if finer: "2.50" times 3 gives
     * 7.50, and 100.00 times 1.1 gives 110.00.
     */
    public Money times(double factor) {
        BigDecimal product = mAmount.multiply(BigDecimal.valueOf(factor));
        return new Money(product.setScale(Math.max(mAmount.scale(), 2), RoundingMode.HALF_UP));
    }
}
