/*
 * Supplies the shared merchant base with this build's screen-class lookup, drawable ids and layout
 * ids. Each helper is created on its first request and the same instance is returned afterwards.
 * No track id is provided.
 */
package ru.telvoro.mpos;

import ru.drarelor.merchant.AppBase;
import ru.drarelor.merchant.IDrawableMapper;
import ru.drarelor.merchant.IIntentCreator;
import ru.drarelor.merchant.ILayoutMapper;

public class App extends AppBase {

    private IIntentCreator intentCreator;
    private IDrawableMapper drawableMapper;
    /**
     * Held as the concrete LayoutMapper type but handed out through the ILayoutMapper getter.
     */
    private LayoutMapper layoutMapper;

    @Override
    public IIntentCreator getIIntentCreator() {
        if (intentCreator == null) {
            intentCreator = new IntentCreator();
        }
        return intentCreator;
    }

    @Override
    public IDrawableMapper getIDrawableMapper() {
        if (drawableMapper == null) {
            drawableMapper = new DrawableMapper();
        }
        return drawableMapper;
    }

    @Override
    public ILayoutMapper getILayoutMapper() {
        if (layoutMapper == null) {
            layoutMapper = new LayoutMapper();
        }
        return layoutMapper;
    }

    @Override
    public String getTrackId() {
        // Returns null on every call, whatever state the app is in.
        return null;
    }
}
