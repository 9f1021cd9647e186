/*
 * Produces the payment description string from an Intent. When the running package is the one
 * checked below, it builds an Order from separate order extras and returns its serialized form;
 * for any other package it returns the desc extra unchanged, or null if that extra is absent.
 */
package ru.drarelor.merchant.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.drarelor.merchant.business.domain.order.Order;
import ru.drarelor.merchant.common.Extras;

public class IntentExtras {

    public static String getDescription(final Context context, final Intent intent){
        String desc;
        if ("ru.drarelor.merchant.tanuki".equals(context.getPackageName())) {
            final Bundle extras = intent.getExtras();
            final String numOrder = extras.getString("numOrder");
            final String tableNumber = extras.getString("tableNumber");
            // A missing sum is read as 0.
            final Double sum = extras.getDouble(Extras.sum, 0);
            final String name = extras.getString("name");
            final String phone = extras.getString("phone");
            final String cardType = extras.getString(Extras.cardType);
            desc = new Order(numOrder, name, sum, phone, cardType, tableNumber).serialize();
        } else {
            desc = intent.getStringExtra(Extras.desc);
        }
        return desc;
    }

}
