/*
 * Exposes a boolean enabled flag through a getter and a setter.
 */
package app.resources6;

public interface Switchable {

    boolean isEnabled();

    void setEnabled(boolean enabled);
}
