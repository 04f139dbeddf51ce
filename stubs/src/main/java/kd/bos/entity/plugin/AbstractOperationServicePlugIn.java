/*
 * Platform stand-in (kd.bos): the server side of an operation that metadata.json names for a form.
 * The platform runs it in a transaction: its return is the result's message, an error fails the
 * result with the error's message and rolls the store back.
 */
package kd.bos.entity.plugin;

public abstract class AbstractOperationServicePlugIn {
    /** Runs the operation on the entity that the operation's metadata names. */
    public abstract String execute(String entityName);
}
