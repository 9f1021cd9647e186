package ru.drarelor.merchant.business.domain.bill;

/**
 * The reply to an uploaded signature; errorSendCount counts the uploads that failed.
 */
public class UploadSignResponse extends UploadPayCashResponse {
}
