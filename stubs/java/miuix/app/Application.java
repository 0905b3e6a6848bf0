// Stand-in for the maker's UI kit (miuix.app).
package miuix.app;

public class Application extends android.app.Application {
}
