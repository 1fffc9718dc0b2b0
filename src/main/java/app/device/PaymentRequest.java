/*
 * Empty BaseModel subclass; all its state and behaviour come from BaseModel.
 */
package app.device;

import app.model.BaseModel;

public final class PaymentRequest extends BaseModel {

}
