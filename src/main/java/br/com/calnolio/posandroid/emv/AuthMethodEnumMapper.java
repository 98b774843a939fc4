/*
 * Maps a cardholder verification method onto the domain auth method: signature-based methods,
 * including PIN-plus-signature ones, give SIGNATURE, no-CVM-required gives BYPASS, and null or any
 * other method gives NONE.
 */
package br.com.calnolio.posandroid.emv;

import br.com.calnolio.payment.domain.enums.AuthMethodEnum;

public class AuthMethodEnumMapper {

    public static AuthMethodEnum convert(CardholderVerificationMethod cvmResult) {
        AuthMethodEnum result;
        // Checked first because switching on a null enum throws.
        if (cvmResult == null) {
            result = AuthMethodEnum.NONE;
        } else {
            switch (cvmResult) {

                case EncryptedPinByIccPlusSignature:
                case PlainPinByIccPlusSignature:
                case Signature:
                case PaperBasedSignatureOnly:
                    result = AuthMethodEnum.SIGNATURE;
                    break;
                case NoCvmRequired:
                    result = AuthMethodEnum.BYPASS;
                    break;
                default:
                    result = AuthMethodEnum.NONE;
            }
        }
        return result;
    }

}
