// Stand-in for the maker's UI kit (miuix.app): hands on to the platform Application.
package miuix.app;

public class Application extends android.app.Application {
}
