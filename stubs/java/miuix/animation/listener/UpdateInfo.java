// Stand-in for the maker's UI kit (miuix.animation): the value of one property in a Folme update.
package miuix.animation.listener;

import java.util.Collection;

import miuix.animation.internal.AnimInfo;
import miuix.animation.property.FloatProperty;

public class UpdateInfo {
    public final FloatProperty property;
    public final AnimInfo animInfo;

    public UpdateInfo(FloatProperty property, AnimInfo animInfo) {
        this.property = property;
        this.animInfo = animInfo;
    }

    public int getIntValue() {
        return (int) animInfo.value;
    }

    public static UpdateInfo findByName(Collection<UpdateInfo> updates, String name) {
        for (UpdateInfo info : updates) {
            if (info.property.getName().equals(name)) {
                return info;
            }
        }
        return null;
    }

    public static UpdateInfo findBy(Collection<UpdateInfo> updates, FloatProperty property) {
        return findByName(updates, property.getName());
    }
}
