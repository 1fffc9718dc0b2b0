package vallatix;

import app.model.BaseModel;

/**
 * Common parent for the event models in this package.
 */
public class BaseEvent extends BaseModel {
}
