package holder;

/**
 * Holds the controller that supplies defaults to a component.
 *
 * @param <T> controller type
 */
public interface ControllerHolder<T> {

    void setController(T controller);

    T getController();
}
