/*
 * Declares no members; all behaviour is inherited from BaseModel.
 */
package app.model;

public final class ResultModel extends BaseModel {
}
