package mvp;

/**
 * A screen a presenter is attached to.
 */
public interface BaseView {
}
