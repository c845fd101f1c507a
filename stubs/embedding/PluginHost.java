/* Stand-in for the Flutter embedding's plugin binding handed to plugins. */
package embedding;

public interface PluginHost {
}
