/*
 * SMS activation request whose toString extends the base string with the account, the phone and
 * two optional payment fields.
 */
package ru.drarelor.merchant.business.domain.secure;

import ru.drarelor.merchant.business.domain.RequestBase;

public class SmsActivationRequest extends RequestBase {
    public String account;
    public String phone;
    public String yaMoneyAccount;
    public String yaPaymentCode;

    public SmsActivationRequest(String account, String phone, String yaMoneyAccount, String yaPaymentCode) {
        super();
        this.account = account;
        this.phone = phone;
        this.yaMoneyAccount = yaMoneyAccount;
        this.yaPaymentCode = yaPaymentCode;
    }

    @Override
    public String toString() {
        // account and phone are always appended, even as the text null, while the yaMoneyAccount
        // and yaPaymentCode pairs are added only when they are non-null.
        return super.toString() + "&account=" + account + "&phone=" + phone +
                (yaMoneyAccount != null ? "&yaMoneyAccount=" + yaMoneyAccount : "") +
                (yaPaymentCode != null ? "&yaPaymentCode=" + yaPaymentCode : "");
    }
}
