// Stand-in for the maker's UI kit (miuix.theme): a material token, the named look (colours, blur radius) a blur effect is built from.
package miuix.theme.token;

public class MaterialToken {
    public final int id;
    public final String name;
    public final String key;
    /** The colour gradient of the material, of the app's gradient type. */
    public final Object colorGradient;
    public final int blurRadius;

    MaterialToken(Builder builder) {
        id = builder.id;
        name = builder.name;
        key = builder.key;
        colorGradient = builder.colorGradient;
        blurRadius = builder.blurRadius;
    }

    public static class Builder {
        private final int id;
        private final String name;
        private final String key;
        private Object colorGradient;
        private int blurRadius;

        public Builder(int id, String name, String key) {
            this.id = id;
            this.name = name;
            this.key = key;
        }

        public Builder setColorGradient(Object colorGradient) {
            this.colorGradient = colorGradient;
            return this;
        }

        public Builder setBlurRadius(int blurRadius) {
            this.blurRadius = blurRadius;
            return this;
        }

        public MaterialToken build() {
            return new MaterialToken(this);
        }
    }
}
