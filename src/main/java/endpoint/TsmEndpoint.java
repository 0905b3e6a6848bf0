/*
 * Gives "login" as the action to subclasses that don't override getAction.
 */
package endpoint;

public abstract class TsmEndpoint extends ResponseParser {
    @Override
    public String getAction() {
        return "login";
    }
}
