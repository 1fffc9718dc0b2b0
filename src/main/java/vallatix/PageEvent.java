/*
 * Empty model type deriving straight from BaseModel, not from BaseEvent.
 */
package vallatix;

import app.model.BaseModel;

public final class PageEvent extends BaseModel {

}
