/*
 * Checked exception that carries an integer code and a category code beside its message; the
 * two-argument constructor leaves the message null. Utils throws it with -4, -40 and the message
 * MAG for tracks it cannot parse.
 */
package br.com.calnolio.payment.domain.exception;

public class PalException extends Exception {

    private final int code;
    private final int categoryCode;

    public PalException(int code, int categoryCode) {
        this(code, categoryCode, null);
    }

    public PalException(int code, int categoryCode, String message) {
        super(message);
        this.code = code;
        this.categoryCode = categoryCode;
    }

    public int getCode() {
        return code;
    }

    public int getCategoryCode() {
        return categoryCode;
    }
}
