/*
 * Shared contract for receipt contact inputs: validation, emptiness, focus and error control for
 * email and phone, plus collecting the entered contacts as an array.
 */
package ru.drarelor.merchant.view.components.box.receipt;

import ru.drarelor.merchant.view.components.box.Contact;
import ru.drarelor.merchant.view.components.box.OnAction;

public interface IReceiptBox {
    void setOnAction(OnAction action);

    boolean emailIsValid();
    boolean emailIsEmpty();

    boolean phoneIsValid();
    boolean phoneIsEmpty();

    void emailRequestFocus();
    void phoneRequestFocus();

    void setPhoneError(String msg);

    void setEmailError(String msg);

    Contact[] getValues();
}
