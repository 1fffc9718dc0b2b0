/*
 * BaseModel whose init runs the base setup and then stores a "data" entry set to null.
 */
package app.model;

import core.ObjectFactory;

public final class DataHolder<T extends BaseModel> extends BaseModel {
    @Override
    public final void init(ObjectFactory container, ObjectFactory.InitializationBundle settings) {
        super.init(container, settings);
        // Comes after super.init, so the key is set once base initialisation has run.
        put("data", null);
    }
}
