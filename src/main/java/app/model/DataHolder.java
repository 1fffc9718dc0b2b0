package app.model;

import app.core.Container;

public final class DataHolder<T extends BaseModel> extends BaseModel {
    @Override
    public final void init(Container container, Container.Settings settings) {
        super.init(container, settings);
        put("data", null);
    }
}
