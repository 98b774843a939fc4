/*
 * Immutable outcome holding a result code, a category code and a message; Lombok adds the getters
 * and a builder.
 */
package br.com.calnolio.payment.domain.datamodel;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class Result {
    int resultCode;
    int categoryCode;
    String message;
}
