package ru.drarelor.merchant.business.connector;

import android.content.Context;

import java.io.IOException;

import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.common.logger.Logger;

/**
 * Posts a request object as a JSON body and maps the JSON answer like Connector does.
 */
public class JsonConnector {
    public <T extends ResponseBase> T execute(Context context, String url, Object request, Class<T> responseClass) {
        // A request that cannot be written is logged and posted as a null body.
        String json = null;
        try {
            json = JsonMapper.getInstance().mapper.writeValueAsString(request);
        } catch (IOException e) {
            Logger.log(e);
        }
        // The JSON content type tells the server to read the body as JSON rather than as form
        // fields.
        return Connector.execute(context, url, json, responseClass, "application/json");
    }
}
