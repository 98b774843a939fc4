package br.com.calnolio.posandroid.emv;

/**
 * The cardholder verification method codes of EMV Book 3, Annex C3 (bits 6 to 1 of a CVM code).
 */
public enum CardholderVerificationMethod {
    FailCvmProcessing(0x00),
    PlainPinByIcc(0x01),
    EncryptedPinOnline(0x02),
    PlainPinByIccPlusSignature(0x03),
    EncryptedPinByIcc(0x04),
    EncryptedPinByIccPlusSignature(0x05),
    // Both names stand for the one code "signature (paper)"; getByCode returns the first.
    Signature(0x1E),
    PaperBasedSignatureOnly(0x1E),
    NoCvmRequired(0x1F);

    private final int code;

    CardholderVerificationMethod(int code) {
        this.code = code;
    }

    /**
     * Reads the low six bits, so the "apply next rule" bit is ignored. Null for a code with no
     * method here.
     */
    public static CardholderVerificationMethod getByCode(int code) {
        for (CardholderVerificationMethod method : values()) {
            if (method.code == (code & 0x3F)) {
                return method;
            }
        }
        return null;
    }
}
