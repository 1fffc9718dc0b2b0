/*
 * Empty BaseModel subclass with no fields or methods of its own.
 */
package app.device;

import app.model.BaseModel;

public final class StatusRequest extends BaseModel {

}
