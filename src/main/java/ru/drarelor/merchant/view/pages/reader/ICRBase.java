/*
 * Declares what an implementing screen must offer: getters for Settings, Handler and Def, a
 * String-valued service message, an Object-varargs execute, start, prompts and error callbacks,
 * finishing with an APIResult, and getting and setting its CardReaderActivityState.
 */
package ru.drarelor.merchant.view.pages.reader;

import android.os.Handler;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.business.domain.Def;
import ru.drarelor.merchant.utils.Settings;

public interface ICRBase {

        public Settings getSettings();

        public Handler getHandler();

        public Def getDef();

        /**
         * Unlike the private method of the same name in ConfigReaderActivity, the value here is a
         * String rather than any Object.
         */
        public void sendMessageToService(String msg, String value);

        public void execute(Object... params);

        public void start();

        public void showLoader(String text);

        public void confirmCardNumber(int type, String cardNumber);

        public void errorAfterRefund();

        public void errorAfterAuth();

        public void changeCurrentState(CardReaderActivityState newState);

        public boolean isRefund();

        public void finishActivity(APIResult result);

        public void sendCardReadersErrorStatistic();

        public CardReaderActivityState getCurrentState();

        void deviceIsNotSupport();
}
