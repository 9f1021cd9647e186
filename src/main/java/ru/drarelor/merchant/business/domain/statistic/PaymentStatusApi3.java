/*
 * Maps API 3 numeric payment status codes 0 to 5 to enum constants and gives each constant a fixed
 * Russian caption.
 */
package ru.drarelor.merchant.business.domain.statistic;

import android.content.Context;

public enum PaymentStatusApi3 {
    created(0),
    authed(1),
    voided(2),
    completed(3),
    rejected(4),
    refunded(5);
    private final int value;
    public int getValue() {
        return value;
    }

    PaymentStatusApi3(int value) {
        this.value = value;
    }

    /**
     * Linear search over values(). Any unmatched code falls back to created; for example 7 and -1
     * both return created.
     */
    public static PaymentStatusApi3 fromInt(int _id) {
        for (PaymentStatusApi3 status : PaymentStatusApi3.values()) {
            if (status.getValue() == _id) return status;
        }
        return PaymentStatusApi3.created;

    }
    /**
     * context is not read. Switching on a null status throws NullPointerException, so the final
     * return null only runs if a constant is ever added without a case.
     */
    public static String getCaption(Context context, PaymentStatusApi3 status) {
        switch (status) {
            case created: return "Создан";
            case authed: return "Авторизован";
            case voided: return "Отменен";
            case completed: return "Проведен";
            case rejected: return "Отклонен";
            case refunded: return "Возвращен";
        }
        return null;
    }
}
