// Stand-in for the maker's UI kit (miuix.animation): the view properties Folme moves.
package miuix.animation.property;

import android.view.View;

public final class ViewProperty extends FloatProperty {
    public static final ViewProperty ALPHA = new ViewProperty("alpha");
    public static final ViewProperty Y = new ViewProperty("y");
    public static final ViewProperty ROTATION = new ViewProperty("rotation");

    private ViewProperty(String name) {
        super(name);
    }

    @Override
    public boolean hasAccessor(Object target) {
        return target instanceof View;
    }

    @Override
    public float getValue(Object target) {
        View view = (View) target;
        switch (getName()) {
            case "alpha": return view.getAlpha();
            case "y": return view.getY();
            default: return view.getRotation();
        }
    }

    @Override
    public void setValue(Object target, float value) {
        View view = (View) target;
        switch (getName()) {
            case "alpha": view.setAlpha(value); break;
            case "y": view.setY(value); break;
            default: view.setRotation(value); break;
        }
    }
}
