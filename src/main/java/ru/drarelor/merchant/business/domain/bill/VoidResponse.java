package ru.drarelor.merchant.business.domain.bill;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * The reply to a void.
 */
public class VoidResponse extends ResponseBase {
}
